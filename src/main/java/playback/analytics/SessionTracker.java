package playback.analytics;

import j4.h3_2;

import java.util.HashMap;
import java.util.Random;

import org.checkerframework.checker.nullness.qual.RequiresNonNull;

/**
 * Keeps one SessionEntry per session id and tracks which one is current. lastCommittedPosition
 * sets the floor below which incoming periods are ignored.
 */
@Deprecated
public final class SessionTracker {
    public static final ConnectionState idGenerator = new ConnectionState();
    public static final Random random = new Random();
    public final HashMap<String, SessionEntry> sessions;
    public long lastCommittedPosition;
    public String currentSessionId;
    public SessionListener sessionListener;
    public h3_2 timeline;
    /**
     * These are shared scratch objects. Every timeline lookup overwrites them, so their contents
     * hold only until the next lookup.
     */
    public final h3_2.c_2 windowPeriod = new h3_2.c_2();
    public final h3_2.b_2 windowPeriodTmp = new h3_2.b_2();

    public SessionTracker() {
        sessions = new HashMap<>();
        timeline = h3_2.a;
        // -1 means nothing is committed yet, which makes the floor 0 (-1 + 1).
        lastCommittedPosition = -1L;
    }

    /**
     * Sets the floor to the session's sequence number when it has one, and leaves no current
     * session. The session must be non-null.
     */
    public final void adoptSessionTime(SessionEntry session) {
        if (session.lastEventTimeMs != -1L) {
            lastCommittedPosition = session.lastEventTimeMs;
        }
        currentSessionId = null;
    }

    public final SessionEntry getOrCreateSession(int seq, h5.t_2.b_2 periodId) {
        SessionEntry best = null;
        long bestScore = Long.MAX_VALUE;

        for (SessionEntry s : sessions.values()) {
            // An entry without a sequence number takes the one of a matching, not yet passed period
            if (s.lastEventTimeMs == -1L && seq == s.sequenceIndex && periodId != null) {
                SessionEntry current = sessions.get(currentSessionId);
                // Without a numbered current entry, the floor is one past the last committed
                // value; for example, committed 4 gives 5.
                long floor = (current == null || current.lastEventTimeMs == -1L)
                        ? lastCommittedPosition + 1L
                        : current.lastEventTimeMs;
                long id = periodId.d;
                // An id below the floor belongs to an already passed period, so the entry stays
                // unnumbered.
                if (id >= floor) {
                    s.lastEventTimeMs = id;
                }
            }

            boolean matches;
            h5.s_2 p = s.periodId;
            if (periodId == null) {
                matches = seq == s.sequenceIndex;
            } else {
                long id = periodId.d;
                if (p == null) {
                    // An entry stored without periodId matches only when the incoming a() is false
                    // and d is the same.
                    matches = !periodId.a() && id == s.lastEventTimeMs;
                } else {
                    matches = id == p.d
                            && periodId.b == p.b
                            && periodId.c == p.c;
                }
            }
            if (!matches) {
                continue;
            }

            // The lowest sequence number wins; on a tie, ad entries replace one another
            long rank = s.lastEventTimeMs;
            // A -1 always takes over and pins bestScore at -1. After that, later unnumbered
            // matches still take over but numbered ones no longer do.
            if (rank == -1L || rank < bestScore) {
                best = s;
                bestScore = rank;
            } else if (rank == bestScore) {
                int v = c6.s0_2.a;
                // Replaces only when both entries carry a periodId.
                if (best.periodId != null && p != null) {
                    best = s;
                }
            }
        }

        // With no match, a new entry under a freshly generated id is added, so the result is never
        // null.
        if (best == null) {
            String id = (String) idGenerator.get();
            best = new SessionEntry(id, seq, periodId);
            sessions.put(id, best);
        }
        return best;
    }

    /**
     * Needs a listener, because notifySessionChanged dereferences it on every non-empty timeline.
     * An empty timeline commits the current position and creates no entry.
     */
    @RequiresNonNull("listener")
    public final void updateSession(AnalyticsListener.EventTime eventTime) {
        if (eventTime.timeline.p()) {
            if (currentSessionId != null) {
                // The current id must still be in the map; a missing entry throws inside
                // adoptSessionTime.
                adoptSessionTime(sessions.get(currentSessionId));
            }
            return;
        }

        SessionEntry old = sessions.get(currentSessionId);
        SessionEntry current = getOrCreateSession(eventTime.windowIndex, eventTime.mediaPeriodId);
        // The current session is switched before notifying, so notifySessionChanged sees the new
        // one.
        currentSessionId = current.sessionId;
        notifySessionChanged(eventTime);

        if (eventTime.mediaPeriodId != null && eventTime.mediaPeriodId.a()) {
            long lastTime = eventTime.mediaPeriodId.d;
            // The same b and c at the same d as the previous entry means there is nothing new to
            // register.
            if (old != null && old.lastEventTimeMs == lastTime) {
                h5.s_2 oldId = old.periodId;
                if (oldId != null && oldId.b == eventTime.mediaPeriodId.b && oldId.c == eventTime.mediaPeriodId.c) {
                    return;
                }
            }

            // Makes sure an entry exists for the period that carries this ad.
            getOrCreateSession(eventTime.windowIndex,
                    new h5.t_2.b_2(lastTime, eventTime.mediaPeriodId.a));
            // getClass serves only as a null check on the listener.
            sessionListener.getClass();
        }
    }

    /**
     * Registers entries for an event and reports the current session as active once. Events behind
     * the floor or from another window are dropped.
     */
    public final synchronized void notifySessionChanged(AnalyticsListener.EventTime eventTime) {
        sessionListener.getClass();
        if (eventTime.timeline.p()) {
            return;
        }

        if (eventTime.mediaPeriodId != null) {
            long lastTime = eventTime.mediaPeriodId.d;
            SessionEntry cur = sessions.get(currentSessionId);
            long floor = (cur == null || cur.lastEventTimeMs == -1L)
                    ? lastCommittedPosition + 1L
                    : cur.lastEventTimeMs;
            if (lastTime < floor) {
                return;
            }
            cur = sessions.get(currentSessionId);
            // If the current entry is still unnumbered and in another window, the event is
            // dropped.
            if (cur != null
                    && cur.lastEventTimeMs == -1L
                    && cur.sequenceIndex != eventTime.windowIndex) {
                return;
            }
        }

        SessionEntry current = getOrCreateSession(eventTime.windowIndex, eventTime.mediaPeriodId);
        // Only the first entry becomes current here; an existing current id is kept.
        if (currentSessionId == null) {
            currentSessionId = current.sessionId;
        }

        if (eventTime.mediaPeriodId != null && eventTime.mediaPeriodId.a()) {
            Object periodUid = eventTime.mediaPeriodId.a;
            long lastTime = eventTime.mediaPeriodId.d;
            int adIndex = eventTime.mediaPeriodId.b;
            h5.t_2.b_2 id = new h5.t_2.b_2(adIndex, lastTime, periodUid);
            SessionEntry entry = getOrCreateSession(eventTime.windowIndex, id);

            // The started flag makes the setup below run once per entry.
            if (!entry.started) {
                entry.started = true;
                eventTime.timeline.g(eventTime.mediaPeriodId.a, windowPeriodTmp);
                long duration = windowPeriodTmp.d(eventTime.mediaPeriodId.b);
                long forward = c6.s0_2.U(duration)
                        + c6.s0_2.U(windowPeriodTmp.p);
                long delta = Math.max(0L, forward);
                sessionListener.getClass();
            }
        }

        if (!current.started) {
            current.started = true;
            sessionListener.getClass();
        }
        // The finished flag fires onSessionActive at most once per entry, and only while that
        // entry is current. The listener must be a PlaybackMetricsListener.
        if (current.sessionId.equals(currentSessionId) && !current.finished) {
            current.finished = true;
            ((PlaybackMetricsListener) sessionListener).onSessionActive(eventTime, current.sessionId);
        }
    }

    /**
     * lastEventTimeMs of -1 means no sequence number yet. periodId is kept only when its a() is
     * true.
     */
    public final class SessionEntry {
        public final String sessionId;
        public h5.t_2.b_2 periodId;
        public boolean started;
        public boolean finished;
        public int sequenceIndex;
        public long lastEventTimeMs;

        public SessionEntry(String sessionId, int sequenceIndex,
                            h5.t_2.b_2 periodId) {
            this.sessionId = sessionId;
            this.sequenceIndex = sequenceIndex;
            this.lastEventTimeMs = periodId == null ? -1L : periodId.d;
            if (periodId != null && periodId.a()) {
                this.periodId = periodId;
            }
        }

        /**
         * Tells whether the event comes after this entry. An unnumbered entry never counts as
         * older than an event with a period.
         */
        public final boolean isNewerThan(AnalyticsListener.EventTime eventTime) {
            if (eventTime.mediaPeriodId == null) {
                return sequenceIndex != eventTime.windowIndex;
            }

            if (lastEventTimeMs == -1L) {
                return false;
            }
            if (eventTime.mediaPeriodId.d > lastEventTimeMs) {
                return true;
            }
            if (periodId == null) {
                return false;
            }

            h3_2 timeline = eventTime.timeline;
            int adIndex = timeline.b(eventTime.mediaPeriodId.a);
            int adIndexInPeriod = timeline.b(periodId.a);
            // A lower d, or an earlier period in the timeline, means the event is not later.
            if (eventTime.mediaPeriodId.d < periodId.d || adIndex < adIndexInPeriod) {
                return false;
            }

            if (adIndex > adIndexInPeriod) {
                return true;
            }

            // Within the same period, b is compared first, then c. An e of -1 counts as later.
            if (eventTime.mediaPeriodId.a()) {
                return eventTime.mediaPeriodId.b > periodId.b
                        || (eventTime.mediaPeriodId.b == periodId.b && eventTime.mediaPeriodId.c > periodId.c);
            } else {
                return eventTime.mediaPeriodId.e == -1 || eventTime.mediaPeriodId.e > periodId.b;
            }
        }

        /**
         * Remaps sequenceIndex into the new timeline. Returns false when the window or the stored
         * period is gone.
         */
        public final boolean updateWindowIndex(h3_2 oldTimeline, h3_2 newTimeline) {
            int seq = sequenceIndex;
            if (seq < oldTimeline.o()) {
                oldTimeline.m(seq, windowPeriod);
                h3_2.c_2 window = windowPeriod;
                // Follow the first period of the window that still exists in the new timeline
                int mapped = -1;
                for (int i = window.z; i <= window.A; i++) {
                    Object periodUid = oldTimeline.l(i);
                    int idx = newTimeline.b(periodUid);
                    if (idx != -1) {
                        mapped = newTimeline.f(idx, windowPeriodTmp, false).c;
                        break;
                    }
                }
                seq = mapped;
            } else if (seq >= newTimeline.o()) {
                seq = -1;
            }
            sequenceIndex = seq;
            if (seq == -1) {
                return false;
            }
            if (periodId == null) {
                return true;
            }
            int index = newTimeline.b(periodId.a);
            return index != -1;
        }
    }
}
