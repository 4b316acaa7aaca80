/*
 * Reads the user agent and payload hint from MainActivity.instance's intent at construction, so
 * the activity must exist first. The two settings are read live from AppGlobals on each call, and
 * the URL only decides the proxy scope.
 */
package com.obnenia.clipglider3;

import android.content.Intent;
import android.net.Uri;

// a tab's settings: the app's settings and the extras of the intent that opened the tab
public class TabListener {
   private String url;
   private String userAgent;
   private String payloadHint;

   public TabListener() {
      Intent intent = MainActivity.instance.getIntent();
      userAgent = intent.getStringExtra("user_agent");
      payloadHint = intent.getStringExtra("payload_hint");
   }

   public TabListener(String url) {
      this();
      this.url = url;
   }

   public boolean isSplitScreen() {
      return AppGlobals.splitScreen.isSet();
   }

   public boolean isWideViewportDisabled() {
      return AppGlobals.wideViewportDisabled.isSet();
   }

   public String getUserAgent() {
      return userAgent;
   }

   public String getPayloadHint() {
      return payloadHint;
   }

   public String getProxyScope() {
      String host = url == null ? null : Uri.parse(url).getHost();
      // Matches youtube.com, any subdomain such as m.youtube.com, and exactly youtu.be;
      // notyoutube.com fails because the dot is required. A null URL or host gives no scope.
      if (host != null && (host.equals("youtube.com") || host.endsWith(".youtube.com") || host.equals("youtu.be"))) {
         return ProxyScopeManager.YOUTUBE_SCOPE;
      }
      return null;
   }
}
