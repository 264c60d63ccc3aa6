/*
 * Once the request it listens to succeeds, starts Wi-Fi P2P service discovery on the owner's
 * channel. A failure of that request or of the discovery sets owner.channelDown. A successful
 * discovery call changes nothing.
 */
package app.wifi2;

import android.net.wifi.p2p.WifiP2pManager;

public final class ServiceDiscoveryListener implements WifiP2pManager.ActionListener {
   public final AccessPointManager owner;

   @Override
   public final void onSuccess() {
      AccessPointManager manager = this.owner;
      manager.p2pManager.discoverServices(manager.channel, new WifiP2pManager.ActionListener() {
         @Override
         public final void onFailure(int reason) {
            ServiceDiscoveryListener.this.owner.channelDown = true;
         }

         @Override
         public final void onSuccess() {
         }
      });
   }

   @Override
   public final void onFailure(int reason) {
      this.owner.channelDown = true;
   }

   public ServiceDiscoveryListener(AccessPointManager wifiApManager) {
      this.owner = wifiApManager;
   }
}
