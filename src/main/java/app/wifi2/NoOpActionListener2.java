/*
 * Wi-Fi P2P callback that ignores both the success and the failure of a request.
 */
package app.wifi2;

import android.net.wifi.p2p.WifiP2pManager;

public final class NoOpActionListener2 implements WifiP2pManager.ActionListener {
   @Override
   public final void onSuccess() {
   }

   @Override
   public final void onFailure(int reason) {
   }
}
