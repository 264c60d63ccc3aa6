/*
 * Holds the client-side state that the connect, download, upload and keep-alive tasks share,
 * chiefly the busy flag that lets ClientStarter run one client at a time. finishSession is the
 * common way those tasks end a peer socket.
 */
package app.wifi2;

import core.AppContext;
import de.norlalor.VidemicService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ClientSession {
   public static final long WAIT_TIMEOUT_MS;
   public final VidemicService service;
   public final WifiApManager stateStore;
   public final AppContext wifiBridge;
   /**
    * ClientStarter sets this before a connect thread starts, and whichever task ends the session
    * clears it.
    */
   public boolean busy = false;

   static {
      TimeUnit unit = TimeUnit.SECONDS;
      // 2000 ms; DownloadHandshakeTask waits this long before posting ServerStopTask.
      WAIT_TIMEOUT_MS = unit.toMillis(2L);
      unit.toMillis(45L);
      unit.toMillis(10L);
   }

   public ClientSession(VidemicService service, WifiApManager wifiApManager, AppContext wifiBridge) {
      this.service = service;
      this.stateStore = wifiApManager;
      this.wifiBridge = wifiBridge;
   }

   public static void finishSession(ClientSession session, Socket socket) {
      session.getClass();

      // Sends DONE and waits for one reply or end of stream. Failures are ignored so that the
      // close below still runs.
      try {
         OutputStream out = socket.getOutputStream();
         StringBuilder builder = new StringBuilder();
         builder.append("DONE");
         out.write(builder.toString().getBytes("UTF-8"));
         byte[] response = new byte[255];
         socket.getInputStream().read(response);
      } catch (IOException ignored) {
      }

      try {
         socket.close();
      } catch (IOException ignored) {
      }

      NoOpTask task = new NoOpTask();
      long delay = 2000L;
      session.service.postDelayedTask(task, delay);
   }

   public final void reset() {
      this.busy = false;
      this.service.sendMessage(9);
   }

   /**
    * Carries an AtomicBoolean, true at start, so that one thread can tell a looping thread to
    * stop.
    */
   public static final class RunFlag {
      public final AtomicBoolean runFlag = new AtomicBoolean(true);
   }
}
