/*
 * Carries on a connected handshake on its own thread. It reads the peer's first command, then
 * either runs a download exchange or ends the session at once. For DOWNLOAD it connects the sync
 * manager to the peer and starts a WaitKeepAliveTask on the same socket. It then blocks until the
 * peer sends again, stops the keep-alive and finishes the sync.
 */
package app.wifi2;

import core.AppContext;
import de.norlalor.VidemicService;
import app.rest.P2pSyncManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DownloadHandshakeTask implements Runnable {
   public final ClientSession session;
   public final Socket socket;
   public final InetAddress address;

   @Override
   public final void run() {
      Socket socket = this.socket;
      ClientSession session = this.session;
      // Stays empty if the read fails, which sends control to the non-download branch.
      String command = "";

      try {
         byte[] request = new byte[255];
         socket.getInputStream().read(request);
         if (!session.service.isWifiRequired()) {
            session.wifiBridge.getSyncManager().syncWithPeer(this.address, session.service);
         }

         command = new String(request, "UTF-8");
      } catch (IOException ignored) {
      }

      if (command.startsWith("DOWNLOAD")) {
         ServiceInfo info = WifiState.currentInfo;
         if (info != null) {
            // Type f makes WifiState.getRoleCode return 2 from now on.
            info.type = "f";
         }

         session.getClass();
         ClientSession.RunFlag flag = new ClientSession.RunFlag();
         AtomicBoolean running = flag.runFlag;
         AppContext bridge = session.wifiBridge;
         P2pSyncManager syncManager = bridge.getSyncManager();
         InetAddress peerAddress = socket.getInetAddress();
         VidemicService service = session.service;
         syncManager.connectToPeer(peerAddress, service, false);
         Thread keepAlive = new Thread(new WaitKeepAliveTask(session, flag, socket));
         keepAlive.start();
         byte[] response = new byte[255];

         try {
            socket.getInputStream().read(response);
         } catch (IOException ignored) {
         } finally {
            // Cleared in finally so that the keep-alive loop ends even if the read fails; without
            // this the join below would never return.
            running.set(false);
         }

         try {
            keepAlive.join();
         } catch (InterruptedException ignored) {
         }

         bridge.getSyncManager().onSyncFinished(service);

         try {
            socket.close();
         } catch (IOException ignored) {
         }

         // ServerStopTask sends message 9 after 2000 ms.
         service.postDelayedTask(new ServerStopTask(session), (int) ClientSession.WAIT_TIMEOUT_MS);
      } else {
         session.wifiBridge.getSyncManager().onSyncFinished(session.service);
         ClientSession.finishSession(session, socket);
         session.busy = false;
      }

   }

   public DownloadHandshakeTask(ClientSession clientSession, InetAddress address, Socket socket) {
      this.session = clientSession;
      this.socket = socket;
      this.address = address;
   }
}
