/*
 * Starting from a VIEW intent for one URL must leave exactly one tab, whose WebView has loaded
 * that URL, exposes the "Android" bridge object, has both clients installed and uses a user agent
 * without the " wv" token.
 */
package com.obnenia.clipglider3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class StartTest extends StartedApp {
   @Test
   public void viewIntentOpensOneTabOnItsUrl() {
      start("https://example.org/page");
      assertEquals(1, AppGlobals.tabs.all().size());
      assertEquals("https://example.org/page", shadowOf(view).getLastLoadedUrl());
      assertNotNull(shadowOf(view).getJavascriptInterface("Android"));
      assertNotNull(chrome());
      assertNotNull(client());
      assertFalse(view.getSettings().getUserAgentString().contains(" wv"));
   }
}
