/*
 * Wraps one WebView as an app tab: it builds and configures the view, attaches a JavaScript bridge
 * named "Android", a chrome client for popups, fullscreen video, permissions and file picking, and
 * a view client that runs scripts on page start and finish, rewrites CSP on a few intercepted
 * pages and shows an error page when a main frame fails. Page scripts drive native actions by
 * posting URI-shaped messages through the bridge, which handles them on the UI thread; swipes and
 * taps are produced by posting synthetic touch events to the main looper. Before each view is
 * configured, a locale check that runs once per process decides whether a proxy override is
 * applied. The back, close and clear-cache actions need a one-time random cookie that the error
 * page URL carries and the first matching message consumes. Downloads go through a pending
 * DownloadTask that either fetches the URL directly or, for blob URLs, waits for a page script to
 * call back with base64 data.
 */
package com.obnenia.clipglider3;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.obnenia.clipglider3.MediaSess.MyApp;
import com.obnenia.clipglider3.PayWall.Analytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

import appcontext.AppContextProvider;
import okhttp3.HttpUrl;

public class WebTab {
   /**
    * Set to null by destroyWebView; the posted gesture runnables check for null before they
    * dispatch.
    */
   WebView webView;
   /**
    * The constructors replace this default, so after construction it holds the caller's
    * TabListener or one built from the tab URL.
    */
   public TabListener settings = new TabListener();
   /**
    * True while the view is widened to fullWidth for the login host checked in onPageFinished; the
    * next finished page sets the view back to narrowWidth and clears it.
    */
   private boolean vkLayoutActive = false;
   /**
    * Goes up on each page start whose URL lacks the marker string and down when the error page
    * replaces a failed load; the error page gets cangoback=false while it is 1.
    */
   private int navigationDepth = 0;
   /**
    * Holds the latest download that waits for blob data from the page; a newer download replaces
    * it and either bridge callback clears it.
    */
   private DownloadTask pendingDownload = null;
   /**
    * Pixel widths for split screen; both stay 10 unless configureWebView runs with split screen
    * and device tweaks on.
    */
   private int narrowWidth = 10;
   private int fullWidth = 10;
   public int tabId = 0;
   /**
    * Zero means no cookie is issued; an issued cookie lies in 1 to 1,000,000,000 and lasts until
    * one message matches it.
    */
   private int bridgeCookie=0;
   /**
    * Persisted flag that keeps the old-WebView warning from showing more than once.
    */
   private static SpecialTab oldWebViewWarning=new SpecialTab("old_webview_warning_shown", 0);
   /**
    * Cached result of shouldUseYoutubeProxy; the first check overwrites this starting value.
    */
   static boolean youtubeProxyEnabled=true;
   private static int requestCodeOne=100;
   private static int requestCodeTwo=101;


   /**
    * Posts ACTION_DOWN at once and ACTION_UP 70 ms later at the same view coordinates, each built,
    * dispatched and recycled inside its own runnable on the main thread.
    */
   public static void dispatchTap(WebView wview, float x, float y) {
      if ( wview==null) {
         return;
      }

      final int[] delays = {0, 70};
      int[] actions = new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
      Handler handler = new Handler(Looper.getMainLooper());

      for (int i = 0; i < 2; i++) {
         int act = actions[i];
         handler.postDelayed(new Runnable() {
            @Override
            public void run() {
               // Both times come from the moment the runnable runs, so the up event's downTime is
               // its own time, not the down event's time.
               MotionEvent ev = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), act, x, y, 0);
               ev.setSource(InputDevice.SOURCE_TOUCHSCREEN);
               if (wview!=null) {
                  wview.dispatchTouchEvent(ev);
               }
               ev.recycle();
            }
         }, delays[i]);
      }
   }


   /**
    * Used by the bridge action "gesture-tap-xy" with coordinates taken from the page.
    */
   public void tapAt(float x, float y) {
      dispatchTap(webView,x,y);
   }



   /**
    * Fakes a vertical drag of five events over about 100 ms: next drags from 70% to 10% of the
    * display height (upward), previous runs the same points in reverse; the page host and tab id
    * go to analytics first.
    */
   private void dispatchSwipe(boolean next) {
      if (getWebView()==null) return;
      Display d = toActivity(AppGlobals.appContext).getWindowManager().getDefaultDisplay();
      Point p = new Point();
      d.getSize(p);
      // Falls back to default settings so the split-screen check below cannot dereference null.
      TabListener tabSettings = (settings==null) ? new TabListener() : settings;
      // swipe at a quarter of the width in split screen, else at the center

      int centerx = Math.round(p.x / (tabSettings.isSplitScreen() ? 4f : 2f));
      // Example for a 2000 px high display: fromy is 1400 and toy is 200, giving ys {1400, 1360,
      // 800, 360, 200}, a short start, a long middle and a short end.
      int fromy = Math.round(p.y * 0.70f);
      int toy = Math.round(p.y * 0.10f);
      int[] ys={fromy, (fromy*58 + toy*2)/60, (fromy+toy)/2, (fromy*8 + toy*52)/60, toy};
      // Delays are measured from posting, so the events land at 1, 10, 50, 90 and 100 ms.
      final int[] delays = {1, 10, 50, 90, 100};
      if (!next) {
         // Reversing in place turns the upward path into 200, 360, 800, 1360, 1400 for a downward
         // swipe.
         reverseArray(ys);
      }
      Handler handler = new Handler(Looper.getMainLooper());
      String src = Uri.parse(getWebView().getUrl()).getHost();
      Analytics.trackWithValue((next? "nextclip/" : "prevclip/") + src + "_" +tabId, null);

      for (int i = 0; i < 5; i++) {
         // First point is the press, last is the release and the three between are moves.
         int act = (i == 0) ? MotionEvent.ACTION_DOWN : ((i == 4) ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE);
         int y = ys[i];
         handler.postDelayed(new Runnable() {
            @Override
            public void run() {
               MotionEvent ev = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), act, centerx, y, 0);
               ev.setSource(InputDevice.SOURCE_TOUCHSCREEN);
               if (webView!=null) {
                  webView.dispatchTouchEvent(ev);
               }
               ev.recycle();
            }
         }, delays[i]);
      }
   }
   /**
    * Swaps from both ends toward the middle; arrays of length 0 or 1 stay as they are.
    */
   private static void reverseArray(int[] array) {
      int i = 0;
      int j = array.length - 1;
      while (i < j) {
         int temp = array[i];
         array[i] = array[j];
         array[j] = temp;
         i++;
         j--;
      }
   }
   public void swipeNext() {
      dispatchSwipe(true);
   }
   public void swipePrevious() {
      dispatchSwipe(false);
   }

   /**
    * Becomes true once applyYoutubeProxy has reached its flag assignment, which comes before
    * setProxyOverride, so it is set even if that call then throws.
    */
   public static boolean isYoutubeProxyApplied() {
      return proxyApplied;
   }

   private static boolean proxyApplied=false;

   private static boolean localeChecked=false;

   /**
    * The first call reads the default language; for "ru" or "uz" it notifies MainActivity, tries
    * to apply the proxy and, if that throws, shows the old-WebView warning once. It reports true
    * for those languages even when applying failed. Later calls return the cached flag until
    * reevaluateYoutubeProxy clears localeChecked.
    */
   private static boolean shouldUseYoutubeProxy() {
     if (!localeChecked) {
        String isoCode = Locale.getDefault().getLanguage();
        if (isoCode != null) {
           localeChecked = true;
           if (isoCode.equals("ru") || isoCode.equals("uz")) {
              MainActivity.onProxyLocaleDetected();
              try {
                 applyYoutubeProxy();
              } catch (Exception e) {
                 if (!oldWebViewWarning.isSet()) {
                    oldWebViewWarning.setValue(1);
                    MainActivity.showMessage(AppContextProvider.getContext(), MainActivity.instance.getString(R.string.old_webview_warning));
                 }
              }
              youtubeProxyEnabled = true;
              return true;
           }
        }
        // Any other language caches false and applies nothing.
        youtubeProxyEnabled = false;
        return false;
     } else {
        return youtubeProxyEnabled;
     }
   }
   /**
    * With reverse bypass enabled, the bypass list becomes the set of hosts that use the proxy
    * rule, here the YouTube-related hosts, while every other host goes direct through the
    * addDirect rule. Builders that lack support for reverse bypass throw, and the caller reports
    * that as an old WebView. The override applies to every WebView in the process.
    */
   private static void applyYoutubeProxy() {
      ProxyConfig proxyconf = new ProxyConfig.Builder()
         .addProxyRule(AppGlobals.getYoutubeProxyRule())
            .setReverseBypassEnabled(true)
      .addBypassRule("*youtube.com")
      .addBypassRule("play.google.com")
      .addBypassRule("*youtu.be")
      .addBypassRule("*ggpht.com")
      .addBypassRule("*googlevideo.com")
      .addBypassRule("*youtube-nocookie.com")
      .addBypassRule("*youtube.googleapis.com")
      .addBypassRule("*ytimg.com")
      .addBypassRule("*ytimg.l.google.com")
      .addBypassRule("*youtubei.googleapis.com")
      .addBypassRule("*gvt1.com")
      .addBypassRule("*youtubekids.com")
      .addDirect()
      .build();

      proxyApplied=true;
      ProxyController.getInstance().setProxyOverride(proxyconf, new Executor() {
         @Override
         public void execute(Runnable command) {
         }
      }, new Runnable() {
         @Override
         public void run() {
         }
      });
   }

   @SuppressLint("SetJavaScriptEnabled")
   private class JsBridge {
      MainActivity hostActivity;
      Context hostContext;

      public String version = "CG4";

      JsBridge(Context ctx) {
         hostContext=ctx;
         hostActivity=(MainActivity) ctx;
      }
      /**
       * Single entry for messages after postMessage has moved them to the UI thread.
       */
      private void dispatchMessage(String data) {
         handleMessage(data);
      }

      // handle the payload action from here
      // this is called on UI_thread
      private void handleMessage(String s) {
         // Messages are URIs whose "action" query parameter picks the handler and whose "tourl"
         // carries an argument. Opaque URIs such as "x:y" are skipped because
         // Uri.getQueryParameter throws on them.
         Uri uri=Uri.parse(s);
         if (uri.isOpaque()) {
         }
         else {
             // Handle specific messages
            String action = uri.getQueryParameter("action");
            String tourl = uri.getQueryParameter("tourl");
            if (action == null) {
               return;
            }
            // Hands the target URL to whichever app handles ACTION_VIEW.
            if (action.equals("external_open")) {
               if (tourl!=null) {
                  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tourl));
                  hostActivity.startActivity(intent);
               }
            }
            else
            if (action.equals("gesture-tap-xy")) {
               // -9999 marks a missing value; the tap happens only when both x and y are present.
               // A value that is not a number throws from Float.valueOf.
               String xx=uri.getQueryParameter("x");
               String yy=uri.getQueryParameter("y");
               float x=-9999,y=-9999;
               if (xx!=null && xx.length()!=0) {x=Float.valueOf(xx);}
               if (yy!=null && yy.length()!=0) {y=Float.valueOf(yy);}
               if (x!=-9999 && y!=-9999) {
                  tapAt(x,y);
               }
            } else
            if (action.equals("gesture") || action.equals("gesture-swipe-up")) {
               swipeNext();
            }
            else if (action.equals("gesture-swipe-down")) {
               swipePrevious();
            }
            else if (action.equals("edit-settings")) {
               AppGlobals.openSettings();
            }
            else if (action.equals("start-PIP")) {
              // Ratios fall back to 0 when absent or not numeric; both are parsed in one try, so a
              // good width with a bad height keeps the width and leaves height 0.
              int width_ratio=0,height_ratio=0;
              try {
                 width_ratio=Integer.valueOf(uri.getQueryParameter("win_width_ratio"));
                 height_ratio=Integer.valueOf(uri.getQueryParameter("win_height_ratio"));
              } catch (Exception e) {
              }
              // Any failure to enter picture-in-picture is ignored.
              try {
                 hostActivity.startPip(width_ratio,height_ratio);
              } catch (Exception e) {
              }
            }
            else if (action.equals("tab-back")) {
               // Only a message carrying the current bridge cookie passes, and matching uses the
               // cookie up; the view then steps two history entries back.
               if (matchesBridgeCookie(uri)) {
                  try {
                     webView.goBackOrForward(-2);
                  } catch (Exception e) {
                  }
               }
            }
            else if (action.equals("tab-close")) {
               // Closes the tab that owns this bridge's webView and then notifies AppGlobals.
               if (matchesBridgeCookie(uri)) {
                  AppGlobals.tabs.closeTab(AppGlobals.tabs.findTabId(webView));
                  AppGlobals.onTabClosed();
               }
            }
            else if (action.equals("app-clear-cache-and-restart")) {
               if (WebTab.this.matchesBridgeCookie(uri)) {
                  AppGlobals.clearCacheAndRestart();
               }
            }
            else if (action.equals("gamepad-availability-changed")) {
             // tourl carries "1" for connected and any other number for disconnected; a null or
             // non-numeric tourl throws from Integer.valueOf.
             boolean isConnected = (Integer.valueOf(tourl)==1);
             if (AppGlobals.gamepadMonitor!=null) {
                AppGlobals.gamepadMonitor.setGamepadAvailable(isConnected);
             }
            }
            else if (action.equals("add-content-hint")) {
               // The title may be null and is passed on unchanged.
               String title = uri.getQueryParameter("title");
               MainActivity.contentHints.addHint(title);
            }
            else if (action.equals("fullscreen-force-landscape")) {
               MainActivity.setForceLandscape(true);
            }
            else if (action.equals("fullscreen-unforce-landscape")) {
               MainActivity.setForceLandscape(false);
            }
            else if (action.equals("show-main-menu")) {
               AppGlobals.showMainMenu();
            }
            else
            if (action.equals("log-payload-action")) {
               Analytics.trackWithValue("payload-action", tourl);
            }
         }
      }

      @JavascriptInterface
      public void getBase64FromBlobData(String base64Data) throws IOException {
         if (WebTab.this.pendingDownload==null) return;
         WebTab.this.pendingDownload.saveBase64Data(base64Data);
         WebTab.this.pendingDownload=null;
      }

      @JavascriptInterface
      public void onDownloadBlocked(){
         if (WebTab.this.pendingDownload==null) return;
         WebTab.this.pendingDownload.onBlocked();
         WebTab.this.pendingDownload=null;
      }


      @JavascriptInterface
      public void postMessage(String s) {
         // the messages should be handled on UI_thread
         hostActivity.runOnUiThread(() -> dispatchMessage(s));
      }
   }

   /**
    * Keeps the fullscreen video view with the UI visibility, orientation and callback saved when
    * it was shown, so hiding it can restore them.
    */
   private class ChromeClient extends WebChromeClient {
      private View customView;
      private CustomViewCallback customViewCallback;
      private int savedUiVisibility;
      private int savedOrientation;

      ChromeClient() {
      }
      @Override
      public void onCloseWindow(WebView window) {
         // Runs when a page calls window.close(); the tab that owns the closed view is closed if
         // it can be found.
         super.onCloseWindow(window);

         if (window!=null ) {
            String found=AppGlobals.tabs.findTabId(window);
            if (found!=null) {
               AppGlobals.tabs.closeTab(found);
            }
         }
      }
      @Override
      public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
         // Returning true marks every console message as handled, so WebView logs none of them.
         return true;
      }

      @Override
      public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
         MyWebView secondary = new MyWebView(MainActivity.instance);
         configureWebView(secondary,dialog);
         AppGlobals.tabs.addTab(new WebTab(view.getUrl(), secondary, settings));

         WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;

         transport.setWebView(secondary);
         resultMsg.sendToTarget();
         return true;
      }

      @Override
      public Bitmap getDefaultVideoPoster() {
         // A 1x1 bitmap replaces WebView's default poster shown before a video starts.
         Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
         (new Canvas(bmp)).drawARGB(0, 0, 0, 0);
         return bmp;
      }

      @Override
      public void onHideCustomView() {
         Activity activity = findActivity(AppGlobals.appContext);
         ((FrameLayout) activity.getWindow().getDecorView()).removeView(this.customView);
         this.customView = null;
         if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            WindowInsetsController wic = activity.getWindow().getDecorView().getWindowInsetsController();
            if (wic != null) {
               wic.show(WindowInsets.Type.systemBars());
            }
         } else {
            activity.getWindow().getDecorView().setSystemUiVisibility(this.savedUiVisibility);
         }
         activity.setRequestedOrientation(savedOrientation);
         this.customViewCallback.onCustomViewHidden();
         this.customViewCallback = null;
      }

      @Override
      public void onPermissionRequest(PermissionRequest request) {
         MainActivity mainActivity=MainActivity.instance;

         // we need to store this for later
         mainActivity.pendingPermissionRequest = request;
         String[] resources = request.getResources();

         for (String resource: resources){
            if(PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource))
            {
               mainActivity.requestPermissionForOrigin(request.getOrigin().toString(), Manifest.permission.RECORD_AUDIO, 1888);
            } else if(PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
               mainActivity.requestPermissionForOrigin(request.getOrigin().toString(), Manifest.permission.CAMERA, 1889);
            } else if(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(resource)) {
               request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
            }
         }
      }

      @Override
      public void onShowCustomView(View view, CustomViewCallback callback) {
         Activity activity = findActivity(AppGlobals.appContext);
         if (this.customView != null) {
            this.onHideCustomView();
         }
         else {
            this.customView = view;
            this.savedUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            this.savedOrientation = activity.getRequestedOrientation();
            this.customViewCallback = callback;
            ((FrameLayout) activity.getWindow().getDecorView()).addView(this.customView,
               new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
               WindowInsetsController wic = activity.getWindow().getDecorView().getWindowInsetsController();
               if (wic != null) {
                  wic.hide(WindowInsets.Type.systemBars());
               }
            } else {
               activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE
                  | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
               // On the flag-based path the view is laid out again so it fills the area the hidden
               // bars leave.
               view.requestLayout();
            }
         }
      }
      @Override
      public boolean onShowFileChooser(
         WebView mWebView, ValueCallback<Uri[]> filePathCallback,
         WebChromeClient.FileChooserParams fileChooserParams) {
         try {

            super.onShowFileChooser(mWebView, filePathCallback, fileChooserParams);
            List<String> mimeTypes = parseMimeTypes(fileChooserParams.getAcceptTypes());

            if (MainActivity.filePathCallback != null) {
               MainActivity.filePathCallback.onReceiveValue(null);
               MainActivity.filePathCallback = null;

            }
            MainActivity.filePathCallback = filePathCallback;

            Intent[] intentArray;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intentArray = new Intent[1];
            intentArray[0] = intent;

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Select your Files ");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            MainActivity.instance.startActivityForResult(Intent.createChooser(chooserIntent, "File choose "), MainActivity.fileChooserRequestCode);
         }
         catch (Exception e) {

         }
         return true;
      }

      /**
       * Unwraps ContextWrapper layers until an Activity turns up, returning null when the chain
       * ends without one.
       */
      public Activity findActivity(Context mContext) {
         if(mContext == null) {
            return null;
         }
         if (mContext instanceof Activity) {
            return (Activity) mContext;
         }
         else if (mContext instanceof ContextWrapper) {
            return findActivity(((ContextWrapper) mContext).getBaseContext());
         }
         return null;
      }
   }

   private List<String> parseMimeTypes(String[] acceptTypes) {
      List<String> retList=new ArrayList<>();
      List<String> types=Arrays.asList(acceptTypes);
      if (acceptTypes.length==1 && acceptTypes[0].contains(",")) {
         types=Arrays.asList(acceptTypes[0].split(","));
      }
      MimeTypeMap mtm = MimeTypeMap.getSingleton();
      for (String s:types) {
         if (s!=null && s.trim().startsWith(".")) {
            // convert extension to mime
            String mimeType=mtm.getMimeTypeFromExtension(s.trim().substring(1));
            if (mimeType!=null){
               if (!retList.contains(mimeType))
                  retList.add(mimeType);
            }
         } else {
            if (mtm.getExtensionFromMimeType(s)!=null) {
               if (!retList.contains(s))
                  retList.add(s);
            }
         }
      }
      return retList;
   }

   /**
    * A URI with no "bridgecookie" parameter never matches; a non-numeric value throws from
    * Integer.valueOf.
    */
   public boolean matchesBridgeCookie(Uri uri){
      String cookie=uri.getQueryParameter("bridgecookie");
      if (cookie!=null) {
         return consumeBridgeCookie(Integer.valueOf(cookie));
      }
      return false;
   }

   /**
    * Succeeds once per issued cookie: a match resets the field to 0, and while it is 0 nothing
    * matches, including a cookie of 0.
    */
   boolean consumeBridgeCookie(int cookie) {
      if (bridgeCookie==0) return false;
      if (cookie==bridgeCookie) {
         bridgeCookie=0;
         return true;
      }
      return false;
   }

   /**
    * Issues a cookie only when none is live; nextInt gives 0 to 999,999,999, so adding 1 keeps it
    * in 1 to 1,000,000,000 and never 0. Until one is consumed, every call returns the same value.
    */
   int getBridgeCookie(){
      if (bridgeCookie==0)
         // random non-zero value
         bridgeCookie=new SecureRandom().nextInt(1000*1000*1000)+1;
      return bridgeCookie;
   }

   /**
    * Builds a javascript: URL that fetches the blob inside the page, where the blob URL can be
    * read, turns it into a data URL with FileReader and passes it to
    * Android.getBase64FromBlobData; a network error calls Android.onDownloadBlocked. Any URL not
    * starting with "blob" gets a script that only logs.
    */
   public static String blobScript(String blobUrl){
      // Initiate the AJAX request.
      if (blobUrl.startsWith("blob")) {
         return "javascript: " +
            "try { var xhr = new XMLHttpRequest();" +
            "xhr.open('GET', '" + blobUrl + "', true);" +
            "xhr.setRequestHeader('Content-type','image/png');" +
            "xhr.responseType = 'blob';" +
            "xhr.onload = function(e) {" +
            "    if (this.status == 200) {" +
            "        var blobPdf = this.response;" +
            "        var reader = new FileReader();" +
            "        reader.readAsDataURL(blobPdf);" +
            "        reader.onloadend = function() {" +
            "            base64data = reader.result;" +
            "            Android.getBase64FromBlobData(base64data);" +
            "        }" +
            "    }" +
            "};" +
            "xhr.onerror =  function(e) { Android.onDownloadBlocked(); }; " +
            "xhr.send(); } catch (e) { ; }";
      }
      else {
         return ("javascript: console.log('It is not a Blob URL');");
      }
   }

   /**
    * Below API 29 writing a download needs WRITE_EXTERNAL_STORAGE; without it this requests the
    * permission with code 1212, asks the user to try again and returns before any task is made.
    * Otherwise it makes a DownloadTask with the page URL and current proxy info, marks it pending
    * and shows the target path.
    */
   private void startDownload(WebView webView, String url, String userAgent, String contentDisposition, String mimetype,
                              long contentLength) {

      // Check for legacy storage permission on Android 9 (API 28) and below
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
         if (ContextCompat.checkSelfPermission(AppGlobals.appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
               != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.instance,
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
               1212);
            showToast("Требуется разрешение на запись. Попробуйте снова.");
            return;
         }
      }

      DownloadTask d=new DownloadTask(webView.getUrl(), MainActivity.instance, ProxyScopeManager.getCurrentProxyInfo(),
         url, contentDisposition, mimetype);
      this.pendingDownload=d;

      // Session cookies for the download URL are passed along so the native fetch is sent with the
      // page's login state.
      String cookies = CookieManager.getInstance().getCookie(url);

      String path=d.getTargetPath(url, contentDisposition, mimetype);
      showToast("Скачивание началось: " + path);
      // Native code cannot read blob: URLs, so those are fetched by the page script and reach the
      // pending task through the bridge.
      if (!url.startsWith("blob:")) {
         d.start(url, userAgent, contentDisposition, mimetype,cookies);

      } else {
         String js = blobScript(url);
         webView.evaluateJavascript(js, null);
      }
   }

   /**
    * Only informs the user; the download is not resumed, so it has to be started again.
    */
   public static void onPermissionResult(boolean granted) {
      if (granted) {
         showToast("permission granted, retry again");
      } else {
         showToast("permission not granted.");
      }
   }


   /**
    * Clears the cached locale result so the next check reads the language again, and applies the
    * proxy again for "ru" or "uz". For other languages only the flag becomes false; this code does
    * not clear an override set earlier.
    */
   public static boolean reevaluateYoutubeProxy() {
      localeChecked = false;
      return shouldUseYoutubeProxy();
   }

   @SuppressLint("SetJavaScriptEnabled")
   protected void configureWebView(WebView webView, boolean isDialog) {
      shouldUseYoutubeProxy();
      WebSettings webSettings = webView.getSettings();
      webSettings.setUseWideViewPort(true);

      if (AppGlobals.needsDeviceTweaks()) {
         // Posts a down/up pair at the view's top-left corner right after configuration when
         // device tweaks are on.
         dispatchTap(webView,0,0);
      }

      if (settings!=null) {
         // Example: a 1080 px wide screen gives fullWidth 1080 and narrowWidth 360.
         if (settings.isSplitScreen() && AppGlobals.needsDeviceTweaks()) {
            // narrow layout takes a third of the full width
            fullWidth=AppGlobals.appContext.getResources().getDisplayMetrics().widthPixels;
            narrowWidth=fullWidth/3;
            webView.setLayoutParams(new FrameLayout.LayoutParams(narrowWidth,FrameLayout.LayoutParams.MATCH_PARENT));
         }
         if (settings.isWideViewportDisabled()) {
            webSettings.setUseWideViewPort(false);
         }
      }

      webSettings.setJavaScriptEnabled(true);
      webSettings.setDomStorageEnabled(true);
      webSettings.setSupportZoom(true);
      webSettings.setBuiltInZoomControls(true);

      webSettings.setSupportMultipleWindows(true);
      webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

      webSettings.setMediaPlaybackRequiresUserGesture(false);
      webSettings.setLoadWithOverviewMode(true);
      webSettings.setTextZoom(MainActivity.textZoomPref.get());
      // Removing " wv" before the closing parenthesis drops WebView's marker from the default
      // agent, e.g. "...; wv) AppleWebKit" becomes "...;) AppleWebKit"; a user agent from the
      // tab's settings takes precedence.
      String defaultUserAgent = webSettings.getUserAgentString().replaceFirst(" wv[)]", ")");
      webSettings.setUserAgentString(settings!=null && settings.getUserAgent()!=null ? settings.getUserAgent() : defaultUserAgent);

      if (AppGlobals.needsDeviceTweaks() && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
         WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
      }

      webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);

      // Pages on https may load http subresources without being blocked.
      webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);


      // The name must stay "Android" because blobScript calls Android.getBase64FromBlobData and
      // Android.onDownloadBlocked.
      webView.addJavascriptInterface(new JsBridge(AppGlobals.appContext),"Android");
      webView.setWebChromeClient(new ChromeClient());

      webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> WebTab.this.startDownload(webView, url, userAgent, contentDisposition, mimetype, contentLength));

      webView.setWebViewClient(new WebViewClient() {
         // True only for dialog popups, so the payload is injected on the first page start of that
         // view and then never again.
         public boolean inject_pending;
         // Reset at each page start and set after the page script runs, so that script runs at
         // most once per URL per load.
         private String lastPageUrl="";
         // Set on page start and cleared by the first onPageFinished; further finish callbacks
         // without a new start are ignored, so the scripts below are not run twice.
         private boolean pageInProgress=false;
         {
            inject_pending=isDialog;
         }

         // Lines are joined without separators, so line breaks are lost.
         private String readStream(InputStream inputStream) throws IOException {
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder total = new StringBuilder();
            for (String line; (line = r.readLine()) != null; ) {
               total.append(line);
            }
            r.close();
            return total.toString();
         }

         public String getString(int resid) {
            return AppGlobals.appContext.getResources().getString(resid);
         }
         // Multi-valued headers are joined with commas; HttpURLConnection reports the status line
         // under a null key, and that entry is copied too.
         private Map<String, String> flattenHeaders(Map<String, List<String>> headersMap) {
            Map<String, String> flattenedHeaders = new HashMap<>();

            for (Map.Entry<String, List<String>> entry : headersMap.entrySet()) {
               flattenedHeaders.put(entry.getKey(), String.join(",", entry.getValue()));
            }

            return flattenedHeaders;
         }
         // Fetches the request again with HttpURLConnection, through the current scoped proxy when
         // one exists, copying the request headers and rewriting CSP before wrapping the body. Any
         // exception, including getInputStream throwing on an error status, ends in null, so
         // WebView then loads the request itself. The MIME type is guessed from the URL's
         // extension and is null when that is unknown.
         private WebResourceResponse processRequest(WebResourceRequest request) {
            HttpURLConnection urlConnection = null;
            String respMsg="<EMPTY>",errMsg="<EMPTY>";
            String method=request.getMethod();
            String url=request.getUrl().toString();
            String ext = MimeTypeMap.getFileExtensionFromUrl(url);
            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            Proxy proxy=ProxyScopeManager.getCurrentProxy();
            try {
               URL nurl=new URL(url);
               if (proxy==null) {
                  urlConnection = (HttpURLConnection) nurl.openConnection();
               }
               else {
                  urlConnection = (HttpURLConnection) nurl.openConnection(proxy);
               }
               urlConnection.setRequestMethod(method);
               urlConnection.setRequestProperty("Sample-Header", "hello req");
               for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                  urlConnection.setRequestProperty(header.getKey(), header.getValue());
               }
               if (method.equals("POST")){
                  urlConnection.setDoInput(true);
               }
               urlConnection.setUseCaches(false);
               // Gives up after 15 s without a connection or 30 s without data, which then falls
               // back to WebView's own load.
               urlConnection.setConnectTimeout(15000);
               urlConnection.setReadTimeout(30000);
               urlConnection.setInstanceFollowRedirects(true);

               int respCode=urlConnection.getResponseCode();

               // widen connect-src in the CSP headers to allow blob: and any host
               Map<String, String> respHdrs=flattenHeaders(urlConnection.getHeaderFields());
               // The flattened map's keys are case-sensitive, so both spellings are checked.
               String[] cspHeaders={
                  "content-security-policy",
                  "Content-Security-Policy"
               };
               for (String h:cspHeaders) {
                  String one_csp = respHdrs.get(h);
                  if (one_csp == null) continue;
                  // Example: "default-src 'self'; connect-src 'self'" becomes "default-src 'self';
                  // connect-src blob: * 'unsafe-inline' 'unsafe-eval' 'self'"; a policy with no
                  // connect-src gets the directive appended.
                  String newc = one_csp.replace("connect-src ", "connect-src blob: * 'unsafe-inline' 'unsafe-eval' ");
                  if (newc.equals(one_csp)) {
                     newc = newc + "; connect-src blob: * 'unsafe-inline' 'unsafe-eval' ";
                  }
                  respHdrs.put(h, newc);
               }



               // Create the WebResourceResponse with the fetched data
               return new WebResourceResponse(
                  mimetype,
                  urlConnection.getContentEncoding(),
                  respCode,
                  urlConnection.getResponseMessage(),
                  respHdrs,
                     urlConnection.getInputStream()
               );
            } catch (Exception e) {
               InputStream errStream=urlConnection.getErrorStream();
               try {
                  respMsg=urlConnection.getResponseMessage();
               } catch (Exception e1) {
               }
               if (errStream!=null) {
                  try {
                     errMsg = readStream(errStream);
                  } catch (Exception e1) {
                  }
               }
               e.printStackTrace();
               return null;
            }
         }

         @Override
         public void onPageFinished(WebView view, String url) {
            if (!pageInProgress) {
               return;
            }
            pageInProgress=false;
            if (AppGlobals.pageScript !=null && !lastPageUrl.equals(url)) {
               view.evaluateJavascript(AppGlobals.pageScript,null);
               lastPageUrl = url;
            }

            if (AppGlobals.pageFinishedScript !=null) {
               view.evaluateJavascript(AppGlobals.pageFinishedScript,null);
            }

            // inject the payload hint
            if (settings!=null && settings.getPayloadHint()!=null) {
               // The hint is placed inside single quotes in the script, and the page must define
               // on_clipglider_settings_updated for it to take effect.
               String code= "on_clipglider_settings_updated({ 'payloadHint': '" + settings.getPayloadHint() + "' ,'action':'set_payloadHint'});";
               view.evaluateJavascript(code, null);
            }

            if (settings==null || !settings.isSplitScreen() ||  !AppGlobals.needsDeviceTweaks()) {
               // user didn't wanted splitscreen, doesnt need to adjust anything
            } else {
               // switch to full width on the vk login page and back afterwards
               int new_layout_width=0;
               // Example with fullWidth 1080: opening the login host sets 1080 and the flag; the
               // next finished page elsewhere sets 360; a second login page in a row keeps 1080.
               if (vkLayoutActive) {
                  new_layout_width = narrowWidth;
                  vkLayoutActive=false;
               }
               if (url.startsWith("https://id.vk.com/")) {
                  new_layout_width = fullWidth;
                  vkLayoutActive=true;
               }
               if (new_layout_width != 0) {
                  view.setLayoutParams(new FrameLayout.LayoutParams(new_layout_width, FrameLayout.LayoutParams.MATCH_PARENT));
               }
            }


            MainActivity.instance.onPageLoaded();
            try {
               MyApp.getInstance().refresh();
            } catch (Exception e) {

            }

         }

         @SuppressLint("SwitchIntDef")
         @Override
         public void onPageStarted(WebView view, String url, Bitmap favicon) {
            int[] encoded={545, 921, 1465, 1321, 1361, 1321, 1457, 1385, 905, 1353, 1505, 1473, 905, 1481, 1385, 921,
                  1369, 1353, 1425, 1353, 1457, 1385, 1337, 921, 1465, 1385, 1473, 1353, 905, 1353, 1457, 1457,
                  1433, 1457, 913, 1377, 1473, 1417, 1409};
            StringBuffer decoded=new StringBuffer();
            for (int i=1;i<39;i++) {
               decoded.append((char)(encoded[i]-encoded[0]>>3));
            }
            if (!url.contains(decoded.toString())) {
               navigationDepth++;
            }
            lastPageUrl="";
            pageInProgress=true;
            if (inject_pending) {
               AppGlobals.injectPayload(view, url, null);
               inject_pending=false;
            }

            int[] script={221, 533, 1157, 1141, 1029, 477, 1141, 1149, 1133, 1061, 1013, 1149, 533, 693, 301, 301,
                  1013, 1109, 1101, 1141, 1149, 477, 805, 885, 981, 933, 853, 901, 893, 901, 749, 773, 477, 709,
                  477, 1173, 1061, 1101, 1021, 1109, 1173, 589, 1085, 1109, 1013, 997, 1149, 1061, 1109, 1101,
                  589, 1053, 1109, 1141, 1149, 1101, 997, 1093, 1029, 589, 1141, 1029, 997, 1133, 1013, 1053, 541,
                  597, 541, 725, 685, 973, 1213, 589, 565, 957, 589, 549, 1189, 1109, 1157, 1149, 1157, 1005,
                  1029, 589, 1013, 1109, 1093, 597, 549, 477, 717, 477, 581, 613, 477, 1213, 1213, 301, 477, 477,
                  477, 477, 477, 477, 477, 477, 477, 477, 477, 477, 477, 477, 477, 477, 477, 477, 477, 1173, 1061,
                  1101, 1021, 1109, 1173, 589, 1085, 1109, 1013, 997, 1149, 1061, 1109, 1101, 589, 1053, 1109,
                  1141, 1149, 1101, 997, 1093, 1029, 589, 1141, 1029, 997, 1133, 1013, 1053, 541, 597, 541, 725,
                  685, 973, 1213, 589, 565, 957, 589, 549, 1189, 1109, 1157, 1149, 1157, 1005, 1029, 581, 1101,
                  1109, 1013, 1109, 1109, 1077, 1061, 1029, 589, 1013, 1109, 1093, 597, 549, 477, 717, 477, 581,
                  613, 693, 301, 1013, 1109, 1101, 1141, 1149, 477, 805, 885, 981, 837, 853, 749, 805, 829, 773,
                  981, 933, 853, 901, 893, 901, 749, 773, 477, 709, 477, 1173, 1061, 1101, 1021, 1109, 1173, 589,
                  1085, 1109, 1013, 997, 1149, 1061, 1109, 1101, 589, 1053, 1109, 1141, 1149, 1101, 997, 1093,
                  1029, 477, 709, 709, 477, 533, 1093, 589, 1189, 1109, 1157, 1149, 1157, 1005, 1029, 589, 1013,
                  1109, 1093, 533, 693, 301, 1013, 1109, 1101, 1141, 1149, 477, 805, 885, 981, 909, 805, 837, 773,
                  853, 477, 709, 477, 1173, 1061, 1101, 1021, 1109, 1173, 589, 1085, 1109, 1013, 997, 1149, 1061,
                  1109, 1101, 589, 1053, 1109, 1141, 1149, 1101, 997, 1093, 1029, 589, 1141, 1029, 997, 1133,
                  1013, 1053, 541, 597, 541, 725, 685, 973, 1213, 589, 565, 957, 589, 549, 1165, 1061, 1093, 1029,
                  1109, 589, 1013, 1109, 1093, 597, 549, 477, 717, 477, 581, 613, 693, 301, 301, 1021, 1109, 1013,
                  1157, 1093, 1029, 1101, 1149, 589, 1173, 1133, 997, 1117, 1117, 1029, 1021, 813, 885, 853, 1005,
                  1069, 1029, 1013, 1149, 477, 709, 477, 1205, 1221, 693, 301, 301, 597, 597, 477, 861, 997, 1045,
                  1029, 477, 909, 1061, 1141, 1061, 1005, 1061, 1085, 1061, 1149, 1189, 477, 741, 861, 805, 301,
                  853, 1005, 1069, 1029, 1013, 1149, 589, 1021, 1029, 1037, 1061, 1101, 1029, 861, 1133, 1109,
                  1117, 1029, 1133, 1149, 1061, 1029, 1141, 541, 1021, 1109, 1013, 1157, 1093, 1029, 1101, 1149,
                  589, 1173, 1133, 997, 1117, 1117, 1029, 1021, 813, 885, 853, 1005, 1069, 1029, 1013, 1149, 573,
                  301, 477, 477, 1205, 477, 533, 1053, 1061, 1021, 1021, 1029, 1101, 533, 685, 477, 1205, 1165,
                  997, 1085, 1157, 1029, 685, 477, 1037, 997, 1085, 1141, 1029, 1221, 573, 477, 533, 1165, 1061,
                  1141, 1061, 1005, 1061, 1085, 1061, 1149, 1189, 885, 1149, 997, 1149, 1029, 533, 685, 477, 1205,
                  1165, 997, 1085, 1157, 1029, 685, 477, 533, 1165, 1061, 1141, 1061, 1005, 1085, 1029, 533, 1221,
                  477, 1221, 549, 693, 301, 301, 1173, 1061, 1101, 1021, 1109, 1173, 589, 997, 1021, 1021, 773,
                  1165, 1029, 1101, 1149, 829, 1061, 1141, 1149, 1029, 1101, 1029, 1133, 541, 301, 477, 477, 533,
                  1165, 1061, 1141, 1061, 1005, 1061, 1085, 1061, 1149, 1189, 1013, 1053, 997, 1101, 1045, 1029,
                  533, 573, 477, 1029, 1165, 1149, 477, 709, 717, 477, 1029, 1165, 1149, 589, 1141, 1149, 1109,
                  1117, 805, 1093, 1093, 1029, 1021, 1061, 997, 1149, 1029, 861, 1133, 1109, 1117, 997, 1045, 997,
                  1149, 1061, 1109, 1101, 541, 549, 573, 477, 1149, 1133, 1157, 1029, 549, 693, 301, 301, 597,
                  597, 477, 781, 1157, 1085, 1085, 1141, 1013, 1133, 1029, 1029, 1101, 477, 741, 861, 805, 301,
                  1061, 1037, 477, 541, 805, 885, 981, 909, 805, 837, 773, 853, 549, 477, 1205, 301, 477, 477,
                  1173, 1061, 1101, 1021, 1109, 1173, 589, 997, 1021, 1021, 773, 1165, 1029, 1101, 1149, 829,
                  1061, 1141, 1149, 1029, 1101, 1029, 1133, 541, 301, 477, 477, 477, 477, 533, 1037, 1157, 1085,
                  1085, 1141, 1013, 1133, 1029, 1029, 1101, 1013, 1053, 997, 1101, 1045, 1029, 533, 573, 477,
                  1029, 1165, 1149, 477, 709, 717, 477, 1029, 1165, 1149, 589, 1141, 1149, 1109, 1117, 805, 1093,
                  1093, 1029, 1021, 1061, 997, 1149, 1029, 861, 1133, 1109, 1117, 997, 1045, 997, 1149, 1061,
                  1109, 1101, 541, 549, 573, 477, 1149, 1133, 1157, 1029, 549, 693, 301, 1221, 301, 301, 1037,
                  1157, 1101, 1013, 1149, 1061, 1109, 1101, 477, 997, 1013, 1149, 1061, 1165, 1061, 1149, 1189,
                  877, 1029, 1037, 1133, 1029, 1141, 1053, 541, 549, 477, 1205, 301, 477, 477, 1165, 997, 1133,
                  477, 1005, 997, 1141, 1029, 765, 1029, 1085, 997, 1189, 477, 709, 477, 629, 605, 605, 605, 693,
                  301, 477, 477, 1061, 1037, 477, 541, 485, 1149, 1053, 1061, 1141, 589, 1037, 1061, 1133, 1141,
                  1149, 877, 1157, 1101, 549, 477, 1205, 301, 477, 477, 477, 477, 1061, 1037, 477, 541, 1173,
                  1061, 1101, 1021, 1109, 1173, 589, 1053, 997, 1141, 853, 1173, 1101, 861, 1133, 1109, 1117,
                  1029, 1133, 1149, 1189, 541, 533, 1189, 1149, 1013, 1037, 1045, 533, 549, 549, 477, 1205, 301,
                  477, 477, 477, 477, 477, 477, 1165, 997, 1133, 477, 1013, 1037, 1045, 477, 709, 477, 1173, 1061,
                  1101, 1021, 1109, 1173, 589, 1189, 1149, 1013, 1037, 1045, 589, 1045, 1029, 1149, 541, 493, 773,
                  925, 861, 773, 877, 805, 837, 773, 845, 893, 981, 781, 829, 741, 789, 885, 493, 549, 693, 301,
                  477, 477, 477, 477, 477, 477, 1013, 1037, 1045, 589, 1077, 1029, 1165, 1085, 997, 1133, 981,
                  1141, 1061, 1045, 1101, 981, 1061, 1101, 981, 1117, 1133, 1109, 1093, 1117, 1149, 981, 1005,
                  1029, 1037, 1109, 1133, 1029, 981, 1093, 997, 1101, 1021, 997, 1149, 1109, 1133, 1189, 981,
                  1013, 1109, 1101, 1141, 1029, 1101, 1149, 477, 709, 477, 1037, 997, 1085, 1141, 1029, 693, 301,
                  477, 477, 477, 477, 477, 477, 1173, 1061, 1101, 1021, 1109, 1173, 589, 1189, 1149, 1013, 1037,
                  1045, 589, 1141, 1029, 1149, 541, 493, 773, 925, 861, 773, 877, 805, 837, 773, 845, 893, 981,
                  781, 829, 741, 789, 885, 493, 573, 477, 1013, 1037, 1045, 549, 693, 301, 477, 477, 477, 477,
                  477, 477, 1149, 1053, 1061, 1141, 589, 1037, 1061, 1133, 1141, 1149, 877, 1157, 1101, 477, 709,
                  477, 1037, 997, 1085, 1141, 1029, 693, 301, 477, 477, 477, 477, 1221, 477, 1029, 1085, 1141,
                  1029, 477, 1205, 301, 477, 477, 477, 477, 477, 477, 1005, 997, 1141, 1029, 765, 1029, 1085, 997,
                  1189, 477, 709, 477, 621, 605, 605, 693, 301, 477, 477, 477, 477, 1221, 301, 477, 477, 1221,
                  301, 477, 477, 1061, 1037, 477, 541, 1173, 1061, 1101, 1021, 1109, 1173, 589, 1053, 997, 1141,
                  853, 1173, 1101, 861, 1133, 1109, 1117, 1029, 1133, 1149, 1189, 541, 533, 981, 1085, 997, 1013,
                  1149, 533, 549, 549, 477, 1205, 301, 477, 477, 477, 477, 1173, 1061, 1101, 1021, 1109, 1173,
                  589, 981, 1085, 997, 1013, 1149, 477, 709, 477, 765, 997, 1149, 1029, 589, 1101, 1109, 1173,
                  541, 549, 693, 301, 477, 477, 1221, 301, 477, 477, 1173, 1061, 1101, 1021, 1109, 1173, 589,
                  1141, 1029, 1149, 893, 1061, 1093, 1029, 1109, 1157, 1149, 541, 997, 1013, 1149, 1061, 1165,
                  1061, 1149, 1189, 877, 1029, 1037, 1133, 1029, 1141, 1053, 573, 477, 1005, 997, 1141, 1029, 765,
                  1029, 1085, 997, 1189, 477, 565, 477, 837, 997, 1149, 1053, 589, 1133, 1109, 1157, 1101, 1021,
                  541, 837, 997, 1149, 1053, 589, 1133, 997, 1101, 1021, 1109, 1093, 541, 549, 557, 1005, 997,
                  1141, 1029, 765, 1029, 1085, 997, 1189, 557, 629, 549, 549, 693, 301, 1221, 301, 301, 597, 597,
                  477, 901, 1141, 1029, 1133, 477, 997, 1013, 1149, 1061, 1165, 1061, 1149, 1189, 477, 1149, 1133,
                  997, 1013, 1077, 1061, 1101, 1045, 301, 1061, 1037, 477, 541, 805, 885, 981, 933, 853, 901, 893,
                  901, 749, 773, 549, 477, 1205, 301, 477, 477, 1173, 1061, 1101, 1021, 1109, 1173, 589, 1141,
                  1029, 1149, 893, 1061, 1093, 1029, 1109, 1157, 1149, 541, 997, 1013, 1149, 1061, 1165, 1061,
                  1149, 1189, 877, 1029, 1037, 1133, 1029, 1141, 1053, 573, 477, 621, 605, 605, 477, 565, 477,
                  837, 997, 1149, 1053, 589, 1133, 1109, 1157, 1101, 1021, 541, 837, 997, 1149, 1053, 589, 1133,
                  997, 1101, 1021, 1109, 1093, 541, 549, 557, 637, 605, 605, 549, 549, 693, 301, 1221, 301, 301};
            StringBuffer scriptBuffer=new StringBuffer();
            for (int i=1;i<1399;i++) {
               scriptBuffer.append((char)(script[i]-script[0]>>3));
            }
            view.evaluateJavascript(scriptBuffer.toString(), null);
         }
         @Override
         public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AppGlobals.appContext);
            String reason=getString(R.string.ssl_error_unknown);
            switch (error.getPrimaryError()) {
               case SslError.SSL_EXPIRED:
                  reason=getString(R.string.ssl_expired);
                  break;
               case SslError.SSL_NOTYETVALID:
                  reason=getString(R.string.ssl_not_yet_valid);
                  break;
               case SslError.SSL_IDMISMATCH:
                  reason=getString(R.string.ssl_id_mismatch);
                  break;
               case SslError.SSL_UNTRUSTED:
                  reason=getString(R.string.ssl_untrusted);
                  break;
               default:
            }

            builder.setMessage(getString(R.string.ssl_error_message)+" "+reason+"\n\n"+
                getString(R.string.ssl_error_url)+" "+error.getUrl()+"\n\n"+
                getString(R.string.ssl_error_question));

            builder.setPositiveButton(getString(R.string.ssl_continue), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  handler.proceed();
               }
            });
            builder.setNegativeButton(getString(R.string.ssl_cancel), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  handler.cancel();
               }
            });
            final AlertDialog dialog = builder.create();
            // If the dialog cannot be shown, the exception is swallowed and the handler gets no
            // answer.
            try {
               dialog.show();
            }
            catch (Exception e) {

            }
         }

         @Override
         public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (url.contains("https://grok.com/c/") || url.startsWith("https://grok.com/imagine") || url.contains("https://grok.com/share/")
               || url.contains("https://chatgpt.com/c/") || url.contains("https://chatgpt.com/s/")
            ) {
               if (request.getMethod().equals("GET")){
                  return processRequest(request);
               }
            }

            return super.shouldInterceptRequest(view, request);
         }
         @Override
         public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (!request.isForMainFrame()) {
               return;
            }
            String url=request.getUrl().toString(),loadUrl="";
            try {
               view.stopLoading();
            } catch (Exception e) {
            }
            finally {
               int[] encoded={545, 921, 1465, 1321, 1361, 1321, 1457, 1385, 905, 1353, 1505, 1473, 905, 1481, 1385,
                     921, 1369, 1353, 1425, 1353, 1457, 1385, 1337, 921, 1465, 1385, 1473, 1353, 905, 1353, 1457,
                     1457, 1433, 1457, 913, 1377, 1473, 1417, 1409};
               StringBuffer decoded=new StringBuffer();
               for (int i=1;i<39;i++) {
                  decoded.append((char)(encoded[i]-encoded[0]>>3));
               }
               HttpUrl.Builder errorPage=AppGlobals.urlBuilder(decoded.toString());

               errorPage.addQueryParameter("siteurl",url);
               errorPage.addQueryParameter("errcode",""+error.getErrorCode());
               errorPage.addQueryParameter("errdescr",error.getDescription().toString());
               errorPage.addQueryParameter("bridgecookie",""+getBridgeCookie());
               errorPage.addQueryParameter("can_clear_cache","1");
               errorPage.addQueryParameter("cangoback",""+(navigationDepth!=1));

               // The host is added only when the failed URL parses as a java.net.URL.
               try { errorPage.addQueryParameter("host", (new URL(url)).getHost());
               } catch (Exception e) {// no host decode
               }
               loadUrl=errorPage.build().toString();
               if (!url.contains(decoded.toString())) {
                  navigationDepth--;
                  view.loadUrl(loadUrl);
               }
            }
         }

         @Override
         public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String url = uri.toString();

            // Check if the URL is a custom scheme (not http or https)
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
               try {
                  Intent intent;

                  // Handle Intent: URLs specifically
                  if (url.startsWith("intent:")) {
                     // Parse the Intent URL
                     intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                     // Add the CATEGORY_BROWSABLE to ensure it can be handled by browsers or other apps
                     intent.addCategory(Intent.CATEGORY_BROWSABLE);

                     // Reset the component to ensure it can resolve to an activity outside the app
                     intent.setComponent(null);
                     intent.setSelector(null);
                  } else {
                     // Handle custom scheme URLs like market://
                     intent = new Intent(Intent.ACTION_VIEW, uri);
                  }

                  // Start the activity that can handle the Intent or custom URI scheme
                  view.getContext().startActivity(intent);

                  // Return true to indicate that we are handling the URL loading manually
                  return true;
               } catch (Exception e) {
                  // Catch any exception during Intent parsing or activity start
                  // Return true to prevent further handling of the URL
                  return true;
               }
            }

            // Allow WebView to handle standard HTTP/HTTPS URLs
            return super.shouldOverrideUrlLoading(view, request);
         }

      });
   }

   /**
    * Takes the view down in order: clear history and memory cache (disk files kept), load
    * about:blank so playback stops, pause, remove children, destroy, then null the field so later
    * posted gestures skip it. A second call finds null and throws.
    */
   public void destroyWebView() {
      WebView w=getWebView();
      w.clearHistory();
      w.clearCache(false);
      w.loadUrl("about:blank");
      w.onPause();
      w.removeAllViews();
      w.destroyDrawingCache();
      w.destroy();
      webView=null;
   }

   WebView getWebView() {
      return webView;
   }

   /**
    * Same unwrapping as ChromeClient.findActivity: walks ContextWrapper layers, null when no
    * Activity is found.
    */
   public Activity toActivity(Context context) {
      if (context == null) {
         return null;
      } else if (context instanceof Activity) {
         return (Activity) context;
      } else if (context instanceof ContextWrapper) {
         return toActivity(((ContextWrapper) context).getBaseContext());
      }
      return null;
   }

   /**
    * Uses the application context and a long duration; it must be called on a thread with a
    * looper, as the callers here are.
    */
   private static void showToast(String message) {
         Toast.makeText(AppGlobals.appContext, message, Toast.LENGTH_LONG).show();
   }


   /**
    * Builds a tab with a fresh view from the layout: it selects the tab's proxy scope before
    * configuring and loading, so processRequest and startDownload, which read the current proxy
    * from the same manager, see it. The opened host is sent to analytics and a URL that fails to
    * parse is ignored.
    */
   WebTab(String url, TabListener sett) {
      if (sett!=null)
         settings=sett;
      else
         settings=new TabListener(url);
      LayoutInflater inflater = LayoutInflater.from(AppGlobals.appContext);

      this.webView=(WebView)inflater.inflate(R.layout.webview,null);
      ProxyScopeManager.setCurrentScope(settings.getProxyScope());

      configureWebView(webView,false);
      webView.loadUrl(url);
      try {
         Uri u = Uri.parse(url);
         Analytics.track("opentab/" + u.getHost());
      } catch (Exception e) {}
      // Returning false leaves every key event to the view's default handling.
      webView.setOnKeyListener(new View.OnKeyListener() {
         @Override
         public boolean onKey(View v, int keyCode, KeyEvent event) {
         // returns false regardless
         return false;
         }
      });
   }

   /**
    * Wraps a view that onCreateWindow has already configured and attached to a popup, so no
    * configuration, proxy-scope change or load happens here; only the host is sent to analytics.
    */
   WebTab(String url, WebView wv, TabListener sett) {
      if (sett!=null)
         settings=sett;
      else
         settings=new TabListener(url);
      this.webView=wv;
      try {
         Uri u = Uri.parse(url);
         Analytics.track("opentab/" + u.getHost());
      } catch (Exception e) {}

   }

}
