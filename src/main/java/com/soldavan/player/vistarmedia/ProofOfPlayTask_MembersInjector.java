/*
 * Fills ProofOfPlayTask's injected fields from Dagger providers. create() stores one provider per
 * field. injectMembers asks each provider for a value and assigns it through the static helpers,
 * Gson first and then the non-cached OkHttpClient. The helpers write the task's fields directly,
 * so those fields must stay non-private.
 */
package com.soldavan.player.vistarmedia;

import com.google.gson.Gson;

import dagger.MembersInjector;
import dagger.internal.Provider;

import javax.inject.Named;

import okhttp3.OkHttpClient;

public final class ProofOfPlayTask_MembersInjector implements MembersInjector<ProofOfPlayTask> {
  private final Provider<Gson> gsonProvider;

  private final Provider<OkHttpClient> clientProvider;

  private ProofOfPlayTask_MembersInjector(
      Provider<Gson> gsonProvider, Provider<OkHttpClient> clientProvider) {
    this.gsonProvider = gsonProvider;
    this.clientProvider = clientProvider;
  }

  public static MembersInjector<ProofOfPlayTask> create(
      Provider<Gson> gsonProvider, Provider<OkHttpClient> clientProvider) {
    return new ProofOfPlayTask_MembersInjector(gsonProvider, clientProvider);
  }

  @Override
  public void injectMembers(ProofOfPlayTask instance) {
    injectGson(instance, gsonProvider.get());
    injectClient(instance, clientProvider.get());
  }

  public static void injectGson(ProofOfPlayTask instance, Gson gson) {
    instance.gson = gson;
  }

  @Named("non-cached")
  public static void injectClient(ProofOfPlayTask instance, OkHttpClient client) {
    instance.client = client;
  }
}
