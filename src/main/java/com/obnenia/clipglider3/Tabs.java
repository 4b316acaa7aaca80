/*
 * Numbers tabs from 1 upward and keys them by that number as text, in insertion order, so the last
 * entry is the front tab. addTab also shows the tab's WebView in the activity's container.
 * closeTab removes and destroys that WebView, and it ignores an unknown id.
 */
package com.obnenia.clipglider3;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

// the open tabs by id; the tab added last and still open is the front tab
public class Tabs {
   private final Map<String, WebTab> open = new LinkedHashMap<>();
   private int lastTabId = 0;

   public void addTab(WebTab tab) {
      // Ids never repeat: after tabs 1 and 2, closing 2 still makes the next tab 3.
      tab.tabId = ++lastTabId;
      open.put("" + tab.tabId, tab);
      MainActivity.instance.tabContainer.addView(tab.getWebView());
   }

   public String findTabId(WebView view) {
      for (Map.Entry<String, WebTab> e : open.entrySet()) {
         if (e.getValue().getWebView() == view) {
            return e.getKey();
         }
      }
      return null;
   }

   public void closeTab(String id) {
      WebTab tab = open.remove(id);
      if (tab == null) {
         return;
      }
      ViewGroup parent = (ViewGroup) tab.getWebView().getParent();
      if (parent != null) {
         parent.removeView(tab.getWebView());
      }
      tab.destroyWebView();
   }

   public Collection<WebTab> all() {
      return open.values();
   }

   public WebView frontView() {
      WebView front = null;
      // Walks to the last entry, and an empty map gives null.
      for (WebTab tab : open.values()) {
         front = tab.getWebView();
      }
      return front;
   }
}
