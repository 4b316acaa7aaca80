/*
 * The target file is fixed once at construction from the URL, Content-Disposition and MIME type,
 * so every path below writes that same Downloads file. start fetches on a new thread, and
 * saveBase64Data decodes on the caller's thread. Both end in save, and each outcome is reported as
 * a long toast posted to the UI thread.
 */
package com.obnenia.clipglider3;

import android.net.ProxyInfo;
import android.os.Environment;
import android.util.Base64;
import android.webkit.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

// one download of a tab: fetched through the tab's proxy, or decoded from a data: URL, into the Downloads folder
public class DownloadTask {
   private final String pageUrl;
   private final MainActivity activity;
   private final ProxyInfo proxy;
   private final File target;

   public DownloadTask(String pageUrl, MainActivity activity, ProxyInfo proxy, String url, String contentDisposition, String mimetype) {
      this.pageUrl = pageUrl;
      this.activity = activity;
      this.proxy = proxy;
      this.target = new File(getTargetPath(url, contentDisposition, mimetype));
   }

   public String getTargetPath(String url, String contentDisposition, String mimetype) {
      File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
      return new File(dir, URLUtil.guessFileName(url, contentDisposition, mimetype)).getPath();
   }

   public void start(String url, String userAgent, String contentDisposition, String mimetype, String cookies) {
      new Thread(() -> {
         try {
            // With no proxy the connection goes direct, whatever the system proxy is. Otherwise
            // the proxy's host and port become an HTTP proxy.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy == null ? Proxy.NO_PROXY
               : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort())));
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Referer", pageUrl);
            if (cookies != null) {
               connection.setRequestProperty("Cookie", cookies);
            }
            // getInputStream throws on an error status such as 500, so nothing is written and the
            // error toast carries the exception's message.
            try (InputStream in = connection.getInputStream()) {
               save(in);
            }
         } catch (IOException e) {
            toast("Ошибка скачивания: " + e.getMessage());
         }
      }).start();
   }

   public void saveBase64Data(String data) throws IOException {
      // Decodes only what follows the first comma, which drops a data URL's header. With no comma,
      // indexOf gives -1, plus 1 makes 0, and the whole string is decoded.
      save(new ByteArrayInputStream(Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT)));
   }

   public void onBlocked() {
      toast("Скачивание заблокировано: " + target.getName());
   }

   private void save(InputStream in) throws IOException {
      // Creates the Downloads folder if it is missing. A file that already has the same name is
      // overwritten.
      target.getParentFile().mkdirs();
      try (OutputStream out = new FileOutputStream(target)) {
         in.transferTo(out);
      }
      toast("Скачивание завершено: " + target.getPath());
   }

   private void toast(String message) {
      activity.runOnUiThread(() -> MainActivity.showMessage(activity, message));
   }
}
