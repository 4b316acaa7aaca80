/*
 * Builds the intent from the url property; an empty value gives a MAIN intent with no data, so
 * onCreate falls back to the start page. It then runs the activity's full lifecycle and idles the
 * main looper, so that posted work finishes before the tabs are printed.
 */
package com.obnenia.clipglider3;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Starts the app in Robolectric, the Android host here, on the URL of -Durl (else the start page) and
// prints the tabs that it opened and the URL that each loaded. Not a test: the README runs it by name.
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
   @Test
   public void launch() {
      String url = System.getProperty("url", "");
      Intent intent = url.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      Robolectric.buildActivity(MainActivity.class, intent).setup();
      shadowOf(Looper.getMainLooper()).idle();
      System.out.println("tabs open: " + AppGlobals.tabs.all().size());
      for (WebTab tab : AppGlobals.tabs.all()) {
         WebView view = tab.getWebView();
         System.out.println("tab " + tab.tabId + ": " + shadowOf(view).getLastLoadedUrl()
            + " (user agent: " + view.getSettings().getUserAgentString() + ")");
      }
   }
}
