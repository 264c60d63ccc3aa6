/*
 * Keeps a download socket alive while the sync runs. Each second, while the shared RunFlag is
 * true, it writes WAIT to the peer if tryAcquireCheck with a 30 s timeout returns true.
 * DownloadHandshakeTask clears the flag once its own read returns and joins this thread. This task
 * then ends the socket with finishSession and clears session.busy.
 */
package app.wifi2;

import app.rest.P2pSyncManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;

public final class WaitKeepAliveTask implements Runnable {
   public final ClientSession session;
   public final ClientSession.RunFlag runFlag;
   public final Socket socket;

   @Override
   public final void run() {
      (new Date()).getTime();
      ClientSession.RunFlag flag = this.runFlag;
      Socket socket = this.socket;
      ClientSession session = this.session;

      while(flag.runFlag.get()) {
         try {
            P2pSyncManager syncManager = session.wifiBridge.getSyncManager();

            if (syncManager.tryAcquireCheck(session.service, LocalServer.HANDSHAKE_TIMEOUT_MS)) {
               OutputStream out = socket.getOutputStream();
               // Write errors are ignored, so the loop stops only through the flag.
               out.write("WAIT".getBytes("UTF-8"));
            }
         } catch (IOException ignored) {
         }

         try {
            Thread.sleep(LocalServer.POLL_INTERVAL_MS);
         } catch (InterruptedException ignored) {
         }
      }

      ClientSession.finishSession(session, socket);
      session.busy = false;
   }

   public WaitKeepAliveTask(ClientSession clientSession, ClientSession.RunFlag runFlag, Socket socket) {
      this.session = clientSession;
      this.runFlag = runFlag;
      this.socket = socket;
   }
}
