/*
 * Starts one client connection to a peer address on a new thread, unless a client session is
 * already busy. The role code from WifiState.currentInfo is passed on as the mode that
 * ClientConnectTask uses to choose download or upload.
 */
package app.wifi2;

import android.util.Log;

import java.net.InetAddress;

public final class ClientStarter implements Runnable {
   public final InetAddress address;
   public final WifiApManager stateStore;

   @Override
   public final void run() {
      ClientSession client;
      try {
         client = this.stateStore.connectionWatcher;
         // This is read before the busy check, so a missing currentInfo throws here and ends up in
         // the log below.
         int role = WifiState.getRoleCode();
         if (client.busy) {
            Log.e("WifiClient", "client already active");
         } else if (!this.address.isLinkLocalAddress()) {
            client.busy = true;
            ClientConnectTask task = new ClientConnectTask(client, this.address, role);
            new Thread(task).start();
         }
      } catch (Throwable e) {
         StringBuilder builder = new StringBuilder();
         builder.append("Wifi connection not successful: ");
         builder.append(e);
         String message = builder.toString();
         Log.e("WifiManagerWrapper", message);
      }

   }

   public ClientStarter(WifiApManager stateStore, InetAddress address) {
      this.stateStore = stateStore;
      this.address = address;
   }
}
