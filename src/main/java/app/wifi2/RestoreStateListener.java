/*
 * On success it copies retryLimit into apMode, so a mode that StateCodeListener stored after its
 * own failure becomes the current one. On failure it sends message 15 to the service.
 */
package app.wifi2;

import android.net.wifi.p2p.WifiP2pManager;

public final class RestoreStateListener implements WifiP2pManager.ActionListener {
   public final AccessPointManager owner;

   @Override
   public final void onSuccess() {
      AccessPointManager manager = this.owner;
      manager.apMode = manager.retryLimit;
   }

   @Override
   public final void onFailure(int reason) {
      this.owner.service.sendMessage(15);
   }

   public RestoreStateListener(AccessPointManager wifiApManager) {
      this.owner = wifiApManager;
   }
}
