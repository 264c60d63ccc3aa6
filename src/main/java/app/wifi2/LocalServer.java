/*
 * Tracks the server side of peer exchanges. start2 marks the server active, clears the peer list
 * and starts a ServerListenTask thread; stop closes the shared static ServerSocket and ends the
 * sync. The connections list holds peer names and is also the lock around active and the list
 * itself. closeConnection, called when one peer is done, removes that peer and may stop the whole
 * server.
 */
package app.wifi2;

import android.util.Log;

import core.AppContext;
import de.norlalor.VidemicService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LocalServer {
   public static ServerSocket serverSocket;
   public static final long HANDSHAKE_TIMEOUT_MS;
   public static final long POLL_INTERVAL_MS;
   public final ArrayList connections;
   public final VidemicService service;
   public final WifiApManager stateStore;
   public final AppContext wifiBridge;
   public boolean active;
   /**
    * Counts start2 runs, kept in the range 0 to 999.
    */
   public int generation;
   /**
    * When true, closeConnection stops the server once the last peer is gone.
    */
   public boolean pendingStop;

   static {
      TimeUnit unit = TimeUnit.SECONDS;
      HANDSHAKE_TIMEOUT_MS = unit.toMillis(30L);
      POLL_INTERVAL_MS = unit.toMillis(1L);
   }

   public LocalServer(VidemicService service, WifiApManager stateStore, AppContext wifiBridge) {
      this.active = false;
      this.pendingStop = false;
      this.generation = 0;
      this.connections = new ArrayList();
      this.service = service;
      this.stateStore = stateStore;
      this.wifiBridge = wifiBridge;
   }

   /**
    * Writes DONE without waiting for a reply, closes the socket, then drops peerName from
    * connections under the list lock. Example: with closeReason 3, as SocketCloseTask passes, this
    * method never stops the server.
    */
   public static void closeConnection(LocalServer server, Socket socket, String peerName, int closeReason) {
      try {
         OutputStream out = socket.getOutputStream();
         StringBuilder builder = new StringBuilder();
         builder.append("DONE");
         out.write(builder.toString().getBytes("UTF-8"));
      } catch (IOException ignored) {
      }

      try {
         socket.close();
      } catch (IOException ignored) {
      }

      server.stateStore.getClass();
      synchronized(server.connections) {
         server.connections.remove(peerName);
         server.connections.size();
      }

      // reason 2 always stops; otherwise stop once a pending stop has no connections left
      if (closeReason == 2 || server.pendingStop && server.connections.isEmpty() && closeReason != 3 && (WifiState.isAccessPoint() || server.stateStore.getWifiStatus() != 3)) {
         server.stop(true);
      }

   }

   public final void start2(int timeout, int mode) {
      // A second start2 while active only logs, so stop must run first.
      if (this.active) {
         Log.e("WifiServer", "instance already active");
      } else {
         synchronized(this.connections) {
            this.connections.clear();
            this.active = true;
            // Example: generation 999 becomes 0 on the next start.
            this.generation = (this.generation + 1) % 1000;
         }

         (new Thread(new ServerListenTask(this, mode))).start();
         if (timeout > 0 && !this.service.isWifiRequired()) {
            int currentGeneration = this.generation;
            // Posted only when timeout is positive and Wi-Fi is not required. The check runs one
            // second after the timeout, so 30000 gives 31000 ms, and it receives this run's
            // generation and mode.
            this.service.postDelayedTask(new ConnectionCheckTask(this, currentGeneration, mode), (long)(timeout + 1000));
         }

      }
   }

   public final void stop(boolean notify) {
      synchronized(this.connections) {
         // The active check makes every stop call after the first do nothing.
         if (this.active) {
            this.active = false;
            this.stateStore.getClass();

            try {
               if (serverSocket != null && !serverSocket.isClosed()) {
                  ServerSocket socket = serverSocket;
                  // The static field is cleared before the close, so no later stop sees it and
                  // closes it again.
                  serverSocket = null;
                  socket.close();
               }
            } catch (IOException ignored) {
            }

            this.connections.clear();
            // The sync manager is marked busy before onSyncFinished is told that the sync ended.
            this.wifiBridge.getSyncManager().busy = true;
            this.wifiBridge.getSyncManager().onSyncFinished(this.service);
            if (notify) {
               this.service.sendMessage(7);
            }
         }

      }
   }

   public static final class StopFlag {
      public final AtomicBoolean stopRequested = new AtomicBoolean(false);
   }
}
