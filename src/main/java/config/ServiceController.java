package config;

import de.norlalor.VidemicService;

/**
 * What the sharing service tells the app about its state.
 */
public interface ServiceController {

    void onWifiEnabled();

    void onWifiDisabled();

    void onWifiConnected(VidemicService service);

    void refresh();

    void onIdle(VidemicService service);

    void onReset(VidemicService service);

    void onPeerSelected(VidemicService service, String peer);

    void onStartMode(VidemicService service, int mode);

    void onStateChanged(VidemicService service, int mode);
}
