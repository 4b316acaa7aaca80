package com.obnenia.clipglider3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class BridgeTest extends StartedApp {
   private final List<Float> touchesY = new ArrayList<>();
   private final List<Float> touchesX = new ArrayList<>();

   @Before
   public void startApp() {
      start("https://example.org/start");
      // Returning true consumes each event, and only its coordinates are kept for the assertions.
      view.setOnTouchListener((v, e) -> {
         touchesX.add(e.getX());
         touchesY.add(e.getY());
         return true;
      });
   }

   @Test
   public void externalOpenStartsViewIntent() throws Exception {
      // The percent-encoded tourl must arrive decoded in the VIEW intent.
      post("action=external_open&tourl=https%3A%2F%2Fexample.com%2Fx");
      Intent started = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, started.getAction());
      assertEquals("https://example.com/x", started.getDataString());
   }

   @Test
   public void messagesWithoutActionChangeNothing() throws Exception {
      // Neither a message without action nor a mailto postMessage may start an activity.
      post("tourl=https%3A%2F%2Fexample.com%2Fx");
      callBridge("postMessage", "mailto:someone@example.org");
      assertNull(shadowOf(activity).getNextStartedActivity());
   }

   @Test
   public void tapAndSwipesReachTheWebView() throws Exception {
      post("action=gesture-tap-xy&x=30&y=40");
      // Idling 100 ms lets the tap's delayed events run, and a tap yields two events at the same
      // point.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      assertEquals(List.of(30f, 30f), touchesX);
      assertEquals(List.of(40f, 40f), touchesY);

      touchesY.clear();
      post("action=gesture-swipe-up");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
      // A swipe up yields five events with y falling from first to last. It is also logged under
      // Analytics with a message starting nextclip/example.org_1.
      assertEquals(5, touchesY.size());
      assertTrue(touchesY.get(0) > touchesY.get(4));
      assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.startsWith("nextclip/example.org_1")));

      touchesY.clear();
      post("action=gesture-swipe-down");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
      assertEquals(5, touchesY.size());
      // A swipe down mirrors this, with y growing.
      assertTrue(touchesY.get(0) < touchesY.get(4));
   }

   @Test
   public void settingsDialogKeepsEachSetting() throws Exception {
      post("action=edit-settings");
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      ListView list = dialog.getListView();
      // Three items follow the settings order. Clicking 0, 1 and 2 turns on split screen, device
      // tweaks and wide viewport disabled, and a second click on 0 turns split screen off again.
      assertEquals(3, list.getCount());
      list.performItemClick(null, 0, 0);
      list.performItemClick(null, 1, 1);
      list.performItemClick(null, 2, 2);
      assertTrue(tab.settings.isSplitScreen());
      assertTrue(AppGlobals.needsDeviceTweaks());
      assertTrue(tab.settings.isWideViewportDisabled());
      list.performItemClick(null, 0, 0);
      assertFalse(tab.settings.isSplitScreen());
   }

   @Test
   public void mainMenuOpensSettingsOrRestarts() throws Exception {
      post("action=show-main-menu");
      AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
      assertEquals(2, menu.getListView().getCount());
      menu.getListView().performItemClick(null, 0, 0);
      // Item 0 opens a new dialog, the three-item settings list.
      assertNotSame(menu, ShadowDialog.getLatestDialog());
      assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
   }

   @Test
   public void guardedActionsNeedTheCurrentCookie() throws Exception {
      int cookie = tab.getBridgeCookie();
      // A wrong cookie closes nothing, and a missing cookie neither closes nor restarts: one tab
      // remains and the activity is the same one.
      post("action=tab-close&bridgecookie=" + (cookie + 1));
      post("action=app-clear-cache-and-restart");
      assertEquals(1, AppGlobals.tabs.all().size());
      assertSame(activity, MainActivity.instance);

      for (String page : new String[]{"start", "a", "b"}) {
         shadowOf(view).pushEntryToHistory("https://example.org/" + page);
      }
      // With the valid cookie, tab-back leaves the view on the first entry pushed.
      post("action=tab-back&bridgecookie=" + cookie);
      assertEquals("https://example.org/start", view.getUrl());
      // the cookie is used up
      post("action=tab-close&bridgecookie=" + cookie);
      assertEquals(1, AppGlobals.tabs.all().size());

      // A fresh cookie closes the last tab and destroys its WebView. With no tab left, the
      // activity finishes.
      post("action=tab-close&bridgecookie=" + tab.getBridgeCookie());
      assertTrue(AppGlobals.tabs.all().isEmpty());
      assertTrue(shadowOf(view).wasDestroyCalled());
      assertTrue(activity.isFinishing());
   }

   @Test
   public void clearCacheAndRestartRecreatesTheActivity() throws Exception {
      // After idling, the cache is cleared and MainActivity.instance holds a recreated activity.
      post("action=app-clear-cache-and-restart&bridgecookie=" + tab.getBridgeCookie());
      idle();
      assertTrue(shadowOf(view).wasClearCacheCalled());
      assertNotSame(activity, MainActivity.instance);
   }

   @Test
   public void pageStateActions() throws Exception {
      // tourl carries the flag: 1 sets keep-screen-on and 0 clears it.
      post("action=gamepad-availability-changed&tourl=1");
      assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
      post("action=gamepad-availability-changed&tourl=0");
      assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

      post("action=add-content-hint&title=Clip%20one");
      assertTrue(MainActivity.contentHints.contains("Clip one"));

      post("action=fullscreen-force-landscape");
      assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
      post("action=fullscreen-unforce-landscape");
      assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

      // Positive ratios of 16 and 9 put the activity in picture-in-picture mode.
      post("action=start-PIP&win_width_ratio=16&win_height_ratio=9");
      assertTrue(activity.isInPictureInPictureMode());

      // The action is logged under the Analytics tag as payload-action = liked.
      post("action=log-payload-action&tourl=liked");
      assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("payload-action = liked")));
   }
}
