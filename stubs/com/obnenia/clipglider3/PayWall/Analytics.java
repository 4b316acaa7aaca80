// Stand-in for the analytics service, which can't be had here: it writes each event to the log.
package com.obnenia.clipglider3.PayWall;

import android.util.Log;

public class Analytics {
   public static void track(String event) {
      Log.i("Analytics", event);
   }

   public static void trackWithValue(String event, String value) {
      Log.i("Analytics", event + " = " + value);
   }
}
