/*
 * Every test gets a MainActivity built through Robolectric, with the first tab from the shared
 * AppGlobals.tabs registry and that tab's WebView kept in fields for subclasses. The helpers read
 * the bridge object and both clients back from the WebView's shadow, so a test can call WebView
 * callbacks directly instead of loading real pages. The start methods must be called before any
 * other helper, since all of them read the view field.
 */
package com.obnenia.clipglider3;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

// starts MainActivity as the host does and plays the page's part on its first tab
@RunWith(RobolectricTestRunner.class)
public abstract class StartedApp {
   MainActivity activity;
   WebTab tab;
   WebView view;

   void start(Intent intent) {
      // setup() drives the activity through create, start, resume and visible, so the tab must
      // exist by the time the next line reads it.
      activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
      // This takes the first tab in iteration order, and next() throws NoSuchElementException if
      // setup created none.
      tab = AppGlobals.tabs.all().iterator().next();
      view = tab.getWebView();
   }

   void start(String url) {
      start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
   }

   // what the page does with Android.<method>(arguments)
   void callBridge(String method, String... arguments) throws Exception {
      Object bridge = shadowOf(view).getJavascriptInterface("Android");
      // One String parameter type per argument, so a bridge method with other parameter types or
      // another count fails here with NoSuchMethodException.
      Class<?>[] types = new Class<?>[arguments.length];
      Arrays.fill(types, String.class);
      Method m = bridge.getClass().getMethod(method, types);
      // This lets the call go through even when the bridge's class is not public.
      m.setAccessible(true);
      // The cast spreads the array as the varargs of invoke rather than passing it as one
      // argument; anything the bridge throws arrives wrapped in InvocationTargetException.
      m.invoke(bridge, (Object[]) arguments);
   }

   void post(String query) throws Exception {
      callBridge("postMessage", "clipglider://bridge?" + query);
   }

   WebViewClient client() {
      return shadowOf(view).getWebViewClient();
   }

   WebChromeClient chrome() {
      return shadowOf(view).getWebChromeClient();
   }

   /**
    * Only the URL, method and main-frame flag vary; every request claims a user gesture, no
    * redirect, and an Accept header of text/html.
    */
   static WebResourceRequest request(String url, String method, boolean mainFrame) {
      return new WebResourceRequest() {
         public Uri getUrl() { return Uri.parse(url); }
         public boolean isForMainFrame() { return mainFrame; }
         public boolean isRedirect() { return false; }
         public boolean hasGesture() { return true; }
         public String getMethod() { return method; }
         public Map<String, String> getRequestHeaders() { return Map.of("Accept", "text/html"); }
      };
   }

   static void idle() {
      // This runs everything queued on the main looper, for work the app or the framework posts
      // rather than doing at once.
      shadowOf(Looper.getMainLooper()).idle();
   }
}
