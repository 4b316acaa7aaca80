/*
 * Holds the state that the app's classes share: the activity as appContext, the open tabs and the
 * page script, all set by MainActivity.onCreate before anything here runs. The settings are
 * SpecialTab ints that read as on when nonzero, and they are edited in a multi-choice dialog
 * reached from the main menu. Restarting and closing cast appContext to Activity, so it must hold
 * the running activity and not the application.
 */
package com.obnenia.clipglider3;

import android.app.Activity;
import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import okhttp3.HttpUrl;

public class AppGlobals {
   public static Context appContext;
   public static Tabs tabs;
   public static GamepadMonitor gamepadMonitor = new GamepadMonitor();
   public static String pageScript;
   public static String pageFinishedScript = "clipglider_report_gamepad();";

   // the settings, in the order of R.array.settings_items
   static final SpecialTab splitScreen = new SpecialTab("split_screen", 0);
   static final SpecialTab deviceTweaks = new SpecialTab("device_tweaks", 0);
   static final SpecialTab wideViewportDisabled = new SpecialTab("wide_viewport_disabled", 0);

   public static boolean needsDeviceTweaks() {
      return deviceTweaks.isSet();
   }

   public static void openSettings() {
      // This order must match R.array.settings_items, because the dialog's item index picks the
      // setting to write. Each tick writes 1 at once, and each untick writes 0.
      SpecialTab[] prefs = {splitScreen, deviceTweaks, wideViewportDisabled};
      boolean[] checked = new boolean[prefs.length];
      for (int i = 0; i < prefs.length; i++) {
         checked[i] = prefs[i].isSet();
      }
      new AlertDialog.Builder(appContext)
         .setMultiChoiceItems(R.array.settings_items, checked, (dialog, which, isChecked) -> prefs[which].setValue(isChecked ? 1 : 0))
         .show();
   }

   public static void showMainMenu() {
      new AlertDialog.Builder(appContext)
         .setItems(R.array.main_menu_items, (dialog, which) -> {
            if (which == 0) {
               openSettings();
            } else {
               clearCacheAndRestart();
            }
         })
         .show();
   }

   public static void clearCacheAndRestart() {
      // Clears each tab's WebView cache, disk files included, then recreates the activity, which
      // reruns onCreate with a fresh Tabs.
      for (WebTab tab : tabs.all()) {
         tab.getWebView().clearCache(true);
      }
      ((Activity) appContext).recreate();
   }

   public static void onTabClosed() {
      // Once the last tab is gone, the activity finishes.
      if (tabs.all().isEmpty()) {
         ((Activity) appContext).finish();
      }
   }

   public static void injectPayload(WebView view, String url, ValueCallback<String> callback) {
      view.evaluateJavascript(pageScript, callback);
   }

   public static HttpUrl.Builder urlBuilder(String path) {
      return HttpUrl.get(appContext.getString(R.string.ui_base_url) + path).newBuilder();
   }

   // the proxy that the YouTube scope goes through: a setting, R.string.youtube_proxy_rule by default
   public static String getYoutubeProxyRule() {
      return SpecialTab.prefs().getString("youtube_proxy_rule", appContext.getString(R.string.youtube_proxy_rule));
   }
}
