/*
 * Checks the app's network paths against LocalServer: plain downloads, blob downloads answered
 * through the bridge, request interception that refetches chat pages and widens their CSP, and the
 * YouTube proxy that a Russian locale turns on and a German one leaves off. The default locale is
 * captured per test instance and restored after each test, since two tests change it.
 */
package com.obnenia.clipglider3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ProxyInfo;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.RoboCookieManager;
import android.webkit.WebResourceResponse;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

public class NetworkTest extends StartedApp {
   private final Locale locale = Locale.getDefault();

   @After
   public void restoreLocale() {
      Locale.setDefault(locale);
   }

   private DownloadListener downloads() {
      return shadowOf(view).getDownloadListener();
   }

   // waits for the download's last toast and gives the file that it names
   private static File awaitDownload(String toast) throws InterruptedException {
      // Polls up to 200 times at 25 ms, about five seconds, idling the main looper each time so
      // the toast posted by the download thread appears. The file path is the text after the first
      // colon and space.
      for (int i = 0; i < 200 && !ShadowToast.getTextOfLatestToast().startsWith(toast); i++) {
         Thread.sleep(25);
         idle();
      }
      String text = ShadowToast.getTextOfLatestToast();
      assertTrue(text, text.startsWith(toast));
      return new File(text.substring(text.indexOf(": ") + 2));
   }

   @Test
   public void downloadWritesTheServedFileOrFails() throws Exception {
      start("https://example.org/page");
      try (LocalServer server = new LocalServer("200 OK", "", "clip bytes")) {
         // The cookie set for the server's root must reach the download as a Cookie header, along
         // with the given user agent and the page URL as Referer.
         CookieManager.getInstance().setCookie(server.url("/"), "session=42");
         downloads().onDownloadStart(server.url("/get?id=1"), "TestAgent/1", "attachment; filename=\"clip.mp4\"", "video/mp4", 10);
         File file = awaitDownload("Скачивание завершено");
         // The name comes from the Content-Disposition filename, not from the URL path.
         assertEquals("clip.mp4", file.getName());
         assertEquals("clip bytes", Files.readString(file.toPath()));
         String head = server.requests.get(0);
         assertTrue(head, head.contains("User-Agent: TestAgent/1\n") && head.contains("Cookie: session=42\n")
            && head.contains("Referer: https://example.org/page\n"));
      }
      try (LocalServer server = new LocalServer("500 Internal Server Error", "", "broken")) {
         // A 500 answer fails the download. With no Content-Disposition the name would come from
         // the URL, and broken.bin must not be created.
         downloads().onDownloadStart(server.url("/broken.bin"), "TestAgent/1", null, "application/octet-stream", 6);
         awaitDownload("Ошибка скачивания");
         assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "broken.bin").exists());
      }
   }

   @Test
   public void blobDownloadSavesThePagesAnswer() throws Exception {
      start("https://example.org/page");
      // as a device's CookieManager, which has no cookies for blob: URLs (Robolectric's throws)
      ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
         @Override
         public String getCookie(String url) {
            return url.startsWith("blob:") ? null : super.getCookie(url);
         }
      });
      // A blob URL is not fetched: the tab evaluates WebTab.blobScript for it, and the page's data
      // URL returns through getBase64FromBlobData to be decoded and saved under the
      // Content-Disposition name.
      downloads().onDownloadStart("blob:https://example.org/0b1c", "TestAgent/1", "attachment; filename=\"note.txt\"", "text/plain", 5);
      assertEquals(WebTab.blobScript("blob:https://example.org/0b1c"), shadowOf(view).getLastEvaluatedJavascript());
      callBridge("getBase64FromBlobData", "data:text/plain;base64,aGVsbG8=");
      File file = awaitDownload("Скачивание завершено");
      assertEquals("note.txt", file.getName());
      assertEquals("hello", Files.readString(file.toPath()));

      // A second blob download that the page reports as blocked ends in the blocked toast.
      downloads().onDownloadStart("blob:https://example.org/0b1d", "TestAgent/1", null, "text/plain", 5);
      callBridge("onDownloadBlocked");
      awaitDownload("Скачивание заблокировано");
   }

   @Test
   public void chatPagesAreFetchedWithWidenedConnectSrc() throws Exception {
      start("https://example.org/");
      String csp = "Content-Security-Policy: default-src 'self'; connect-src 'self'\r\n";
      try (LocalServer server = new LocalServer("200 OK", csp, "<p>chat</p>")) {
         String chat = server.url("/c?from=https://chatgpt.com/c/1");
         // A GET whose URL carries a chat address is fetched by the app itself. connect-src gains
         // blob:, *, 'unsafe-inline' and 'unsafe-eval' ahead of its own sources, while default-src
         // is unchanged.
         WebResourceResponse response = client().shouldInterceptRequest(view, request(chat, "GET", true));
         assertEquals(200, response.getStatusCode());
         assertEquals("<p>chat</p>", new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
         assertEquals("default-src 'self'; connect-src blob: * 'unsafe-inline' 'unsafe-eval' 'self'",
            response.getResponseHeaders().get("Content-Security-Policy"));
         assertTrue(server.requests.get(0).startsWith("GET /c?from="));

         // A POST to the same URL and a GET to another path are not intercepted, and the server
         // still saw one request.
         assertNull(client().shouldInterceptRequest(view, request(chat, "POST", true)));
         assertNull(client().shouldInterceptRequest(view, request(server.url("/other"), "GET", true)));
         assertEquals(1, server.requests.size());
      }
   }

   @Test
   public void youtubeProxyForRussianLocale() throws Exception {
      // The locale is set before start, so the activity's onCreate sees it. The rule points at
      // LocalServer, which then serves as the HTTP proxy.
      Locale.setDefault(new Locale("ru", "RU"));
      try (LocalServer proxy = new LocalServer("200 OK", "", "clip")) {
         SpecialTab.prefs().edit().putString("youtube_proxy_rule", proxy.url("")).commit();
         start("https://m.youtube.com/shorts/1");
         assertTrue(WebTab.isYoutubeProxyApplied());
         // the WebView here can't take the proxy override: the warning shows once
         assertEquals(activity.getString(R.string.old_webview_warning), ShadowToast.getTextOfLatestToast());
         // Evaluating again keeps the proxy on without a second toast.
         assertTrue(WebTab.reevaluateYoutubeProxy());
         assertEquals(1, ShadowToast.shownToastCount());

         // In the YouTube scope both forms of the current proxy give the local server's host and
         // port.
         assertEquals(new InetSocketAddress("127.0.0.1", proxy.port()), ProxyScopeManager.getCurrentProxy().address());
         ProxyInfo info = ProxyScopeManager.getCurrentProxyInfo();
         assertEquals("127.0.0.1", info.getHost());
         assertEquals(proxy.port(), info.getPort());

         downloads().onDownloadStart("http://www.youtube.com/clip.mp4", "TestAgent/1", null, "video/mp4", 4);
         assertEquals("clip", Files.readString(awaitDownload("Скачивание завершено").toPath()));
         // A proxied request line carries the absolute URL, which shows that both the download and
         // the intercepted fetch went through the proxy.
         assertTrue(proxy.requests.get(0).startsWith("GET http://www.youtube.com/clip.mp4 HTTP/1.1"));
         client().shouldInterceptRequest(view, request("http://grok.example/?u=https://grok.com/c/1", "GET", true));
         assertTrue(proxy.requests.get(1).startsWith("GET http://grok.example/?u=https://grok.com/c/1 HTTP/1.1"));

         // A tab on another host leaves the YouTube scope, so no proxy is given.
         start("https://example.org/");
         assertNull(ProxyScopeManager.getCurrentProxy());
         assertNull(ProxyScopeManager.getCurrentProxyInfo());
      }
   }

   @Test
   public void otherLocalesLeaveTheProxyOff() {
      Locale.setDefault(Locale.GERMANY);
      start("https://m.youtube.com/");
      // Gives no proxy and shows no toast.
      assertFalse(WebTab.reevaluateYoutubeProxy());
      assertNull(ShadowToast.getLatestToast());
   }
}
