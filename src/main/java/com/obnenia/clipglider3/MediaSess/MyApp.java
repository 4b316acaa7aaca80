/*
 * Keeps the Application as a static singleton, set in onCreate, which AppContextProvider hands
 * out. refresh creates a single media session on first use and republishes the front tab's current
 * title on every call. With no tab open, it changes nothing.
 */
package com.obnenia.clipglider3.MediaSess;

import android.app.Application;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.webkit.WebView;

import com.obnenia.clipglider3.AppGlobals;

public class MyApp extends Application {
   private static MyApp instance;
   private MediaSession mediaSession;

   public static MyApp getInstance() {
      return instance;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      instance = this;
   }

   // publishes the front tab's page title as the media session's metadata
   public void refresh() {
      WebView front = AppGlobals.tabs.frontView();
      if (front == null) {
         return;
      }
      if (mediaSession == null) {
         mediaSession = new MediaSession(this, "tabs");
      }
      mediaSession.setMetadata(new MediaMetadata.Builder()
         .putString(MediaMetadata.METADATA_KEY_TITLE, front.getTitle())
         .build());
      mediaSession.setActive(true);
   }
}
