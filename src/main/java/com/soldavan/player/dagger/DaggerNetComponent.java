/*
 * Builds one shared set of app-wide services (preferences, two HTTP clients, Gson, a blocking
 * thread pool, connectivity monitoring, Cognito credentials and a controller) and hands them to
 * activities, views and background tasks. A caller goes through builder(), supplies both an
 * AppModule and a NetModule, and calls build(). The resulting component wires every binding once
 * in initialize and then serves them through its inject overloads. Each binding is wrapped by
 * DoubleCheck, so the first get() creates the object and every later call, from any inject method
 * or thread, returns that same instance for the life of the component.
 */
package com.soldavan.player.dagger;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.google.gson.Gson;
import com.soldavan.player.AudienceService;
import com.soldavan.player.BlockingThreadPoolExecutor;
import com.soldavan.player.DownloadFileTask2;
import com.soldavan.player.DownloadFileTask2_MembersInjector;
import com.soldavan.player.DownloadImageTask2;
import com.soldavan.player.DownloadImageTask2_MembersInjector;
import com.soldavan.player.EventTask;
import com.soldavan.player.EventTask_MembersInjector;
import com.soldavan.player.MainActivity;
import com.soldavan.player.MainActivity_MembersInjector;
import com.soldavan.player.PlayerApplication;
import com.soldavan.player.RegisterActivity;
import com.soldavan.player.RegisterActivity_MembersInjector;
import com.soldavan.player.aeris.QueryObservationsTask;
import com.soldavan.player.aeris.QueryObservationsTask_MembersInjector;
import com.soldavan.player.api.Controller;
import com.soldavan.player.aws.SES;
import com.soldavan.player.aws.SES_MembersInjector;
import com.soldavan.player.connectivity.ConnectivityMonitor;
import com.soldavan.player.fcm.RegisterFcmTokenAsyncTask;
import com.soldavan.player.placeexchange.PlaceExchangeAdRequestTask;
import com.soldavan.player.placeexchange.PlaceExchangeAdRequestTask_MembersInjector;
import com.soldavan.player.placeexchange.RecordPlayTask;
import com.soldavan.player.placeexchange.RecordPlayTask_MembersInjector;
import com.soldavan.player.revel.ActivationTask;
import com.soldavan.player.revel.ActivationTask_MembersInjector;
import com.soldavan.player.revel.PingTask;
import com.soldavan.player.revel.PingTask_MembersInjector;
import com.soldavan.player.revel.PingWithTypeTask;
import com.soldavan.player.revel.PingWithTypeTask_MembersInjector;
import com.soldavan.player.revel.SendCommandTask;
import com.soldavan.player.revel.SendCommandTask_MembersInjector;
import com.soldavan.player.revel.SendLogTask;
import com.soldavan.player.revel.SendLogTask_MembersInjector;
import com.soldavan.player.revel.VerifyActivationTask;
import com.soldavan.player.revel.VerifyActivationTask_MembersInjector;
import com.soldavan.player.rss.DownloadFeedTask2;
import com.soldavan.player.rss.DownloadFeedTask2_MembersInjector;
import com.soldavan.player.taivx.TaivAdRequestTask;
import com.soldavan.player.taivx.TaivAdRequestTask_MembersInjector;
import com.soldavan.player.twitter.DownloadTwitterTask;
import com.soldavan.player.twitter.DownloadTwitterTask_MembersInjector;
import com.soldavan.player.videoview.ExoPlayerVideoView2;
import com.soldavan.player.videoview.ExoPlayerVideoView2_MembersInjector;
import com.soldavan.player.view.GalleryView;
import com.soldavan.player.view.GalleryView_MembersInjector;
import com.soldavan.player.view.WebView;
import com.soldavan.player.view.WebView_MembersInjector;
import com.soldavan.player.view.internal.AnalogClockView;
import com.soldavan.player.view.internal.AnalogClockView_MembersInjector;
import com.soldavan.player.view.internal.DigitalClockView;
import com.soldavan.player.view.internal.DigitalClockView_MembersInjector;
import com.soldavan.player.view.internal.GalleryViewNoTransition;
import com.soldavan.player.view.internal.GalleryViewNoTransition_MembersInjector;
import com.soldavan.player.view.internal.RealTimeClockView;
import com.soldavan.player.view.internal.RealTimeClockView_MembersInjector;
import com.soldavan.player.vistarmedia.ProofOfPlayTask;
import com.soldavan.player.vistarmedia.ProofOfPlayTask_MembersInjector;
import com.soldavan.player.vistarmedia.VistarAdRequestTask;
import com.soldavan.player.vistarmedia.VistarAdRequestTask_MembersInjector;
import com.soldavan.player.wunderground.QueryConditionsTask;
import com.soldavan.player.wunderground.QueryConditionsTask_MembersInjector;
import com.soldavan.player.yahoo.QueryWeatherTask;
import com.soldavan.player.yahoo.QueryWeatherTask_MembersInjector;
import com.soldavan.player.yahoo.QueryWoeIdTask;
import com.soldavan.player.yahoo.QueryWoeIdTask_MembersInjector;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.List;

import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * Holder for the builder and the private implementation; the private constructor blocks
 * instantiation, so builder() is the only entry point.
 */
public final class DaggerNetComponent {
  private DaggerNetComponent() {}

  /**
   * Returns a fresh Builder on each call, so separate builds never share module references or
   * singletons.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Collects the two required modules; the setters may be called in any order, and calling one
   * again replaces the earlier module.
   */
  public static final class Builder {
    private AppModule appModule;

    private NetModule netModule;

    private Builder() {}

    public Builder appModule(AppModule appModule) {
      // checkNotNull throws NullPointerException at once on a null module, so the failure shows at
      // the setter rather than at build() or at first use.
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    public Builder netModule(NetModule netModule) {
      this.netModule = Preconditions.checkNotNull(netModule);
      return this;
    }

    /**
     * Validates that both modules were set and then constructs the component; nothing is created
     * lazily here except the objects behind the providers.
     */
    public NetComponent build() {
      // checkBuilderRequirement throws IllegalStateException naming the module class when its
      // setter was never called; neither module has a default.
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      Preconditions.checkBuilderRequirement(netModule, NetModule.class);
      // Each call makes a new NetComponentImpl, so building twice yields two graphs, for example
      // two cached OkHttpClients with two separate connection pools.
      return new NetComponentImpl(appModule, netModule);
    }
  }

  /**
   * Implements every inject overload by pushing provider values into the target's fields through
   * the matching MembersInjector helpers; the target object itself is never created here.
   */
  private static final class NetComponentImpl implements NetComponent {
    private final NetComponentImpl netComponentImpl = this;

    /**
     * Each provider field is assigned exactly once in initialize and is not reassigned anywhere in
     * this class; get() on it returns the memoized instance.
     */
    Provider<SharedPreferences> providesSharedPreferencesProvider;

    Provider<PlayerApplication> providesApplicationProvider;

    Provider<Dispatcher> provideDispatcherProvider;

    Provider<ConnectionPool> provideConnectionPoolProvider;

    Provider<List<ConnectionSpec>> provideConnetionSpecsProvider;

    /**
     * Cached and plain clients are separate singletons, but both are built from the same
     * Dispatcher, ConnectionPool and ConnectionSpec providers, so they share those three
     * instances.
     */
    Provider<OkHttpClient> provideOkHttpClientCachedProvider;

    Provider<BlockingThreadPoolExecutor> providesBlockingThreadPoolExecutorProvider;

    Provider<CognitoCachingCredentialsProvider> providesCognitoCachingCredentialsProvider;

    Provider<ConnectivityManager> providesConnectivityManagerProvider;

    Provider<ConnectivityMonitor> providesConnectivityMonitorProvider;

    Provider<OkHttpClient> provideOkHttpClientProvider;

    Provider<Gson> provideGsonProvider;

    Provider<Controller> providesControllerProvider;

    /**
     * Delegates to initialize, so all providers are set before the constructor returns and before
     * any inject call can reach a null field.
     */
    NetComponentImpl(AppModule appModuleParam, NetModule netModuleParam) {

      initialize(appModuleParam, netModuleParam);
    }

    /**
     * The unchecked suppression covers the generic Provider assignments from the factory create
     * calls.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final AppModule appModuleParam, final NetModule netModuleParam) {
      // Order matters: a factory receives provider fields as arguments, so each dependency must be
      // assigned on an earlier line or the factory would hold null and fail on first get().
      this.providesSharedPreferencesProvider = DoubleCheck.provider(AppModule_ProvidesSharedPreferencesFactory.create(appModuleParam));
      this.providesApplicationProvider = DoubleCheck.provider(AppModule_ProvidesApplicationFactory.create(appModuleParam));
      this.provideDispatcherProvider = DoubleCheck.provider(NetModule_ProvideDispatcherFactory.create(netModuleParam));
      this.provideConnectionPoolProvider = DoubleCheck.provider(NetModule_ProvideConnectionPoolFactory.create(netModuleParam));
      this.provideConnetionSpecsProvider = DoubleCheck.provider(NetModule_ProvideConnetionSpecsFactory.create(netModuleParam));
      // Depends on the application, dispatcher, pool and specs providers, all of which are
      // assigned on the lines above.
      this.provideOkHttpClientCachedProvider = DoubleCheck.provider(NetModule_ProvideOkHttpClientCachedFactory.create(netModuleParam, providesApplicationProvider, provideDispatcherProvider, provideConnectionPoolProvider, provideConnetionSpecsProvider));
      this.providesBlockingThreadPoolExecutorProvider = DoubleCheck.provider(AppModule_ProvidesBlockingThreadPoolExecutorFactory.create(appModuleParam));
      this.providesCognitoCachingCredentialsProvider = DoubleCheck.provider(AppModule_ProvidesCognitoCachingCredentialsFactory.create(appModuleParam));
      // Needs the application provider, which is why it comes after the application line.
      this.providesConnectivityManagerProvider = DoubleCheck.provider(AppModule_ProvidesConnectivityManagerFactory.create(appModuleParam, providesApplicationProvider));
      // Must follow the connectivity manager line because it takes that provider; the first get()
      // on the monitor therefore also creates the manager and the application.
      this.providesConnectivityMonitorProvider = DoubleCheck.provider(AppModule_ProvidesConnectivityMonitorFactory.create(appModuleParam, providesApplicationProvider, providesConnectivityManagerProvider));
      // Takes exactly the same inputs as the cached client above, so any difference between the
      // two clients lies inside NetModule.
      this.provideOkHttpClientProvider = DoubleCheck.provider(NetModule_ProvideOkHttpClientFactory.create(netModuleParam, providesApplicationProvider, provideDispatcherProvider, provideConnectionPoolProvider, provideConnetionSpecsProvider));
      this.provideGsonProvider = DoubleCheck.provider(NetModule_ProvideGsonFactory.create(netModuleParam));
      // One Controller instance is shared by all three clock views injected below.
      this.providesControllerProvider = DoubleCheck.provider(AppModule_ProvidesControllerFactory.create(appModuleParam, providesApplicationProvider));
    }

    /**
     * Each overload simply forwards to its private inject helper and ignores the returned
     * instance.
     */
    @Override
    public void inject(MainActivity target) {
      injectMainActivity(target);
    }

    /**
     * Does nothing: no field of AudienceService is set by this component, though the call is still
     * valid.
     */
    @Override
    public void inject(AudienceService target) {
    }

    /**
     * Also a no-op; RegisterFcmTokenAsyncTask receives no fields from this component.
     */
    @Override
    public void inject(RegisterFcmTokenAsyncTask target) {
    }

    @Override
    public void inject(SES target) {
      injectSES(target);
    }

    @Override
    public void inject(GalleryView target) {
      injectGalleryView(target);
    }

    @Override
    public void inject(GalleryViewNoTransition target) {
      injectGalleryViewNoTransition(target);
    }

    @Override
    public void inject(WebView target) {
      injectWebView(target);
    }

    @Override
    public void inject(RegisterActivity target) {
      injectRegisterActivity(target);
    }

    @Override
    public void inject(DownloadFileTask2 target) {
      injectDownloadFileTask2(target);
    }

    @Override
    public void inject(DownloadImageTask2 target) {
      injectDownloadImageTask2(target);
    }

    @Override
    public void inject(PingTask target) {
      injectPingTask(target);
    }

    @Override
    public void inject(PingWithTypeTask target) {
      injectPingWithTypeTask(target);
    }

    @Override
    public void inject(SendLogTask target) {
      injectSendLogTask(target);
    }

    @Override
    public void inject(EventTask target) {
      injectEventTask(target);
    }

    @Override
    public void inject(ActivationTask target) {
      injectActivationTask(target);
    }

    @Override
    public void inject(VerifyActivationTask target) {
      injectVerifyActivationTask(target);
    }

    @Override
    public void inject(DownloadFeedTask2 target) {
      injectDownloadFeedTask2(target);
    }

    @Override
    public void inject(DownloadTwitterTask target) {
      injectDownloadTwitterTask(target);
    }

    @Override
    public void inject(QueryWeatherTask target) {
      injectQueryWeatherTask(target);
    }

    @Override
    public void inject(QueryWoeIdTask target) {
      injectQueryWoeIdTask(target);
    }

    @Override
    public void inject(QueryConditionsTask target) {
      injectQueryConditionsTask(target);
    }

    @Override
    public void inject(QueryObservationsTask target) {
      injectQueryObservationsTask(target);
    }

    @Override
    public void inject(SendCommandTask target) {
      injectSendCommandTask(target);
    }

    @Override
    public void inject(RealTimeClockView target) {
      injectRealTimeClockView(target);
    }

    @Override
    public void inject(DigitalClockView target) {
      injectDigitalClockView(target);
    }

    @Override
    public void inject(AnalogClockView target) {
      injectAnalogClockView(target);
    }

    @Override
    public void inject(PlaceExchangeAdRequestTask target) {
      injectPlaceExchangeAdRequestTask(target);
    }

    @Override
    public void inject(RecordPlayTask target) {
      injectRecordPlayTask(target);
    }

    @Override
    public void inject(ExoPlayerVideoView2 target) {
      injectExoPlayerVideoView2(target);
    }

    @Override
    public void inject(VistarAdRequestTask target) {
      injectVistarAdRequestTask(target);
    }

    @Override
    public void inject(ProofOfPlayTask target) {
      injectProofOfPlayTask(target);
    }

    @Override
    public void inject(TaivAdRequestTask target) {
      injectTaivAdRequestTask(target);
    }

    /**
     * Sets four fields; the dispatcher passed here is the same singleton handed to both
     * OkHttpClients, so work queued through it and through the client share one queue.
     */
    private MainActivity injectMainActivity(MainActivity instance) {
      MainActivity_MembersInjector.injectMPrefs(instance, providesSharedPreferencesProvider.get());
      // MainActivity gets the cached client, not the plain one.
      MainActivity_MembersInjector.injectHttpClient(instance, provideOkHttpClientCachedProvider.get());
      MainActivity_MembersInjector.injectHttpDispatcher(instance, provideDispatcherProvider.get());
      MainActivity_MembersInjector.injectCustomExecutor(instance, providesBlockingThreadPoolExecutorProvider.get());
      return instance;
    }

    private SES injectSES(SES instance) {
      // The credentials object is a singleton, so every SES instance injected here shares one
      // credentials cache.
      SES_MembersInjector.injectCredentialsProvider(instance, providesCognitoCachingCredentialsProvider.get());
      return instance;
    }

    private GalleryView injectGalleryView(GalleryView instance) {
      // Both gallery views receive the same SharedPreferences instance.
      GalleryView_MembersInjector.injectPrefs(instance, providesSharedPreferencesProvider.get());
      return instance;
    }

    private GalleryViewNoTransition injectGalleryViewNoTransition(GalleryViewNoTransition instance) {
      GalleryViewNoTransition_MembersInjector.injectPrefs(instance, providesSharedPreferencesProvider.get());
      return instance;
    }

    private WebView injectWebView(WebView instance) {
      // The first WebView injected triggers creation of the application, the ConnectivityManager
      // and the monitor; later ones reuse them.
      WebView_MembersInjector.injectConnectivityMonitor(instance, providesConnectivityMonitorProvider.get());
      return instance;
    }

    private RegisterActivity injectRegisterActivity(RegisterActivity instance) {
      // Registration uses the plain client, while content downloads use the cached one.
      RegisterActivity_MembersInjector.injectHttpClient(instance, provideOkHttpClientProvider.get());
      RegisterActivity_MembersInjector.injectConnectivityMonitor(instance, providesConnectivityMonitorProvider.get());
      RegisterActivity_MembersInjector.injectPrefs(instance, providesSharedPreferencesProvider.get());
      RegisterActivity_MembersInjector.injectGson(instance, provideGsonProvider.get());
      return instance;
    }

    private DownloadFileTask2 injectDownloadFileTask2(DownloadFileTask2 instance) {
      DownloadFileTask2_MembersInjector.injectClient(instance, provideOkHttpClientCachedProvider.get());
      return instance;
    }

    private DownloadImageTask2 injectDownloadImageTask2(DownloadImageTask2 instance) {
      // This task is the only target that gets both clients, one under each field.
      DownloadImageTask2_MembersInjector.injectHttpClient(instance, provideOkHttpClientCachedProvider.get());
      DownloadImageTask2_MembersInjector.injectHttpClientNonCached(instance, provideOkHttpClientProvider.get());
      return instance;
    }

    private PingTask injectPingTask(PingTask instance) {
      // PingTask is the only task here that also receives SharedPreferences.
      PingTask_MembersInjector.injectClient(instance, provideOkHttpClientProvider.get());
      PingTask_MembersInjector.injectPrefs(instance, providesSharedPreferencesProvider.get());
      return instance;
    }

    /**
     * The revel and event tasks below each get the plain client, some with Gson as well.
     */
    private PingWithTypeTask injectPingWithTypeTask(PingWithTypeTask instance) {
      PingWithTypeTask_MembersInjector.injectClient(instance, provideOkHttpClientProvider.get());
      return instance;
    }

    private SendLogTask injectSendLogTask(SendLogTask instance) {
      SendLogTask_MembersInjector.injectClient(instance, provideOkHttpClientProvider.get());
      return instance;
    }

    private EventTask injectEventTask(EventTask instance) {
      EventTask_MembersInjector.injectClient(instance, provideOkHttpClientProvider.get());
      return instance;
    }

    private ActivationTask injectActivationTask(ActivationTask instance) {
      ActivationTask_MembersInjector.injectHttpClient(instance, provideOkHttpClientProvider.get());
      ActivationTask_MembersInjector.injectGson(instance, provideGsonProvider.get());
      return instance;
    }

    private VerifyActivationTask injectVerifyActivationTask(VerifyActivationTask instance) {
      VerifyActivationTask_MembersInjector.injectHttpClient(instance, provideOkHttpClientProvider.get());
      return instance;
    }

    /**
     * Feed downloads use the cached client, like file and image downloads.
     */
    private DownloadFeedTask2 injectDownloadFeedTask2(DownloadFeedTask2 instance) {
      DownloadFeedTask2_MembersInjector.injectClient(instance, provideOkHttpClientCachedProvider.get());
      return instance;
    }

    private DownloadTwitterTask injectDownloadTwitterTask(DownloadTwitterTask instance) {
      DownloadTwitterTask_MembersInjector.injectGson(instance, provideGsonProvider.get());
      DownloadTwitterTask_MembersInjector.injectClient(instance, provideOkHttpClientProvider.get());
      return instance;
    }

    private QueryWeatherTask injectQueryWeatherTask(QueryWeatherTask instance) {
      QueryWeatherTask_MembersInjector.injectHttpClient(instance, provideOkHttpClientProvider.get());
      return instance;
    }

    private QueryWoeIdTask injectQueryWoeIdTask(QueryWoeIdTask instance) {
      // Unlike QueryWeatherTask just above, this task receives the cached client.
      QueryWoeIdTask_MembersInjector.injectHttpClient(instance, provideOkHttpClientCachedProvider.get());
      return instance;
    }

    /**
     * The weather, ad and play-record tasks that follow each pair the plain client with Gson,
     * except QueryWeatherTask.
     */
    private QueryConditionsTask injectQueryConditionsTask(QueryConditionsTask instance) {
      QueryConditionsTask_MembersInjector.injectGson(instance, provideGsonProvider.get());
      QueryConditionsTask_MembersInjector.injectClient(instance, provideOkHttpClientProvider.get());
      return instance;
    }

    private QueryObservationsTask injectQueryObservationsTask(QueryObservationsTask instance) {
      QueryObservationsTask_MembersInjector.injectGson(instance, provideGsonProvider.get());
      QueryObservationsTask_MembersInjector.injectClient(instance, provideOkHttpClientProvider.get());
      return instance;
    }

    private SendCommandTask injectSendCommandTask(SendCommandTask instance) {
      SendCommandTask_MembersInjector.injectHttpClient(instance, provideOkHttpClientProvider.get());
      SendCommandTask_MembersInjector.injectGson(instance, provideGsonProvider.get());
      return instance;
    }

    private RealTimeClockView injectRealTimeClockView(RealTimeClockView instance) {
      // All clock views get the same Controller singleton, so state held in it is visible to every
      // clock.
      RealTimeClockView_MembersInjector.injectController(instance, providesControllerProvider.get());
      return instance;
    }

    private DigitalClockView injectDigitalClockView(DigitalClockView instance) {
      DigitalClockView_MembersInjector.injectController(instance, providesControllerProvider.get());
      return instance;
    }

    private AnalogClockView injectAnalogClockView(AnalogClockView instance) {
      AnalogClockView_MembersInjector.injectController(instance, providesControllerProvider.get());
      return instance;
    }

    /**
     * Ad request and play-record tasks from each provider get Gson and the plain client in the
     * same two steps.
     */
    private PlaceExchangeAdRequestTask injectPlaceExchangeAdRequestTask(
        PlaceExchangeAdRequestTask instance) {
      PlaceExchangeAdRequestTask_MembersInjector.injectGson(instance, provideGsonProvider.get());
      PlaceExchangeAdRequestTask_MembersInjector.injectClient(instance, provideOkHttpClientProvider.get());
      return instance;
    }

    private RecordPlayTask injectRecordPlayTask(RecordPlayTask instance) {
      RecordPlayTask_MembersInjector.injectGson(instance, provideGsonProvider.get());
      RecordPlayTask_MembersInjector.injectClient(instance, provideOkHttpClientProvider.get());
      return instance;
    }

    private ExoPlayerVideoView2 injectExoPlayerVideoView2(ExoPlayerVideoView2 instance) {
      // The video view receives the plain client, the same instance used by the request tasks.
      ExoPlayerVideoView2_MembersInjector.injectOkHttpClient(instance, provideOkHttpClientProvider.get());
      return instance;
    }

    private VistarAdRequestTask injectVistarAdRequestTask(VistarAdRequestTask instance) {
      VistarAdRequestTask_MembersInjector.injectGson(instance, provideGsonProvider.get());
      VistarAdRequestTask_MembersInjector.injectClient(instance, provideOkHttpClientProvider.get());
      return instance;
    }

    private ProofOfPlayTask injectProofOfPlayTask(ProofOfPlayTask instance) {
      ProofOfPlayTask_MembersInjector.injectGson(instance, provideGsonProvider.get());
      ProofOfPlayTask_MembersInjector.injectClient(instance, provideOkHttpClientProvider.get());
      return instance;
    }

    /**
     * Last helper; like every helper here it returns the same instance it was given.
     */
    private TaivAdRequestTask injectTaivAdRequestTask(TaivAdRequestTask instance) {
      TaivAdRequestTask_MembersInjector.injectGson(instance, provideGsonProvider.get());
      TaivAdRequestTask_MembersInjector.injectClient(instance, provideOkHttpClientProvider.get());
      return instance;
    }
  }
}
