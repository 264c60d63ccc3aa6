/*
 * A listener-set event whose invoke only casts each listener to AnalyticsListener and checks it
 * for null, calling no callback on it.
 */
package playback.analytics;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.util.ListenerSet;

public final class PeriodEventInvoker implements ListenerSet.Event {

    public PeriodEventInvoker(AnalyticsListener.EventTime eventTime, Object permission) {
    }

    @Override
    public final void invoke(Object listener) {
        ((AnalyticsListener) listener).getClass();
    }
}
