package app.wifi2;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

public final class SilentAdvertiseCallback extends AdvertiseCallback {

    @Override
    public void onStartSuccess(AdvertiseSettings settingsInEffect) {

    }

    @Override
    public void onStartFailure(int errorCode) {
    }
}
