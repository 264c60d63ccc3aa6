package app.wifi2;

import android.util.Log;

import app.rest.RestService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The listening side of the control protocol: starts the REST service and opens
 * LocalServer.serverSocket on TCP 12345, accepting peers while the server is active. A peer is
 * answered "WAIT" and handed to SocketHandshakeTask. While another peer is connected it is
 * answered "CLOSE" and let go through SocketCloseTask, except in mode 3 (the sharing device's
 * hotspot, which serves every peer). stop() closes the socket, which ends the loop; a stop that
 * comes before the socket is open also stops the REST service that this task started.
 */
public final class ServerListenTask implements Runnable {
   public static final int PORT = 12345;
   public final LocalServer server;
   public final int mode;

   @Override
   public final void run() {
      ServerSocket listener = null;
      // The peer's sync reaches this device's REST service, so it runs while the device hosts,
      // as ClientConnectTask starts it on the joining side.
      RestService rest = this.server.wifiBridge.getRestService(this.server.service);
      boolean restStarted = !rest.isAlive();
      try {
         if (restStarted) {
            rest.start();
         }
         listener = new ServerSocket();
         listener.setReuseAddress(true);
         listener.bind(new InetSocketAddress(PORT));
      } catch (IOException e) {
         Log.e("WifiServer", "could not listen on " + PORT, e);
         if (listener != null) {
            closeQuietly(listener);
         }
         if (restStarted) {
            rest.stop();
         }
         return;
      }
      synchronized(this.server.connections) {
         if (!this.server.active) {
            closeQuietly(listener);
            if (restStarted) {
               rest.stop();
            }
            return;
         }
         LocalServer.serverSocket = listener;
      }

      while (this.server.active && !listener.isClosed()) {
         Socket socket;
         try {
            socket = listener.accept();
         } catch (IOException e) {
            break;
         }
         String peerName = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
         boolean accepted;
         synchronized(this.server.connections) {
            accepted = this.server.active && (this.mode == 3 || this.server.connections.isEmpty());
            this.server.connections.add(peerName);
         }
         try {
            socket.getOutputStream().write((accepted ? "WAIT" : "CLOSE").getBytes("UTF-8"));
         } catch (IOException ignored) {
         }
         if (accepted) {
            new Thread(new SocketHandshakeTask(this.server, socket, peerName, this.mode)).start();
         } else {
            new Thread(new SocketCloseTask(this.server, socket, peerName)).start();
         }
      }
      closeQuietly(listener);
   }

   private static void closeQuietly(ServerSocket socket) {
      try {
         socket.close();
      } catch (IOException ignored) {
      }
   }

   public ServerListenTask(LocalServer server, int mode) {
      this.server = server;
      this.mode = mode;
   }
}
