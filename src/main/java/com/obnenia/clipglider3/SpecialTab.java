/*
 * Each instance names one key in the private settings preferences and rereads it on every call, so
 * a change shows at once. An absent key reads as the default, and setValue writes asynchronously
 * through apply.
 */
package com.obnenia.clipglider3;

import android.content.Context;
import android.content.SharedPreferences;

import appcontext.AppContextProvider;

// an int setting kept in SharedPreferences
public class SpecialTab {
   private final String key;
   private final int defaultValue;

   public SpecialTab(String key, int defaultValue) {
      this.key = key;
      this.defaultValue = defaultValue;
   }

   static SharedPreferences prefs() {
      return AppContextProvider.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
   }

   public int get() {
      return prefs().getInt(key, defaultValue);
   }

   public boolean isSet() {
      return get() != 0;
   }

   public void setValue(int value) {
      prefs().edit().putInt(key, value).apply();
   }
}
