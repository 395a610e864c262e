/*
 * Exposes AppModule's Cognito credentials provider as a Dagger Factory: create() binds the module,
 * and get() calls the static helper, which invokes the module method and throws if it returned
 * null.
 */
package com.soldavan.player.dagger;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppModule_ProvidesCognitoCachingCredentialsFactory implements Factory<CognitoCachingCredentialsProvider> {
  private final AppModule module;

  private AppModule_ProvidesCognitoCachingCredentialsFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public CognitoCachingCredentialsProvider get() {
    return providesCognitoCachingCredentials(module);
  }

  public static AppModule_ProvidesCognitoCachingCredentialsFactory create(AppModule module) {
    return new AppModule_ProvidesCognitoCachingCredentialsFactory(module);
  }

  // Static, so a caller that already holds a module can get the value without building a factory.
  public static CognitoCachingCredentialsProvider providesCognitoCachingCredentials(AppModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.providesCognitoCachingCredentials());
  }
}
