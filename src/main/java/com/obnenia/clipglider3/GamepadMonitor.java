/*
 * Adds or clears the keep-screen-on window flag of MainActivity.instance, so onCreate must have
 * set instance first.
 */
package com.obnenia.clipglider3;

import android.view.WindowManager;

// keeps the screen on while a gamepad is connected
public class GamepadMonitor {
   public void setGamepadAvailable(boolean available) {
      if (available) {
         MainActivity.instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
         MainActivity.instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
   }
}
