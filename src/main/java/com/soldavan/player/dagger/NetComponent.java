/*
 * Declares a singleton-scoped component built from AppModule and NetModule, with one inject
 * overload per type that needs app-wide services. DaggerNetComponent implements it and decides
 * which fields each overload fills.
 */
package com.soldavan.player.dagger;

import com.soldavan.player.AudienceService;
import com.soldavan.player.DownloadFileTask2;
import com.soldavan.player.DownloadImageTask2;
import com.soldavan.player.EventTask;
import com.soldavan.player.MainActivity;
import com.soldavan.player.RegisterActivity;
import com.soldavan.player.aeris.QueryObservationsTask;
import com.soldavan.player.aws.SES;
import com.soldavan.player.fcm.RegisterFcmTokenAsyncTask;
import com.soldavan.player.placeexchange.PlaceExchangeAdRequestTask;
import com.soldavan.player.placeexchange.RecordPlayTask;
import com.soldavan.player.revel.ActivationTask;
import com.soldavan.player.revel.PingTask;
import com.soldavan.player.revel.PingWithTypeTask;
import com.soldavan.player.revel.SendCommandTask;
import com.soldavan.player.revel.SendLogTask;
import com.soldavan.player.revel.VerifyActivationTask;
import com.soldavan.player.rss.DownloadFeedTask2;
import com.soldavan.player.taivx.TaivAdRequestTask;
import com.soldavan.player.twitter.DownloadTwitterTask;
import com.soldavan.player.videoview.ExoPlayerVideoView2;
import com.soldavan.player.view.GalleryView;
import com.soldavan.player.view.WebView;
import com.soldavan.player.view.internal.AnalogClockView;
import com.soldavan.player.view.internal.DigitalClockView;
import com.soldavan.player.view.internal.GalleryViewNoTransition;
import com.soldavan.player.view.internal.RealTimeClockView;
import com.soldavan.player.vistarmedia.ProofOfPlayTask;
import com.soldavan.player.vistarmedia.VistarAdRequestTask;
import com.soldavan.player.wunderground.QueryConditionsTask;
import com.soldavan.player.yahoo.QueryWeatherTask;
import com.soldavan.player.yahoo.QueryWoeIdTask;

import dagger.Component;

import javax.inject.Singleton;

/**
 * The Singleton scope ties scoped bindings to one component instance; the implementation wraps
 * each binding in DoubleCheck, so each object is made once per built component.
 */
@Singleton
@Component(modules = {AppModule.class, NetModule.class})
public interface NetComponent {
  // Overloads are picked by the argument's static type, so a subclass passed through a parent-type
  // reference gets only the parent's fields.
  void inject(MainActivity activity);
  // Implemented as a no-op, as is the RegisterFcmTokenAsyncTask overload.
  void inject(AudienceService activity);
  void inject(SES part);
  void inject(GalleryView part);
  void inject(GalleryViewNoTransition part);
  void inject(WebView part);
  void inject(RegisterActivity part);
  // Download tasks receive HTTP clients, cached or plain depending on the overload.
  void inject(DownloadImageTask2 task);
  void inject(DownloadFileTask2 task);
  void inject(DownloadFeedTask2 task);
  void inject(DownloadTwitterTask task);
  void inject(PingTask task);
  void inject(PingWithTypeTask task);
  void inject(SendLogTask task);
  void inject(EventTask task);
  void inject(ActivationTask task);
  void inject(VerifyActivationTask task);
  void inject(ExoPlayerVideoView2 part);
  void inject(SendCommandTask task);
  // The three clock overloads each receive the shared Controller.
  void inject(RealTimeClockView type);
  void inject(DigitalClockView type);
  void inject(AnalogClockView type);
  void inject(QueryConditionsTask task);
  void inject(QueryWeatherTask task);
  void inject(QueryWoeIdTask task);
  void inject(QueryObservationsTask task);
  void inject(PlaceExchangeAdRequestTask task);
  void inject(RecordPlayTask task);
  void inject(RegisterFcmTokenAsyncTask task);
  void inject(VistarAdRequestTask task);
  void inject(ProofOfPlayTask task);
  void inject(TaivAdRequestTask task);
}
