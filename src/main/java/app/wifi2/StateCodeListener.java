/*
 * On success it applies mode to the owner's apMode. On failure it stores mode in retryLimit and
 * sends message 15, so that a later RestoreStateListener success can apply it.
 */
package app.wifi2;

import android.net.wifi.p2p.WifiP2pManager;

public final class StateCodeListener implements WifiP2pManager.ActionListener {
   public final int mode;
   public final AccessPointManager owner;

   @Override
   public final void onSuccess() {
      this.owner.apMode = this.mode;
   }

   @Override
   public final void onFailure(int reason) {
      AccessPointManager manager = this.owner;
      manager.retryLimit = this.mode;
      manager.service.sendMessage(15);
   }

   public StateCodeListener(AccessPointManager wifiApManager, int mode) {
      this.owner = wifiApManager;
      this.mode = mode;
   }
}
