/*
 * Process-wide application object that starts and binds the sharing service, runs a one-minute
 * maintenance cycle, and prepares storage, notification channels and messaging topics at startup.
 * onCreate publishes the instance, migrates and creates data directories, and registers
 * CronReceiver. It then obtains the AlarmManager and finally calls scheduleCron(true), so the
 * first cycle fires at once. Each cycle in CronReceiver does its work and then reschedules itself
 * from a finally block, which keeps the chain of alarms going even when a step throws. The service
 * field is written only by the ServiceConnection callbacks and is read by ensureService, the cycle
 * and startVidemicService; null means not bound.
 */
package de.talbelor;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import app.db.City;
import app.db.Place;
import app.db.User;
import app.db.VidemicDatabase;

import com.google.firebase.messaging.FirebaseMessaging;

import de.norlalor.VidemicService;
import de.talbelor.activities.MainActivity;
import de.talbelor.firebase.VidemicFCMService;
import de.talbelor.services.VideoUploadService;

import app.analytics.EventLogger;

import app.channels.ChannelSubscriptions;

import app.tracking.TrackingController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.helpers.AppPrefs;
import app.helpers.ConnectivityUtils;
import app.helpers.LanguageMapper;
import app.helpers.NotificationHelper;

import app.rest.ConnectivityHelper;
import rest.ServiceSettings;

import sharing.SharingListener;

import app.videos.Video;

import org.apache.commons.io.FileUtils;

import binder.ServiceBinder;

public class VidemicApplication extends Application implements ServiceConnection {

    /**
     * Delay between cycles in milliseconds; one minute gives 60000.
     */
    public static final long cronInterval = TimeUnit.MINUTES.toMillis(1);
    /**
     * Set at the start of onCreate so other code can reach the application through it; the cycle
     * uses it to hand a context to VideoUploadService.
     */
    public static VidemicApplication instance = null;

    public AlarmManager alarmManager;
    public final CronReceiver cronReceiver = new CronReceiver();


    public VidemicService service;
    public EventLogger metrics;



    /**
     * Returns true only if the running-process list holds an entry whose name equals this package
     * and whose importance is IMPORTANCE_FOREGROUND. A null list, or no match, yields false.
     */
    public final boolean isInForeground() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        if (procInfos != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                        processInfo.processName.equals(getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Synchronized on the application, so concurrent callers pass the checks one at a time. An
     * already bound service is told about activity first, even when sharing is disabled. The
     * service is started only when sharing is enabled, no service is bound and connectivity is
     * available.
     */
    public final synchronized void ensureService() {
        Date now = new Date();
        if(service != null) {
            service.cloudHelper.onActivity();
        }

        if(!AppPrefs.isSharingEnabled())
            return;

        if (service == null && ConnectivityUtils.isAvailable(true, this)) {
            this.startVidemicService();
        } else {
            ConnectivityUtils.isAvailable(true, this);
        }
    }

    /**
     * Sets one wakeup alarm on the elapsed-realtime clock that broadcasts "videmic_cron". With
     * fast=true the trigger time is 0, which lies in the past, so the alarm fires immediately;
     * otherwise it fires cronInterval after now. setAndAllowWhileIdle lets the alarm fire while
     * the device is idle.
     */
    public final void scheduleCron(boolean fast) {
        long triggerAtMillis = SystemClock.elapsedRealtime() + VidemicApplication.cronInterval;
        Intent cron = new Intent("videmic_cron");

        // The action and request code are the same on every call, so the platform treats this as
        // the same PendingIntent, and a new alarm replaces the pending one instead of adding
        // another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, cron, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                fast ? 0 : triggerAtMillis,
                pendingIntent
        );
    }

    /**
     * Handles three actions: the periodic cycle, switching sharing mode to 1, and a user unlock
     * that reports activity to the bound service.
     */
    private class CronReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("videmic_cron")) {
                try {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VidemicApplication.this);
                    TrackingController trackingController = new TrackingController(VidemicApplication.this);
                    VidemicDatabase db = new VidemicDatabase(VidemicApplication.this);
                    // All maintenance is skipped while "firstStart" is true or missing; the alarm
                    // is still rescheduled by the finally block.
                    if (!prefs.getBoolean("firstStart", true)) {
                        try {
                            trackingController.syncAll(false);
                        } catch(java.lang.OutOfMemoryError e) {
                            Log.e("Videmic", "videmic cron crashed because of too many native threads");
                        } catch(Exception e) {
                            Log.e("Videmic", "unknown exception in the videmic cron handler: ", e);
                        }

                        // remove stale peers
                        boolean shouldRefreshPeers = false;
                        // Peers are judged by getFriendDuration. Above one year the whole peer is
                        // deleted, above five minutes only its video links are removed, and
                        // anything younger is kept. Any delete that removes at least one row flags
                        // a refresh.
                        for(User peer : db.getPeers(false)) {
                            final long duration = peer.getFriendDuration();
                            if(duration > User.ONE_YEAR_MILLIS) {
                                shouldRefreshPeers |= db.deletePeer(peer) > 0;
                            } else if(duration > User.FIVE_MINUTES_MILLIS) {
                                shouldRefreshPeers |= db.deleteVideoPeers(peer) > 0;
                            }
                        }

                        // Both states must match (1 for the false call, 2 for the true call)
                        // before the other peers are dropped and the bound service, if there is
                        // one, resets its state.
                        boolean shouldRefreshVideos = ConnectivityHelper.checkDownloadState(db, false) == 1
                            && ConnectivityHelper.checkDownloadState(db, true) == 2;
                        if(shouldRefreshVideos) {
                            for(User p : db.getOtherPeers()) {
                                db.deletePeer(p);
                            }
                            if (service != null) {
                                service.resetState();
                            }
                        }

                        // The p2p_requests table is emptied only when no request fingerprints
                        // remain. An SQLException from the delete is ignored, and the delete is
                        // tried again next cycle.
                        if(db.getP2pRequestFingerprints().isEmpty()) {
                            try {
                                db.helper.getWritableDatabase().delete("p2p_requests", null, null);
                            } catch (SQLException ignored) {
                            }
                        }

                        Cursor selection = db.queryConfirmQueueVideos();
                        List<Video> confirmQueueVideos = db.readVideos(selection, false);
                        boolean seenInitialVideos = false;
                        // Only videos that are not recent and have a positive import time are
                        // confirmed; each confirmation sets the flag that triggers the update
                        // broadcast.
                        for(Video video : confirmQueueVideos) {
                            if(video.isRecent(new Date())) continue;
                            if(video.importTime.getTime() <= 0) continue;
                            ChannelSubscriptions.confirmVideo(context, video.fingerprint, true);
                            seenInitialVideos = true;
                        }

                        // One "videos_updated" broadcast covers all three kinds of change in this
                        // cycle, so listeners reload once.
                        if(seenInitialVideos || shouldRefreshVideos || shouldRefreshPeers) {
                            MainActivity.sendLocalBroadcast(context, "videos_updated");
                        }

                        trackingController.upgradeFcmToken();

                        // With a bound service, the recent entry count is logged and appended as
                        // one line "millis;date;time;count" to visitorcount.csv in the metrics
                        // folder. The true flag makes writeStringToFile append rather than
                        // overwrite. Any failure is logged and does not stop the cycle.
                        if (AppPrefs.isAdMode()) {
                            try {
                                if(service != null) {
                                    metrics.logConnectedDevices(service.countRecentEntries());

                                    Long now = System.currentTimeMillis();
                                    FileUtils.writeStringToFile(
                                            new File(AppPrefs.getMetricsFolder() + "/" + "visitorcount.csv"),
                                            now + ";" + DateFormat.getDateInstance().format(now) + ";" +
                                                    DateFormat.getTimeInstance().format(now) + ";" +
                                                    service.countRecentEntries() + "\n",
                                            StandardCharsets.UTF_8, true
                                    );
                                }
                            } catch (Exception e) {
                                Log.e("Videmic", "Unable to log appliance metrics: " + e.getMessage());
                            }

                            if (AppPrefs.isSharingEnabled()) {
                                new SharingListener().reportAdvertiser(AppPrefs.getAdvertiserUserId());
                            }
                        }

                        VideoUploadService.retryPendingUploads(VidemicApplication.instance);
                    }

                } catch (Throwable e) {
                    Log.e("Videmic", "Unknown exception in videmic cron", e);
                } finally {
                    // Runs on success and on any Throwable, so the next cycle is always requested
                    // one interval later.
                    scheduleCron(false);
                }
            } else if(action.equals("VIDEMIC_CANCEL_OFFLINE_SHARING")) {
                // Same effect as disableAdhocService.
                AppPrefs.setSharingMode(1);
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                if(service != null) {
                    service.cloudHelper.onActivity();
                }
            }
        }
    }
    @Override
    public final void onCreate() {
        super.onCreate();

        // Assigned first so that code called later in onCreate, and the cycle, can use the static
        // instance.
        instance = this;

        // Initialize the prefs for this app
        AppPrefs prefs = AppPrefs.INSTANCE;
        // The AppPrefs singleton listens to preference changes from here on.
        AppPrefs.getPrefs(this).registerOnSharedPreferenceChangeListener(prefs);

        NotificationHelper.createChannels(this);

        // Runs before the directory work below, and still depends on sharing being enabled and
        // connectivity being available.
        this.ensureService();

        // copy files over to new locations
        if(AppPrefs.getThumbnailsDir(true).exists()) {
            // Each legacy directory (argument true) that still exists is copied into its current
            // location (argument false) on every start. The old copy is left in place, and copy
            // failures are ignored.
            try {
                FileUtils.copyDirectory(AppPrefs.getThumbnailsDir(true), AppPrefs.getThumbnailsDir(false));
            } catch (IOException ignored) {}
        }
        if(AppPrefs.getPreviewsDir(true).exists()) {
            try {
                FileUtils.copyDirectory(AppPrefs.getPreviewsDir(true), AppPrefs.getPreviewsDir(false));
            } catch (IOException ignored) {}
        }
        if(AppPrefs.getProfilePicturesDir(true).exists()) {
            try {
                FileUtils.copyDirectory(AppPrefs.getProfilePicturesDir(true), AppPrefs.getProfilePicturesDir(false));
            } catch (IOException ignored) {}
        }
        if(AppPrefs.getChannelsDir(true).exists()) {
            try {
                FileUtils.copyDirectory(AppPrefs.getChannelsDir(true), AppPrefs.getChannelsDir(false));
            } catch (IOException ignored) {}
        }

        // We need to make sure that data directories exist upon startup
        AppPrefs.ensureDirectory(AppPrefs.getThumbnailsDir(false));
        AppPrefs.ensureDirectory(AppPrefs.getPreviewsDir(false));
        AppPrefs.ensureDirectory(AppPrefs.getProfilePicturesDir(false));
        AppPrefs.ensureDirectory(AppPrefs.getChannelsDir(false));
        AppPrefs.ensureDirectory(AppPrefs.getTeaserDir());
        AppPrefs.ensureDirectory(new File(AppPrefs.getBaseDir(false), "video_services"));
        AppPrefs.ensureDirectory(new File(AppPrefs.getBaseDir(false), "channel_sponsors"));
        // The .nomedia markers keep media scanners out of the base and profile picture
        // directories; createNewFile does nothing if the file already exists.
        try {
            new File(AppPrefs.getBaseDir(false), ".nomedia").createNewFile();
            new File(AppPrefs.getProfilePicturesDir(false), ".nomedia").createNewFile();
        } catch (IOException ignored) {}

        // Written on every start, so the flag is true again after each process launch.
        AppPrefs.editPrefs().putBoolean("fcm_token_upgrade_required", true).apply();

        metrics = new EventLogger(this);

        IntentFilter filter = new IntentFilter("videmic_cron");
        filter.addAction("VIDEMIC_CANCEL_OFFLINE_SHARING");
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Registered as not exported, so only broadcasts from inside the app reach the receiver.
        androidx.core.content.ContextCompat.registerReceiver(this, cronReceiver, filter, androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);

        // Must be assigned before scheduleCron(true) at the end of onCreate, which dereferences
        // it.
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        final VidemicDatabase db = new VidemicDatabase(VidemicApplication.this);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        int city = sharedPrefs.getInt("city", -1);
        // With a city chosen, every place with category key "hangouts" (first argument 0) is
        // marked inactive on each start.
        if(city != -1) {
            for(Place p : db.getPlacesByCategoryKeys(0, new String[]{"hangouts"})) {
                db.setPlaceActive(p.id, false);
            }
        }

        // Every device subscribes to a topic named by its language code. A city topic is added
        // only when the stored city id resolves to a row, and an IllegalArgumentException for that
        // topic name is ignored.
        FirebaseMessaging.getInstance().subscribeToTopic(LanguageMapper.getLanguageCode());
        City cityObject = db.getCityById(sharedPrefs.getInt("city", -1));
        if(cityObject != null)
            try {
                FirebaseMessaging.getInstance().subscribeToTopic(VidemicFCMService.sanitize(cityObject.key));
            } catch(IllegalArgumentException ignored) {
            }
        String resolutionPreferenceKey = "live_clipping_resolution";
        // A stored "high" clipping resolution is downgraded to "medium"; any other value,
        // including the absent default "medium", stays unchanged.
        if(sharedPrefs.getString(resolutionPreferenceKey, "medium").equals("high")) {
            sharedPrefs.edit().putString(resolutionPreferenceKey, "medium").apply();
        }


        // Fires the first cycle immediately; its finally block then keeps the one-minute
        // rescheduling going.
        scheduleCron(true);
    }

    /***********************
     * Service Connection
     ***********************/

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is cast to ServiceBinder, so a binder of another type would throw
        // ClassCastException here.
        this.service = ((ServiceBinder) binder).service;
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Clearing the field lets ensureService start the service again on its next call.
        this.service = null;
    }

    // Turns the offline (ad hoc) sharing off, as the cron's VIDEMIC_CANCEL_OFFLINE_SHARING does.
    public final void disableAdhocService() {
        AppPrefs.setSharingMode(1);
    }

    /**
     * Returns without action if a service is already bound or there is no connectivity. Otherwise
     * it starts the service with settings, listener and notification texts in extras, as a
     * foreground service from Android O on. It then binds with flags 0, which attaches to the
     * started service without auto-creating it; service is set only later, in onServiceConnected.
     */
    public final void startVidemicService() {
        if(service != null) return;
        if(!ConnectivityUtils.isAvailable(true, this)) return;

        Intent intent = new Intent(this, VidemicService.class);
        intent.putExtra("de.norlalor.VidemicService.SETTINGS", new ServiceSettings());
        intent.putExtra("de.norlalor.VidemicService.LISTENER", new SharingListener());
        intent.putExtra("de.norlalor.VidemicService.TITLE", getString(R.string.videmic_foreground_notification_title));
        intent.putExtra("de.norlalor.VidemicService.MESSAGE", getString(R.string.videmic_foreground_notification_p2p_search));
        intent.putExtra("de.norlalor.VidemicService.MESSAGE_SHORT", getString(R.string.videmic_foreground_notification_p2p_search_short));
        intent.putExtra("de.norlalor.VidemicService.IMAGE", R.drawable.ic_videmic_notification);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        bindService(intent, this, 0);
    }
}
