package app.wifi2;

import android.net.wifi.p2p.WifiP2pManager;

public final class LocalServiceListener implements WifiP2pManager.ActionListener {
    @Override
    public void onSuccess() {

    }

    @Override
    public void onFailure(int error) {
    }
}
