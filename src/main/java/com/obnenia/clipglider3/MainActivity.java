/*
 * Serves as the app's single screen. onCreate publishes the activity through the static instance
 * and AppGlobals, builds a fresh Tabs, reads the payload script from assets and opens one tab.
 * Other classes reach it through these statics for toasts, orientation, picture-in-picture and the
 * gamepad flag. A web permission request waits in pendingPermissionRequest until the system's
 * answer comes back in onRequestPermissionsResult, and a file choice returns to filePathCallback
 * through onActivityResult.
 */
package com.obnenia.clipglider3;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Rational;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.obnenia.clipglider3.PayWall.Analytics;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class MainActivity extends Activity {
   public static MainActivity instance;
   public static ContentHints contentHints = new ContentHints();
   public static SpecialTab textZoomPref = new SpecialTab("text_zoom", 100);
   public static ValueCallback<Uri[]> filePathCallback;
   public static final int fileChooserRequestCode = 1001;
   public PermissionRequest pendingPermissionRequest;
   FrameLayout tabContainer;
   private View progress;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // instance and appContext are set first, and tabContainer is found before the first addTab,
      // because Tabs.addTab and TabListener read them through these statics.
      instance = this;
      AppGlobals.appContext = this;
      AppGlobals.tabs = new Tabs();
      setContentView(R.layout.activity_main);
      tabContainer = findViewById(R.id.tabs);
      progress = findViewById(R.id.progress);
      WebTab.reevaluateYoutubeProxy();
      try (InputStream in = getAssets().open("payload.js")) {
         AppGlobals.pageScript = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      } catch (IOException e) {
         AppGlobals.pageScript = null;
      }
      // A VIEW intent's URI opens as the first tab, and a launch without data falls back to
      // R.string.start_url.
      String url = getIntent().getDataString();
      if (url == null) {
         url = getString(R.string.start_url);
      }
      AppGlobals.tabs.addTab(new WebTab(url, new TabListener(url)));
   }

   public static void onProxyLocaleDetected() {
      Analytics.track("proxy-locale/" + Locale.getDefault().getLanguage());
   }

   public static void showMessage(Context context, String message) {
      Toast.makeText(context, message, Toast.LENGTH_LONG).show();
   }

   public static void setForceLandscape(boolean force) {
      instance.setRequestedOrientation(force ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
         : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
   }

   public void startPip(int width, int height) {
      // A zero or negative side makes no valid ratio, so the call is skipped; 16 by 9 gives a 16:9
      // window.
      if (width > 0 && height > 0) {
         enterPictureInPictureMode(new PictureInPictureParams.Builder()
            .setAspectRatio(new Rational(width, height)).build());
      }
   }

   // answers the pending web permission request: at once when the app holds the permission, else after asking
   public void requestPermissionForOrigin(String origin, String permission, int requestCode) {
      if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
         answerPermissionRequest(true);
      } else {
         requestPermissions(new String[]{permission}, requestCode);
      }
   }

   private void answerPermissionRequest(boolean granted) {
      // With no pending request this does nothing. Clearing the request after answering keeps a
      // later result from answering it twice.
      if (pendingPermissionRequest == null) {
         return;
      }
      if (granted) {
         pendingPermissionRequest.grant(pendingPermissionRequest.getResources());
      } else {
         pendingPermissionRequest.deny();
      }
      pendingPermissionRequest = null;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // An empty result counts as denied, and only the first permission's result is read.
      boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
      // Code 1212 goes to WebTab, and every other code answers the pending web request.
      if (requestCode == 1212) {
         WebTab.onPermissionResult(granted);
      } else {
         answerPermissionRequest(granted);
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if (requestCode == fileChooserRequestCode && filePathCallback != null) {
         // A cancel or missing data hands null to the page. One chosen file becomes a one-element
         // array. The callback is then dropped, so it is answered only once.
         Uri chosen = resultCode == RESULT_OK && data != null ? data.getData() : null;
         filePathCallback.onReceiveValue(chosen == null ? null : new Uri[]{chosen});
         filePathCallback = null;
      }
   }

   public void onPageLoaded() {
      progress.setVisibility(View.GONE);
   }
}
