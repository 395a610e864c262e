/*
 * Dagger members injector for SES: the component builds it through create with a provider of the
 * Cognito credentials, and each injectMembers call takes one value from that provider and writes
 * it into the instance's field.
 */
package com.soldavan.player.aws;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

import dagger.MembersInjector;
import dagger.internal.Provider;

/**
 * Dagger members injector that assigns the Cognito credentials provider. SES.credentialsProvider
 * must stay non-private for this.
 */
public final class SES_MembersInjector implements MembersInjector<SES> {
  private final Provider<CognitoCachingCredentialsProvider> credentialsProviderProvider;

  private SES_MembersInjector(Provider<CognitoCachingCredentialsProvider> credentialsProviderProvider) {
    this.credentialsProviderProvider = credentialsProviderProvider;
  }

  public static MembersInjector<SES> create(
      Provider<CognitoCachingCredentialsProvider> credentialsProviderProvider) {
    return new SES_MembersInjector(credentialsProviderProvider);
  }

  @Override
  public void injectMembers(SES instance) {
    // get() is called on every injection, so whether instances share one credentials object
    // depends on how the component scopes the provider.
    injectCredentialsProvider(instance, credentialsProviderProvider.get());
  }

  /**
   * Static so the component can assign a value directly without building an injector.
   */
  public static void injectCredentialsProvider(SES instance,
      CognitoCachingCredentialsProvider credentialsProvider) {
    instance.credentialsProvider = credentialsProvider;
  }
}
