/*
 * Receives named events with their parameter bundles, and clear requests for an origin.
 */
package fenleto;

import android.os.Bundle;

public interface EventHandler {
    void onEvent(String name, Bundle bundle);
    void onClear(String origin);
}
