/*
 * Gives the application instance as a Context to code that has none.
 */
package appcontext;

import android.content.Context;

import com.obnenia.clipglider3.MediaSess.MyApp;

public class AppContextProvider {
   public static Context getContext() {
      return MyApp.getInstance();
   }
}
