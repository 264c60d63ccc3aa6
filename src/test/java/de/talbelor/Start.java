package de.talbelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.helpers.AppPrefs;
import app.tracking.TrackingController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Starts the app as Android does and prints what its screen shows: the launcher activity (or the
 * activity named by -Dstart.activity, with -Dstart.extras=key=value,...), then each activity it
 * starts in turn, with the backend stand-in (stubs/backend) running. -Dstart.prefs=key=value,... stores preferences first (e.g. firstStart=false).
 * Not a test: surefire runs it only when named (-Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures decode as on a device (the legacy shadows lack SDK 35's file decoder)
public class Start {
    /** The app's backend host names reach this stand-in while the app runs. */
    @Rule
    public final BackendStandIn backend = new BackendStandIn();

    @Test
    public void start() throws Exception {
        for (String[] pref : pairs(System.getProperty("start.prefs", ""))) {
            if (pref[1].equals("true") || pref[1].equals("false")) {
                AppPrefs.editPrefs().putBoolean(pref[0], Boolean.parseBoolean(pref[1])).commit();
            } else {
                AppPrefs.editPrefs().putString(pref[0], pref[1]).commit();
            }
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String name = System.getProperty("start.activity", "");
        if (!name.isEmpty()) {
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(),
                    name.startsWith(".") ? "de.talbelor.activities" + name : name);
            for (String[] extra : pairs(System.getProperty("start.extras", ""))) {
                intent.putExtra(extra[0], extra[1]);
            }
        }
        Activity activity = launch(intent, true);
        System.out.println("Screen: " + activity.getClass().getName());
        System.out.print(screen(activity.getWindow().getDecorView(), ""));
    }

    /** As launch, first running the alarms set for a time already past, then the syncs they start. */
    public static Activity launch(Intent intent, boolean alarmsDue) throws Exception {
        // Android runs at once the alarm the app set at start for a time already past (the cron and
        // its first sync); Robolectric keeps it until it is fired.
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarmsDue && alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime()) {
                shadowOf(alarms).fireAlarm(alarm);
            }
        }
        Activity activity = launch(intent);
        shadowOf(TrackingController.workerThread.getLooper()).idle();
        settle();
        return activity;
    }

    /** Opens the activity the intent names or resolves to, then each one it starts, and returns the last. */
    public static Activity launch(Intent intent) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        if (intent.getComponent() == null) {
            ResolveInfo info = context.getPackageManager().resolveActivity(intent.setPackage(context.getPackageName()), 0);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Activity activity = null;
        while (intent != null) {
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            settle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /** Lets background tasks finish and the main looper run what they post back. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One line per shown view that has an id or a text, indented by depth. */
    public static String screen(View view, String indent) {
        if (!view.isShown()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        String id = view.getId() != View.NO_ID && (view.getId() & 0xff000000) != 0 ? idName(view) : null;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (id != null || (text != null && text.length() > 0)) {
            out.append(indent).append(view.getClass().getSimpleName());
            if (id != null) {
                out.append(" #").append(id);
            }
            if (text != null && text.length() > 0) {
                out.append(" \"").append(text).append('"');
            }
            out.append('\n');
            indent += "  ";
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(screen(((ViewGroup) view).getChildAt(i), indent));
            }
        }
        return out.toString();
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String[][] pairs(String list) {
        if (list.isEmpty()) {
            return new String[0][];
        }
        String[] items = list.split(",");
        String[][] pairs = new String[items.length][];
        for (int i = 0; i < items.length; i++) {
            pairs[i] = items[i].split("=", 2);
        }
        return pairs;
    }
}
