package app.wifi2;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

public final class NullAdvertiseCallback extends AdvertiseCallback {

    @Override
    public void onStartSuccess(AdvertiseSettings result) {

    }

    @Override
    public void onStartFailure(int errorCode) {

    }
}
