package playback.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.analytics.PlaybackSessionManager;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ts.AdtsExtractor;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaSource.MediaPeriodId;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.material.sidesheet.SideSheetBehavior;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsPiecesTest {
    @Test
    public void factoriesMakeOneFreshExtractorPerCall() {
        TrackEventInvoker factory = new TrackEventInvoker(null, null, null);
        Extractor[] first = factory.createExtractors();
        assertEquals(1, first.length);
        assertTrue(first[0] instanceof AdtsExtractor);
        assertNotSame(first[0], factory.createExtractors()[0]);
    }

    @Test
    public void namesAndBuilder() {
        assertEquals("ARG_DOUBLE", PatternPartNames.nameOf(14));
        assertEquals("Captcha", VkServiceActivityType.nameOf(VkServiceActivityType.fromName("Captcha")));
        assertEquals("part1", PatternPartNames.newBuilder("part").append(1).toString());
    }

    @Test
    public void wifiActionCodesAreNamedOneToTwenty() {
        int[] codes = WifiAction._values();
        assertEquals(20, codes.length);
        assertEquals("INITIALIZE", WifiAction.nameOf(codes[0]));
        assertEquals("START_SCAN", WifiAction.nameOf(codes[1]));
        assertEquals("RELEASE_POWER_LOCK", WifiAction.nameOf(codes[19]));
        assertThrows(NullPointerException.class, () -> WifiAction.nameOf(21));
    }

    @Test
    public void sideSheetStateSetterSetsStableStatesOnly() {
        SideSheetBehavior<View> behavior = new SideSheetBehavior<>();
        View view = new View(org.robolectric.RuntimeEnvironment.getApplication());
        assertTrue(new SideSheetStateSetter(SideSheetBehavior.STATE_HIDDEN, behavior).perform(view, null));
        assertEquals(SideSheetBehavior.STATE_HIDDEN, behavior.getState());
        assertThrows(IllegalArgumentException.class,
                () -> new SideSheetStateSetter(SideSheetBehavior.STATE_SETTLING, behavior).perform(view, null));
    }

    @Test
    public void sessionPerWindowSequenceReportedActiveOnce() {
        List<String> active = new ArrayList<>();
        SessionTracker tracker = new SessionTracker();
        tracker.sessionListener = new PlaybackSessionManager.Listener() {
            public void onSessionCreated(EventTime t, String id) { }
            public void onSessionActive(EventTime t, String id) { active.add(id); }
            public void onAdPlaybackStarted(EventTime t, String content, String ad) { }
            public void onSessionFinished(EventTime t, String id, boolean auto) { }
        };
        Timeline timeline = new SinglePeriodTimeline(1_000_000, true, false, false, null,
                MediaItem.fromUri("file:///clip.mp4"));
        Object uid = timeline.getUidOfPeriod(0);
        tracker.updateSession(eventTime(timeline, new MediaPeriodId(uid, 7)));
        String first = tracker.currentSessionId;
        tracker.updateSession(eventTime(timeline, new MediaPeriodId(uid, 7)));
        assertEquals(first, tracker.currentSessionId);
        tracker.updateSession(eventTime(timeline, new MediaPeriodId(uid, 8)));
        assertNotEquals(first, tracker.currentSessionId);
        assertEquals(Arrays.asList(first, tracker.currentSessionId), active);

        tracker.updateSession(eventTime(Timeline.EMPTY, null));
        assertNull(tracker.currentSessionId);
        assertEquals(8, tracker.lastCommittedPosition);
    }

    @Test
    public void invokersHandTheirDataToTheListener() {
        List<Object> got = new ArrayList<>();
        AnalyticsListener listener = new AnalyticsListener() {
            public void onVideoDisabled(EventTime t, DecoderCounters counters) { got.add(counters); }
            public void onDownstreamFormatChanged(EventTime t, MediaLoadData data) { got.add(t); got.add(data); }
            public void onLoadError(EventTime t, LoadEventInfo info, MediaLoadData data, IOException e, boolean c) {
                got.add(data);
            }
        };
        DecoderCounters counters = new DecoderCounters();
        MediaLoadData data = new MediaLoadData(1);
        EventTime time = eventTime(Timeline.EMPTY, null);
        new CodecEventInvoker(time, counters).invoke(listener);
        new EventInvoker(time, data).invoke(listener);
        new LoadErrorEventInvoker(time, null, data, new IOException(), false).invoke(listener);
        assertEquals(Arrays.asList(counters, time, data, data), got);
    }

    private static EventTime eventTime(Timeline timeline, MediaPeriodId periodId) {
        return new EventTime(0, timeline, 0, periodId, 0, timeline, 0, periodId, 0, 0);
    }
}
