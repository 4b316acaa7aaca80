package com.obnenia.clipglider3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
   @Test
   public void viewIntentOpensOneTabOnItsUrl() {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/page"));
      Robolectric.buildActivity(MainActivity.class, intent).setup();

      assertEquals(1, AppGlobals.tabs.all().size());
      WebView view = AppGlobals.tabs.frontView();
      ShadowWebView shadow = shadowOf(view);
      assertEquals("https://example.org/page", shadow.getLastLoadedUrl());
      assertNotNull(shadow.getJavascriptInterface("Android"));
      assertNotNull(shadow.getWebChromeClient());
      assertNotNull(shadow.getWebViewClient());
      assertFalse(view.getSettings().getUserAgentString().contains(" wv"));
   }
}
