package ru.zenbevex.app;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part of the device's WebView under Robolectric (named in robolectric.properties):
 * keeps every script that the native side runs in the page, where ShadowWebView keeps only the
 * last, so that each reply of the bridge can be read; and installs the WebView package that
 * Capacitor checks.
 */
@Implements(WebView.class)
public class WebViewHost extends ShadowWebView {
  /** window.Capacitor.fromNative(...) and the like, in the order the bridge ran them. */
  static final ConcurrentLinkedQueue<String> scripts = new ConcurrentLinkedQueue<>();

  static void install(String version) {
    PackageInfo web = new PackageInfo();
    web.packageName = "com.google.android.webview";
    web.versionName = version;
    setCurrentWebViewPackage(web);
  }

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    scripts.add(script);
  }

  /** The system's service worker controller; the page here runs no service workers. */
  @Implements(ServiceWorkerController.class)
  public static class Workers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
