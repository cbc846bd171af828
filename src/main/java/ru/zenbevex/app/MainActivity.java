package ru.zenbevex.app;

import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // our own plugin is registered explicitly with the bridge.
    registerPlugin(RecorderPlugin.class);
    // installed before Capacitor starts, so crashes there are noted too.
    Collect.installCrashNote(this);
    // Plugins must be registered before super.onCreate builds the bridge.
    super.onCreate(savedInstanceState);
    // the daily ping.
    Collect.ping(this);
    // background upload scheduling starts with the app.
    UploadWorker.schedule(this);
    // WebView renderer died → recreate the activity.
    getBridge().addWebViewListener(new WebViewListener() {
      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        runOnUiThread(MainActivity.this::recreate);
        // Returning true reports the renderer loss as handled, so the system does not kill the
        // app.
        return true;
      }
    });
  }

  /** Смена конфигурации (в т.ч. размера шрифта): подгоняем textZoom
   *  WebView под fontScale и перекрашиваем системные бары. */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (getBridge() != null) {
      // A fontScale of 1.3 gives textZoom 130, which keeps web text in step with the system font
      // size.
      getBridge().getWebView().getSettings()
          .setTextZoom(Math.round(newConfig.fontScale * 100));
    }
    // Перекрасить бары с небольшой задержкой.
    getWindow().getDecorView().postDelayed(
        () -> RecorderPlugin.paint(MainActivity.this), 300);
  }
}
