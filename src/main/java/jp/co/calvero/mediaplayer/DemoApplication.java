/*
 * Application subclass that builds the user agent once, when the app is created, and hands out
 * ExoPlayer data-source factories. Both factories share the bandwidth meter they are given.
 */
package jp.co.calvero.mediaplayer;

import android.app.Application;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

public class DemoApplication extends Application {

  /**
   * Null until onCreate runs, so the factory methods must not be called before then.
   */
  protected String userAgent;
  public boolean isPlaybackEnabled() {
    return true;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    userAgent = Util.getUserAgent(this, "MLMediaPlayer");
  }

  public DataSource.Factory createDataSourceFactory(DefaultBandwidthMeter meter) {
    // Wraps the HTTP factory from createHttpDataSourceFactory, so network URIs use this app's user
    // agent.
    return new DefaultDataSourceFactory(this, meter, createHttpDataSourceFactory(meter));
  }

  public HttpDataSource.Factory createHttpDataSourceFactory(DefaultBandwidthMeter meter) {
    return new DefaultHttpDataSourceFactory(userAgent, meter);
  }
}
