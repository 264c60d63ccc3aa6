package app.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.db.VidemicDatabase;

import java.util.HashMap;

/**
 * Logic:
 * There is a number which stores the current usage.
 * After every usage take the weight of the action and increase the number.
 * The stored number is never taken below 0.
 * If the result equals one of the thresholds, the invite is flagged to be shown.
 */
public final class UsageTracker {
    /**
     * Thresholds match only on equality, so a 2-point step can skip one: 39 + 2 = 41 never
     * triggers 40. Past 150 no further invites are flagged.
     */
    public static final int[] ACTIVITY_THRESHOLDS = {40, 80, 150};
    public static final HashMap<Integer, Integer> ACTIVITY_POINTS = new HashMap<>();

    static {
        // Activity id 0 is worth 2 points; ids 1 to 3 are worth 1 each.
        ACTIVITY_POINTS.put(0, 2);
        ACTIVITY_POINTS.put(1, 1);
        ACTIVITY_POINTS.put(2, 1);
        ACTIVITY_POINTS.put(3, 1);
    }

    public final Context context;
    public final VidemicDatabase database;

    public UsageTracker(Context context) {
        this.context = context;
        this.database = new VidemicDatabase(context);
    }

    public void recordActivity(int activity) {
        // Unknown activity ids throw before the counter is read or written.
        if (!ACTIVITY_POINTS.containsKey(activity)) {
            throw new IllegalArgumentException("No activity with id '" + activity + "'");
        }

        int points = ACTIVITY_POINTS.get(activity);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A negative stored count is treated as 0 before adding points.
        int oldCount = Math.max(0, prefs.getInt("usage_counter", 0));
        int newCount = oldCount + points;

        // Save new count
        prefs.edit().putInt("usage_counter", newCount).apply();

        // Check if newCount matches teaser threshold
        if (newCount >= 1) {
            for (int i = 0; i < ACTIVITY_THRESHOLDS.length; i++) {
                // The invite flag is only ever set here, never cleared.
                if (ACTIVITY_THRESHOLDS[i] != newCount)
                    continue;
                // show teaser on main screen
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_invite", true).apply();
            }
        }
    }

    @Override
    public final void finalize() throws Throwable {
        super.finalize();
        database.getClass();
    }
}
