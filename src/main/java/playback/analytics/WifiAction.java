/*
 * Names twenty numbered actions of a state machine by code, and as a listener-set event only casts
 * each listener to AnalyticsListener. _values passes the same count of twenty that nameOf covers.
 */
package playback.analytics;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.util.ListenerSet;

public final class WifiAction implements ListenerSet.Event {

    public WifiAction(int states, AnalyticsListener.EventTime eventTime, boolean success) {
    }

    @Override
    public void invoke(Object listener) {
        ((AnalyticsListener) listener).getClass();
    }

    /**
     * The argument 20 equals the highest code nameOf accepts.
     */
    public static int[] _values() {
        return s.g_2.c(20);
    }

    /**
     * Codes run from 1, INITIALIZE, to 20, RELEASE_POWER_LOCK, in listed order, e.g. 9 gives
     * DISCONNECT and 13 SIGNAL_SCAN_STOPPED_HACK; 0 or anything above 20 throws a
     * NullPointerException.
     */
    public static String nameOf(int state) {
        switch (state) {
            case 1:
                return "INITIALIZE";
            case 2:
                return "START_SCAN";
            case 3:
                return "START_INDEX_AP";
            case 4:
                return "START_INDEX_AP_MANUAL";
            case 5:
                return "START_DOWNLOAD_AP";
            case 6:
                return "START_ADVERTISE_AP";
            case 7:
                return "STOP_AP";
            case 8:
                return "FOUND_AP";
            case 9:
                return "DISCONNECT";
            case 10:
                return "CHECK_AP_ALIVE_LIMIT";
            case 11:
                return "AUTO_DOWNLOAD_RECOMMENDATIONS";
            case 12:
                return "STOP_SCAN";
            case 13:
                return "SIGNAL_SCAN_STOPPED_HACK";
            case 14:
                return "SIGNAL_UPDATE_AP_META_DATA";
            case 15:
                return "RETRY_AP";
            case 16:
                return "START_LOCATION_SCAN";
            case 17:
                return "STOP_LOCATION_SCAN";
            case 18:
                return "RESTART_LOCATION_ADVERTISING";
            case 19:
                return "RESTART_RADIOS";
            case 20:
                return "RELEASE_POWER_LOCK";
            default:
                throw null;
        }
    }
}
