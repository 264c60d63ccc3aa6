/*
 * Handles the result of a Wi-Fi P2P request by marking the owning AccessPointManager's access
 * point as disabled, with apMode set to 6, whether the request succeeded or failed.
 */
package app.wifi2;

import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

public final class ApDisableListener implements WifiP2pManager.ActionListener {
   public final AccessPointManager owner;

   @Override
   public final void onSuccess() {
      // Both callbacks also switch Wi-Fi off when Build.MANUFACTURER matches this string, ignoring
      // case.
      if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
         this.owner.wifiManager.setWifiEnabled(false);
      }

      AccessPointManager manager = this.owner;
      manager.apState = AccessPointManager.WifiApState.WIFI_AP_STATE_DISABLED;
      manager.apMode = 6;
   }

   @Override
   public final void onFailure(int reason) {
      if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
         this.owner.wifiManager.setWifiEnabled(false);
      }

      AccessPointManager manager = this.owner;
      manager.apState = AccessPointManager.WifiApState.WIFI_AP_STATE_DISABLED;
      manager.apMode = 6;
   }

   public ApDisableListener(AccessPointManager wifiApManager) {
      this.owner = wifiApManager;
   }
}
