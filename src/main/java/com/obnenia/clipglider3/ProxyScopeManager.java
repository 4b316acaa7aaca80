/*
 * currentScope is set from outside. A proxy results only in the YouTube scope with the proxy
 * applied, built from the rule's host and port. Any other case gives null.
 */
package com.obnenia.clipglider3;

import android.net.ProxyInfo;
import android.net.Uri;

import java.net.InetSocketAddress;
import java.net.Proxy;

// the proxy that the app's own connections take: the YouTube proxy rule in the YouTube scope, once applied
public class ProxyScopeManager {
   static final String YOUTUBE_SCOPE = "youtube";
   private static String currentScope;

   public static void setCurrentScope(String scope) {
      currentScope = scope;
   }

   public static Proxy getCurrentProxy() {
      ProxyInfo info = getCurrentProxyInfo();
      return info == null ? null : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(info.getHost(), info.getPort()));
   }

   public static ProxyInfo getCurrentProxyInfo() {
      if (!YOUTUBE_SCOPE.equals(currentScope) || !WebTab.isYoutubeProxyApplied()) {
         return null;
      }
      Uri rule = Uri.parse(AppGlobals.getYoutubeProxyRule());
      return ProxyInfo.buildDirectProxy(rule.getHost(), rule.getPort());
   }
}
