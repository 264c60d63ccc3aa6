/*
 * Runs the upload side of an exchange on its own thread. It starts a sync with the peer, connects
 * the sync manager to it, and polls every second while tryAcquireCheck with timeout 0 returns
 * true. It then finishes the sync, ends the socket with finishSession and clears session.busy.
 */
package app.wifi2;

import core.AppContext;
import de.norlalor.VidemicService;
import app.rest.P2pSyncManager;

import java.net.InetAddress;
import java.net.Socket;

public final class UploadTask implements Runnable {
   public final ClientSession session;
   public final InetAddress address;
   public final Socket socket;

   @Override
   public final void run() {
      ClientSession session = this.session;
      P2pSyncManager syncManager = session.wifiBridge.getSyncManager();
      InetAddress peerAddress = this.address;
      VidemicService service = session.service;
      syncManager.syncWithPeer(peerAddress, service);
      AppContext bridge = session.wifiBridge;
      bridge.getSyncManager().connectToPeer(peerAddress, service, true);

      // Loops until the check returns false; an interrupt only cuts a sleep short.
      while(bridge.getSyncManager().tryAcquireCheck(service, 0L)) {
         try {
            Thread.sleep(LocalServer.POLL_INTERVAL_MS);
         } catch (InterruptedException ignored) {
         }
      }

      bridge.getSyncManager().onSyncFinished(service);
      ClientSession.finishSession(session, this.socket);
      session.busy = false;
   }

   public UploadTask(ClientSession clientSession, InetAddress address, Socket socket) {
      this.session = clientSession;
      this.address = address;
      this.socket = socket;
   }
}
