/*
 * Tracks playback sessions, one per window or per ad, in a map keyed by generated id. Each entry
 * keeps a window index, a window sequence number once known, and for ads the ad period.
 * updateSession is the per-event entry point: it handles empty timelines, resolves the event to an
 * entry through getOrCreateSession, makes it current and calls notifySessionChanged, which starts
 * entries and reports the current one active once. sessionListener must be set first.
 */
package playback.analytics;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.analytics.DefaultPlaybackSessionManager;
import com.google.android.exoplayer2.analytics.PlaybackSessionManager;
import com.google.android.exoplayer2.source.MediaSource.MediaPeriodId;
import com.google.android.exoplayer2.util.Util;
import com.google.common.base.Supplier;

import java.util.HashMap;
import java.util.Random;

import org.checkerframework.checker.nullness.qual.RequiresNonNull;

@Deprecated
public final class SessionTracker {
    /**
     * Supplies the id of each new entry; the map key and the entry's sessionId are the same
     * string.
     */
    public static final Supplier<String> idGenerator = DefaultPlaybackSessionManager.DEFAULT_SESSION_ID_GENERATOR;
    public static final Random random = new Random();
    public final HashMap<String, SessionEntry> sessions;
    /**
     * Sequence number of the last session given up on an empty timeline, -1 until then; entries
     * without a number may only adopt numbers above it.
     */
    public long lastCommittedPosition;
    /**
     * Null before the first event and after an empty timeline.
     */
    public String currentSessionId;
    public PlaybackSessionManager.Listener sessionListener;
    public Timeline timeline;
    /**
     * Scratch objects shared by all entries and by notifySessionChanged; their contents are only
     * valid right after they are filled.
     */
    public final Timeline.Window windowPeriod = new Timeline.Window();
    public final Timeline.Period windowPeriodTmp = new Timeline.Period();

    public SessionTracker() {
        sessions = new HashMap<>();
        timeline = Timeline.EMPTY;
        lastCommittedPosition = -1L;
    }

    /**
     * Precondition: session is non-null. An entry still at -1 leaves the previous floor in place.
     */
    public final void adoptSessionTime(SessionEntry session) {
        if (session.lastEventTimeMs != -1L) {
            lastCommittedPosition = session.lastEventTimeMs;
        }
        currentSessionId = null;
    }

    /**
     * Returns the entry matching a window index and optional period, creating and storing one with
     * a new id when none matches. Adoption happens before matching, so an entry that just took the
     * period's number can match by it in the same pass.
     */
    public final SessionEntry getOrCreateSession(int seq, MediaPeriodId periodId) {
        SessionEntry best = null;
        long bestScore = Long.MAX_VALUE;

        for (SessionEntry s : sessions.values()) {
            // An entry without a sequence number takes the one of a matching, not yet passed period
            if (s.lastEventTimeMs == -1L && seq == s.sequenceIndex && periodId != null) {
                SessionEntry current = sessions.get(currentSessionId);
                // Example: no current entry and lastCommittedPosition 3 give floor 4; an entry for
                // window 2 at -1 seeing sequence 5 takes 5 and then matches as content.
                long floor = (current == null || current.lastEventTimeMs == -1L)
                        ? lastCommittedPosition + 1L
                        : current.lastEventTimeMs;
                long id = periodId.windowSequenceNumber;
                if (id >= floor) {
                    s.lastEventTimeMs = id;
                }
            }

            boolean matches;
            MediaPeriodId p = s.periodId;
            // Without a period only the window index counts; a content entry matches a non-ad
            // period by sequence number, an ad entry needs the same sequence number, ad group and
            // ad index.
            if (periodId == null) {
                matches = seq == s.sequenceIndex;
            } else {
                long id = periodId.windowSequenceNumber;
                if (p == null) {
                    matches = !periodId.isAd() && id == s.lastEventTimeMs;
                } else {
                    matches = id == p.windowSequenceNumber
                            && periodId.adGroupIndex == p.adGroupIndex
                            && periodId.adIndexInAdGroup == p.adIndexInAdGroup;
                }
            }
            if (!matches) {
                continue;
            }

            // The lowest sequence number wins; on a tie, ad entries replace one another
            long rank = s.lastEventTimeMs;
            // An entry still at -1 always takes the lead, since no known number ranks below it.
            if (rank == -1L || rank < bestScore) {
                best = s;
                bestScore = rank;
            } else if (rank == bestScore) {
                int v = Util.SDK_INT;
                if (best.periodId != null && p != null) {
                    best = s;
                }
            }
        }

        // Storing the new entry means a later call with the same arguments finds it instead of
        // creating another.
        if (best == null) {
            String id = (String) idGenerator.get();
            best = new SessionEntry(id, seq, periodId);
            sessions.put(id, best);
        }
        return best;
    }

    /**
     * On an empty timeline the current entry's sequence number becomes the floor and no entry
     * stays current; sessionListener must be non-null.
     */
    @RequiresNonNull("listener")
    public final void updateSession(AnalyticsListener.EventTime eventTime) {
        if (eventTime.timeline.isEmpty()) {
            if (currentSessionId != null) {
                adoptSessionTime(sessions.get(currentSessionId));
            }
            return;
        }

        SessionEntry old = sessions.get(currentSessionId);
        SessionEntry current = getOrCreateSession(eventTime.windowIndex, eventTime.mediaPeriodId);
        // Switched before notifySessionChanged runs, so its floor checks and activation apply to
        // the new entry.
        currentSessionId = current.sessionId;
        notifySessionChanged(eventTime);

        if (eventTime.mediaPeriodId != null && eventTime.mediaPeriodId.isAd()) {
            long lastTime = eventTime.mediaPeriodId.windowSequenceNumber;
            // Staying in the same ad as the previous entry needs no further work.
            if (old != null && old.lastEventTimeMs == lastTime) {
                MediaPeriodId oldId = old.periodId;
                if (oldId != null && oldId.adGroupIndex == eventTime.mediaPeriodId.adGroupIndex && oldId.adIndexInAdGroup == eventTime.mediaPeriodId.adIndexInAdGroup) {
                    return;
                }
            }

            // Otherwise ensures a content entry exists for the period holding the ad, under the
            // same window sequence number.
            getOrCreateSession(eventTime.windowIndex,
                    new MediaPeriodId(eventTime.mediaPeriodId.periodUid, lastTime));
            sessionListener.getClass();
        }
    }

    /**
     * Throws NullPointerException when no listener is set, even for an empty timeline.
     */
    public final synchronized void notifySessionChanged(AnalyticsListener.EventTime eventTime) {
        sessionListener.getClass();
        if (eventTime.timeline.isEmpty()) {
            return;
        }

        if (eventTime.mediaPeriodId != null) {
            long lastTime = eventTime.mediaPeriodId.windowSequenceNumber;
            SessionEntry cur = sessions.get(currentSessionId);
            long floor = (cur == null || cur.lastEventTimeMs == -1L)
                    ? lastCommittedPosition + 1L
                    : cur.lastEventTimeMs;
            // Events for a window sequence below the floor are ignored, e.g. floor 4 drops
            // sequence 3.
            if (lastTime < floor) {
                return;
            }
            cur = sessions.get(currentSessionId);
            // Also ignored while the current entry has no number yet and the event is for another
            // window.
            if (cur != null
                    && cur.lastEventTimeMs == -1L
                    && cur.sequenceIndex != eventTime.windowIndex) {
                return;
            }
        }

        SessionEntry current = getOrCreateSession(eventTime.windowIndex, eventTime.mediaPeriodId);
        if (currentSessionId == null) {
            currentSessionId = current.sessionId;
        }

        if (eventTime.mediaPeriodId != null && eventTime.mediaPeriodId.isAd()) {
            Object periodUid = eventTime.mediaPeriodId.periodUid;
            long lastTime = eventTime.mediaPeriodId.windowSequenceNumber;
            int adIndex = eventTime.mediaPeriodId.adGroupIndex;
            // The three-argument id is a content period whose next ad group is the event's ad
            // group, so it stands for the content leading into this ad group.
            MediaPeriodId id = new MediaPeriodId(periodUid, lastTime, adIndex);
            SessionEntry entry = getOrCreateSession(eventTime.windowIndex, id);

            // The started flag limits this block to one run per entry; the period is read into the
            // shared scratch Period first.
            if (!entry.started) {
                entry.started = true;
                eventTime.timeline.getPeriodByUid(eventTime.mediaPeriodId.periodUid, windowPeriodTmp);
                long duration = windowPeriodTmp.getAdGroupTimeUs(eventTime.mediaPeriodId.adGroupIndex);
                long forward = C.usToMs(duration)
                        + C.usToMs(windowPeriodTmp.positionInWindowUs);
                long delta = Math.max(0L, forward);
                sessionListener.getClass();
            }
        }

        if (!current.started) {
            current.started = true;
            sessionListener.getClass();
        }
        // The finished flag fires onSessionActive at most once per entry, and only while that
        // entry is current. The listener is told through onSessionActive.
        if (current.sessionId.equals(currentSessionId) && !current.finished) {
            current.finished = true;
            sessionListener.onSessionActive(eventTime, current.sessionId);
        }
    }

    /**
     * One session: window index, window sequence number or -1, and for ads the ad period id;
     * started and finished guard one-time steps in notifySessionChanged.
     */
    public final class SessionEntry {
        public final String sessionId;
        /**
         * Null for content entries, which is how matching and isNewerThan tell them from ad
         * entries.
         */
        public MediaPeriodId periodId;
        public boolean started;
        public boolean finished;
        public int sequenceIndex;
        /**
         * Holds the window sequence number of the entry's period; -1 until known.
         */
        public long lastEventTimeMs;

        public SessionEntry(String sessionId, int sequenceIndex,
                            MediaPeriodId periodId) {
            this.sessionId = sessionId;
            this.sequenceIndex = sequenceIndex;
            this.lastEventTimeMs = periodId == null ? -1L : periodId.windowSequenceNumber;
            if (periodId != null && periodId.isAd()) {
                this.periodId = periodId;
            }
        }

        /**
         * True when the event lies after this entry. Without a period the window index decides; an
         * unknown number never counts, a later sequence always does. For an ad entry a later
         * period, a later ad, or content whose next ad group is past it or -1 counts. Example:
         * entry at ad group 1 index 0, event at group 1 index 2 gives true.
         */
        public final boolean isNewerThan(AnalyticsListener.EventTime eventTime) {
            if (eventTime.mediaPeriodId == null) {
                return sequenceIndex != eventTime.windowIndex;
            }

            if (lastEventTimeMs == -1L) {
                return false;
            }
            if (eventTime.mediaPeriodId.windowSequenceNumber > lastEventTimeMs) {
                return true;
            }
            if (periodId == null) {
                return false;
            }

            Timeline timeline = eventTime.timeline;
            // Both are positions in the event's timeline; a uid missing from it gives -1.
            int adIndex = timeline.getIndexOfPeriod(eventTime.mediaPeriodId.periodUid);
            int adIndexInPeriod = timeline.getIndexOfPeriod(periodId.periodUid);
            if (eventTime.mediaPeriodId.windowSequenceNumber < periodId.windowSequenceNumber || adIndex < adIndexInPeriod) {
                return false;
            }

            if (adIndex > adIndexInPeriod) {
                return true;
            }

            if (eventTime.mediaPeriodId.isAd()) {
                return eventTime.mediaPeriodId.adGroupIndex > periodId.adGroupIndex
                        || (eventTime.mediaPeriodId.adGroupIndex == periodId.adGroupIndex && eventTime.mediaPeriodId.adIndexInAdGroup > periodId.adIndexInAdGroup);
            } else {
                return eventTime.mediaPeriodId.nextAdGroupIndex == -1 || eventTime.mediaPeriodId.nextAdGroupIndex > periodId.adGroupIndex;
            }
        }

        /**
         * Remaps sequenceIndex to newTimeline and returns whether the entry survives. Example:
         * window 1 held periods 2 and 3, period 2 is gone and period 3 sits in new window 0, so
         * the index becomes 0. No surviving period, or an index beyond both timelines, gives -1
         * and false; an ad entry also needs its period in newTimeline.
         */
        public final boolean updateWindowIndex(Timeline oldTimeline, Timeline newTimeline) {
            int seq = sequenceIndex;
            if (seq < oldTimeline.getWindowCount()) {
                oldTimeline.getWindow(seq, windowPeriod);
                Timeline.Window window = windowPeriod;
                // Follow the first period of the window that still exists in the new timeline
                int mapped = -1;
                for (int i = window.firstPeriodIndex; i <= window.lastPeriodIndex; i++) {
                    Object periodUid = oldTimeline.getUidOfPeriod(i);
                    int idx = newTimeline.getIndexOfPeriod(periodUid);
                    if (idx != -1) {
                        mapped = newTimeline.getPeriod(idx, windowPeriodTmp, false).windowIndex;
                        break;
                    }
                }
                seq = mapped;
            } else if (seq >= newTimeline.getWindowCount()) {
                seq = -1;
            }
            sequenceIndex = seq;
            if (seq == -1) {
                return false;
            }
            if (periodId == null) {
                return true;
            }
            int index = newTimeline.getIndexOfPeriod(periodId.periodUid);
            return index != -1;
        }
    }
}
