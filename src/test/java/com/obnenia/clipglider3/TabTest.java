/*
 * These tests call the tab's WebViewClient and WebChromeClient by hand for page start and finish,
 * popups, fullscreen video, permission requests, the file chooser, SSL errors, load errors and URL
 * overrides, then check what the app did. They use fakes defined here and read results from
 * Robolectric shadows. Settings held in AppGlobals and MainActivity statics are set before start
 * so the tab built by start is created with them.
 */
package com.obnenia.clipglider3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.session.MediaSession;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obnenia.clipglider3.MediaSess.MyApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TabTest extends StartedApp {
   // a WebView that keeps every script evaluated in it
   static class RecordingWebView extends WebView {
      final List<String> scripts = new ArrayList<>();

      RecordingWebView(Context context) {
         super(context);
      }

      @Override
      public void evaluateJavascript(String script, ValueCallback<String> callback) {
         // Scripts are recorded in call order and never run; the callback is never invoked, so
         // code waiting on a result gets none.
         scripts.add(script);
      }
   }

   /**
    * A PermissionRequest fake with a fixed origin. grant stores exactly the array passed, so a
    * test sees which subset was granted; granted stays null if grant is never called, and deny
    * only sets a flag.
    */
   static class Request extends PermissionRequest {
      final String[] resources;
      String[] granted;
      boolean denied;

      Request(String... resources) {
         this.resources = resources;
      }

      public Uri getOrigin() { return Uri.parse("https://example.org"); }
      public String[] getResources() { return resources; }
      public void grant(String[] resources) { granted = resources; }
      public void deny() { denied = true; }
   }

   @Test
   public void splitScreenIsNarrowButFullWidthOnVkLogin() {
      AppGlobals.splitScreen.setValue(1);
      AppGlobals.deviceTweaks.setValue(1);
      start("https://example.org/");
      int full = activity.getResources().getDisplayMetrics().widthPixels;
      // Integer division; on a display 1080 pixels wide the test expects 360.
      assertEquals(full / 3, view.getLayoutParams().width);

      // The test expects this login host to widen the view to the full display width, and a later
      // page on another host to bring back the third.
      client().onPageStarted(view, "https://id.vk.com/auth", null);
      client().onPageFinished(view, "https://id.vk.com/auth");
      assertEquals(full, view.getLayoutParams().width);
      client().onPageStarted(view, "https://example.org/", null);
      client().onPageFinished(view, "https://example.org/");
      assertEquals(full / 3, view.getLayoutParams().width);
   }

   @Test
   public void webSettingsFollowTheSettings() {
      start("https://example.org/");
      assertTrue(view.getSettings().getUseWideViewPort());
      assertEquals(100, view.getSettings().getTextZoom());
      // Without split screen set in this test, the view fills its parent.
      assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);

      AppGlobals.wideViewportDisabled.setValue(1);
      MainActivity.textZoomPref.setValue(150);
      // The app is started again so that the new tab is built with the changed values.
      start("https://example.org/");
      assertFalse(view.getSettings().getUseWideViewPort());
      assertEquals(150, view.getSettings().getTextZoom());
   }

   @Test
   public void pageStartAndFinishInjectScripts() throws Exception {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"));
      // One extra is expected to replace the user agent outright; the other is expected to reach
      // the page as a settings call after the page finishes.
      intent.putExtra("user_agent", "TestAgent/1");
      intent.putExtra("payload_hint", "hint1");
      start(intent);
      assertEquals("TestAgent/1", view.getSettings().getUserAgentString());
      assertTrue(AppGlobals.pageScript.contains("function on_clipglider_settings_updated(msg)"));

      // Passing this view as the callback's view argument captures the scripts the client
      // evaluates, instead of sending them to the real tab view.
      RecordingWebView page = new RecordingWebView(activity);
      client().onPageStarted(page, "https://example.org/", null);
      // For the main tab the page script is not injected at page start, unlike for a popup.
      assertFalse(page.scripts.contains(AppGlobals.pageScript));
      client().onPageFinished(page, "https://example.org/");
      // Finishing twice still allows only these three scripts after the first, in this order;
      // index 0 is skipped as whatever the client evaluated at page start.
      client().onPageFinished(page, "https://example.org/");
      assertEquals(List.of(AppGlobals.pageScript, AppGlobals.pageFinishedScript,
            "on_clipglider_settings_updated({ 'payloadHint': 'hint1' ,'action':'set_payloadHint'});"),
         page.scripts.subList(1, page.scripts.size()));
      // The progress view is expected to be hidden once the page has finished.
      assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

      // The session is read by reflection from the private field of the MyApp singleton, so
      // renaming that field breaks this test.
      Field field = MyApp.class.getDeclaredField("mediaSession");
      field.setAccessible(true);
      MediaSession session = (MediaSession) field.get(MyApp.getInstance());
      assertTrue(session.isActive());
   }

   @Test
   public void popupsAreTabsUntilClosed() {
      start("https://example.org/");
      WebView.WebViewTransport transport = view.new WebViewTransport();
      // The message carries the transport as its obj; the app is expected to put the new WebView
      // in it and send the message. Both the dialog and the user-gesture flags are true.
      chrome().onCreateWindow(view, true, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
      WebView popup = transport.getWebView();
      assertEquals(2, AppGlobals.tabs.all().size());
      assertSame(popup, AppGlobals.tabs.frontView());
      // The popup becomes the front tab and is added as the second child of tabContainer, above
      // the first tab's view.
      assertSame(popup, activity.tabContainer.getChildAt(1));

      // a dialog popup gets the page script when its page starts
      RecordingWebView page = new RecordingWebView(activity);
      // This calls the popup's own client, not the first tab's client.
      shadowOf(popup).getWebViewClient().onPageStarted(page, "https://example.org/login", null);
      assertTrue(page.scripts.contains(AppGlobals.pageScript));

      // Closing goes through the first tab's chrome client; the popup's tab is removed and its
      // view detached from its parent.
      chrome().onCloseWindow(popup);
      assertEquals(1, AppGlobals.tabs.all().size());
      assertNull(popup.getParent());
   }

   @Test
   public void fullscreenVideoCoversTheWindow() {
      start("https://example.org/");
      View video = new View(activity);
      boolean[] hidden = {false};
      // The array lets the lambda record that the app called the callback.
      chrome().onShowCustomView(video, () -> hidden[0] = true);
      // The video view is attached straight to the window's decor view, so it covers the whole
      // window.
      assertSame(activity.getWindow().getDecorView(), video.getParent());
      chrome().onHideCustomView();
      assertNull(video.getParent());
      assertTrue(hidden[0]);
   }

   @Test
   public void webPermissionsFollowTheAppsPermissions() {
      start("https://example.org/");
      Request mic = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
      // A web audio request is expected to turn into a runtime request for RECORD_AUDIO made
      // through the activity.
      chrome().onPermissionRequest(mic);
      ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
      assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
      // The result is routed back by the request code of the runtime request; on grant the page
      // receives the web resource name, not the Android permission.
      activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
      assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, mic.granted);

      Request camera = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
      chrome().onPermissionRequest(camera);
      asked = shadowOf(activity).getLastRequestedPermission();
      assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
      // A denied runtime permission makes the app call deny() on the web request.
      activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
      assertTrue(camera.denied);

      // protected media asked with the camera: only the protected media is granted at once
      Request drm = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
      chrome().onPermissionRequest(drm);
      assertArrayEquals(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID}, drm.granted);

      // Once the app holds CAMERA, a camera request is expected to be granted at once, without a
      // runtime request.
      shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
      Request held = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
      chrome().onPermissionRequest(held);
      assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, held.granted);

      // the storage permission that a download asked for
      activity.onRequestPermissionsResult(1212, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
      // For this request code the app shows a toast with this text.
      assertEquals("permission granted, retry again", ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void chosenFileReachesThePage() {
      start("https://example.org/");
      Uri[][] chosen = {null};
      chrome().onShowFileChooser(view, uris -> chosen[0] = uris, new WebChromeClient.FileChooserParams() {
         public int getMode() { return MODE_OPEN; }
         // A single accept type holding both an extension and a MIME type, joined by a comma.
         public String[] getAcceptTypes() { return new String[]{".png,image/jpeg"}; }
         public boolean isCaptureEnabled() { return false; }
         public CharSequence getTitle() { return null; }
         public String getFilenameHint() { return null; }
         public Intent createIntent() { return null; }
      });
      ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
      assertEquals(MainActivity.fileChooserRequestCode, chooser.requestCode);
      // A single data Uri in the result is expected to reach the page's callback as a one-element
      // array.
      shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
      assertArrayEquals(new Uri[]{Uri.parse("content://files/1")}, chosen[0]);
   }

   @Test
   public void sslErrorDialogProceedsOrCancels() {
      start("https://example.org/");
      boolean[] answers = {false, false};
      // The fake handler records which answer the dialog gave: index 0 for proceed, index 1 for
      // cancel.
      SslErrorHandler handler = new SslErrorHandler() {
         public void proceed() { answers[0] = true; }
         public void cancel() { answers[1] = true; }
      };
      // Both dates are null; the certificate only carries the names.
      SslCertificate cert = new SslCertificate("bad.example", "nobody", (Date) null, (Date) null);
      // SSL_EXPIRED is expected to choose the ssl_expired text, and the message also shows the
      // URL.
      client().onReceivedSslError(view, handler, new SslError(SslError.SSL_EXPIRED, cert, "https://bad.example/"));
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
      assertTrue(message.contains(activity.getString(R.string.ssl_expired)));
      assertTrue(message.contains("https://bad.example/"));
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      // AlertDialog delivers a button click through a posted message, so the looper is idled
      // before the answer is checked.
      idle();
      assertTrue(answers[0]);

      // The same handler is used again, so answers[0] stays true from the first dialog.
      client().onReceivedSslError(view, handler, new SslError(SslError.SSL_UNTRUSTED, cert, "https://bad.example/"));
      dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      idle();
      assertTrue(answers[1]);
   }

   @Test
   public void mainFrameErrorLoadsTheErrorPage() {
      start("https://example.org/");
      WebResourceError error = new WebResourceError() {
         public int getErrorCode() { return -2; }
         public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
      };
      // An error on a resource that is not the main frame leaves the last loaded URL unchanged.
      client().onReceivedError(view, request("https://down.example/img.png", "GET", false), error);
      assertEquals("https://example.org/", shadowOf(view).getLastLoadedUrl());

      // A main-frame error is expected to load the error page under ui_base_url, with the failed
      // URL, the code, the description, the host and the tab's bridge cookie as query parameters.
      client().onReceivedError(view, request("https://down.example/page", "GET", true), error);
      Uri page = Uri.parse(shadowOf(view).getLastLoadedUrl());
      assertTrue(page.toString().startsWith(activity.getString(R.string.ui_base_url)));
      assertEquals("https://down.example/page", page.getQueryParameter("siteurl"));
      // The numeric code arrives as text: -2 becomes "-2".
      assertEquals("-2", page.getQueryParameter("errcode"));
      assertEquals("net::ERR_NAME_NOT_RESOLVED", page.getQueryParameter("errdescr"));
      assertEquals("down.example", page.getQueryParameter("host"));
      assertEquals("" + tab.getBridgeCookie(), page.getQueryParameter("bridgecookie"));
   }

   @Test
   public void otherSchemesStartActivities() {
      start("https://example.org/");
      // A scheme other than http or https is handled by the app (true) and opened with ACTION_VIEW
      // on the same URI.
      assertTrue(client().shouldOverrideUrlLoading(view, request("market://details?id=app", "GET", true)));
      Intent market = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, market.getAction());
      assertEquals("market://details?id=app", market.getDataString());

      String link = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end";
      assertTrue(client().shouldOverrideUrlLoading(view, request(link, "GET", true)));
      Intent parsed = shadowOf(activity).getNextStartedActivity();
      assertEquals("zxing://scan/", parsed.getDataString());
      assertEquals("com.example.scanner", parsed.getPackage());
      // The parsed intent is expected to carry the BROWSABLE category.
      assertTrue(parsed.hasCategory(Intent.CATEGORY_BROWSABLE));

      // An https link returns false, so the WebView loads it itself, and no activity is started.
      assertFalse(client().shouldOverrideUrlLoading(view, request("https://example.org/next", "GET", true)));
      assertNull(shadowOf(activity).getNextStartedActivity());
   }
}
