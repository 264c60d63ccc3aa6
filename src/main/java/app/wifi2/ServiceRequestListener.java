/*
 * Chains three Wi-Fi P2P calls. Once the request it listens to succeeds, it adds a DNS-SD service
 * request for type _videmic._tcp, and once that request is added it starts service discovery. A
 * failure at any step sets owner.channelDown and stops the chain there. A successful discovery
 * call changes nothing.
 */
package app.wifi2;

import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;

public final class ServiceRequestListener implements WifiP2pManager.ActionListener {
   public final AccessPointManager owner;

   @Override
   public final void onSuccess() {
      AccessPointManager manager = this.owner;
      // Discovery starts only from this request's success callback, so it always follows the
      // request.
      manager.p2pManager.addServiceRequest(manager.channel, WifiP2pDnsSdServiceRequest.newInstance("_videmic._tcp"),
            new WifiP2pManager.ActionListener() {
         @Override
         public final void onFailure(int reason) {
            ServiceRequestListener.this.owner.channelDown = true;
         }

         @Override
         public final void onSuccess() {
            AccessPointManager requestOwner = ServiceRequestListener.this.owner;
            requestOwner.p2pManager.discoverServices(requestOwner.channel, new WifiP2pManager.ActionListener() {
               @Override
               public final void onFailure(int reason) {
                  ServiceRequestListener.this.owner.channelDown = true;
               }

               @Override
               public final void onSuccess() {
               }
            });
         }
      });
   }

   @Override
   public final void onFailure(int reason) {
      this.owner.channelDown = true;
   }

   public ServiceRequestListener(AccessPointManager wifiApManager) {
      this.owner = wifiApManager;
   }
}
