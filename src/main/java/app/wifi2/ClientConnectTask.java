/*
 * Opens the client side of a peer handshake: it makes sure the REST service runs, connects to the
 * peer on port 12345 and reads the peer's first reply. A reply starting with CLOSE, or an
 * IOException, ends the attempt, clears session.busy and sends message 9. Otherwise the open
 * socket goes to a DownloadHandshakeTask or UploadTask thread, chosen from the mode code held in
 * port.
 */
package app.wifi2;

import app.rest.RestService;
import app.mode.ModeUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.io.IOUtils;

public final class ClientConnectTask implements Runnable {
   public final ClientSession session;
   public final InetAddress address;
   public final int port;

   @Override
   public final void run() {
      InetAddress address = this.address;
      address.getHostAddress();
      synchronized(WifiState.class) {
      }
      Socket socket = new Socket();

      try {
         ClientSession session = this.session;
         RestService rest = session.wifiBridge.getRestService(session.service);
         if (!rest.isAlive()) {
            rest.start();
         }

         // The port field does not pick the TCP port; the connection always goes to 12345.
         socket.connect(new InetSocketAddress(address, 12345));
         byte[] response = new byte[255];
         // This is one read of up to 255 bytes. The unused tail stays zero, which does not affect
         // the startsWith check.
         socket.getInputStream().read(response);
         if (new String(response).startsWith("CLOSE")) {
            session.busy = false;
            WifiApManager stateStore = session.stateStore;
            // Reads and blocks the SSID under the stateStore monitor, and blocks it only when it
            // is a peer SSID.
            synchronized(stateStore) {
               String ssid = stateStore.getCurrentSsid();
               if (ssid != null && stateStore.isPeerSsid(ssid)) {
                  stateStore.blockSsidBriefly(ssid);
               }
            }
            session.service.sendMessage(9);
            IOUtils.closeQuietly(socket);
            return;
         }

         session.service.requestRefresh("WifiClient: Verbunden zu: " + address.getHostAddress());
         // Modes 0 and 1 both start the download handshake and mode 2 starts the upload; any other
         // value starts no thread.
         switch(ModeUtil.fromPort(this.port)) {
            case 0:
               new Thread(new DownloadHandshakeTask(session, address, socket)).start();
               break;
            case 1:
               new Thread(new DownloadHandshakeTask(session, address, socket)).start();
               break;
            case 2:
               new Thread(new UploadTask(session, address, socket)).start();
         }
      } catch (IOException e) {
         // A refused connection blocks the current SSID briefly, unless the Wi-Fi status is 3.
         if (e.getCause() != null && e.getCause().getMessage().contains("ECONNREFUSED") && this.session.stateStore.getWifiStatus() != 3) {
            WifiApManager stateStore = this.session.stateStore;
            stateStore.blockSsidBriefly(stateStore.getCurrentSsid());
         }

         IOUtils.closeQuietly(socket);
         this.session.busy = false;
         this.session.service.sendMessage(9);
      }

   }

   public ClientConnectTask(ClientSession clientSession, InetAddress address, int port) {
      this.session = clientSession;
      this.address = address;
      this.port = port;
   }
}
