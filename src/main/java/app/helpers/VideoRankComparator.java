package app.helpers;

import android.preference.PreferenceManager;

import app.collections.Intrinsics;
import app.db.Venue;
import app.db.VidemicDatabase;
import de.norlalor.VidemicService;
import app.videos.Video;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;

public final class VideoRankComparator implements Comparator {
    @Deprecated
    public static final long RECENT_MILLIS = TimeUnit.HOURS.toMillis(48L); // 48 hours
    public final ArrayList friendIds;
    public final String rankingMode;
    public final int playCountThreshold = 1000;

    /*
     * Ranking modes, chosen by the "ranking_pref" setting:
     *  combined:
     *      a) higher ranking first
     *      b) videos created in the last 48 hours
     *      c) videos with a tag of a featured channel or shared with friends
     *      d) among recent videos the newest first
     *      e) otherwise most played first while either play count is below the threshold
     *  newest_creation: newest videos first
     *  most_played: most played first while either play count is below the threshold
     */



    public final boolean isPreferred(final Video video) {
        return friendIds.contains(video.tags) ||
                Intrinsics.areEqual(video.getSharedWith(), "friends");
    }

    @Override
    public final int compare(final Object obj1, final Object obj2) {
        final Video lhs = (Video) obj1;
        final Video rhs = (Video) obj2;
        Intrinsics.checkNotNullParameter("lhs", lhs);
        Intrinsics.checkNotNullParameter("rhs", rhs);
        int result = 0;
        switch (rankingMode) {
            case "combined":
                if (lhs.ranking != rhs.ranking) {
                    return rhs.ranking - lhs.ranking;
                }
                // Equal rankings fall through to recency, then preference, then creation time or
                // play counts; each step decides only when the two videos differ on it.
                if (RecencyCheck.isRecent(lhs) && !RecencyCheck.isRecent(rhs)) {
                    return -1;
                }
                if (!RecencyCheck.isRecent(lhs) && RecencyCheck.isRecent(rhs)) {
                    return 1;
                }
                if (isPreferred(lhs) && !isPreferred(rhs)) {
                    return -1;
                }
                if (!isPreferred(lhs) && isPreferred(rhs)) {
                    return 1;
                }
                // Here both videos share the same recency and preference status, so recent pairs
                // order by creationTime, newest first.
                if (RecencyCheck.isRecent(lhs)) {
                    return RecencyCheck.isRecent(rhs) ? rhs.creationTime.compareTo(lhs.creationTime) : -1;
                }
                // Non-recent pairs order by views only if at least one count is under 1000;
                // otherwise they compare as equal, e.g. 1500 vs 9000 gives 0.
                if (RecencyCheck.isRecent(rhs)) {
                    return 1;
                } else if (lhs.views < playCountThreshold ||
                        rhs.views < playCountThreshold) {
                    return Intrinsics.compare(rhs.views, lhs.views);
                } else {
                    return 0;
                }
            case "newest_creation":
                return rhs.creationTime.compareTo(lhs.creationTime);
            case "most_played":
                // Same play-count rule as the combined fallback: 400 vs 9000 is ordered, 1200 vs
                // 9000 returns 0.
                if (lhs.views < playCountThreshold ||
                        rhs.views < playCountThreshold) {
                    result = 1;
                }
                if (result != 0) {
                    return Intrinsics.compare(rhs.views, lhs.views);
                } else {
                    return 0;
                }
            default:
                // An unknown ranking_pref value fails here on the first comparison, not when the
                // comparator is built.
                throw new InvalidParameterException();
        }
    }

    /**
     * The preference and channel list are read once, so later setting or channel changes need a
     * new comparator.
     */
    public VideoRankComparator(final VidemicService context) {
        Intrinsics.checkNotNullParameter("context", context);
        final String mode = PreferenceManager.getDefaultSharedPreferences(context).getString("ranking_pref", "combined");
        rankingMode = mode != null ? mode : "combined";
        final ArrayList channels = new VidemicDatabase(context).getChannels(null);
        final ArrayList featured = new ArrayList<>();
        for (Object channel : channels) {
            // Every entry from getChannels must be a Venue, or the cast throws ClassCastException.
            if (((Venue) channel).featured) {
                featured.add(channel);
            }
        }
        // The list holds each featured channel's tag.
        final ArrayList tags = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(featured, 10));
        for (Venue venue : (ArrayList<Venue>) featured) {
            tags.add(venue.tag);
        }
        this.friendIds = tags;
    }

    public static final class RecencyCheck {
        public static boolean isRecent(Video video) {
            Intrinsics.checkNotNullParameter("v", video);
            // A video counts as recent while its creation time is strictly later than the current time
            // minus 172,800,000 ms (48 hours).
            return video.creationTime.getTime() > System.currentTimeMillis() - VideoRankComparator.RECENT_MILLIS;
        }
    }
}
