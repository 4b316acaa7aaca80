/*
 * Binds a free port with a backlog of 10 and builds the response once, adding Content-Length and
 * Connection: close. It then serves clients one at a time on a daemon thread until closed. Request
 * heads go into a copy-on-write list, so tests can read it while the server thread appends.
 */
package com.obnenia.clipglider3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// an HTTP server on 127.0.0.1 that keeps the head of each request and answers each with the same response,
// written as is (header names keep their case)
class LocalServer implements AutoCloseable {
   final List<String> requests = new CopyOnWriteArrayList<>();
   private final ServerSocket socket = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));

   LocalServer(String status, String headers, String body) throws IOException {
      byte[] response = ("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + body.length()
         + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8);
      Thread thread = new Thread(() -> {
         // close makes a pending accept throw; the catch swallows it, and this loop test then ends
         // the thread.
         while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
               BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
               StringBuilder head = new StringBuilder();
               // Reads the request line and headers up to the blank line, and a request body is
               // never read.
               for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                  head.append(line).append('\n');
               }
               requests.add(head.toString());
               client.getOutputStream().write(response);
            } catch (IOException e) {
               // closed
            }
         }
      });
      thread.setDaemon(true);
      thread.start();
   }

   int port() {
      return socket.getLocalPort();
   }

   String url(String path) {
      return "http://127.0.0.1:" + port() + path;
   }

   @Override
   public void close() throws IOException {
      socket.close();
   }
}
