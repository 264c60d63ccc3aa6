/*
 * Records app events as one-line JSON objects appended to a log file in the app's private files
 * directory. Most public log methods build a JSONObject with a "Type" field plus event-specific
 * fields and hand it to appendToLog. appendToLog does nothing unless sharing is enabled in
 * AppPrefs. When it does run, it writes on a new background thread, stamps the time and user tag,
 * and serialises file writes on the logFile object. Types listed in USER_EVENT_TYPES also bump a
 * shared-preferences counter and a last-action time, and the ACTION_ constants are the only action
 * codes logPlaceAction accepts.
 */
package app.analytics;

import app.collections.Intrinsics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import app.helpers.AppPrefs;
import app.helpers.ConnectivityUtils;
import app.helpers.VideoHash;

import app.videos.Video;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;

public final class EventLogger {
    public final Context context;
    
    /**
     * The log file is always exampleapp.log under the app's files directory; the context is kept
     * so the writer thread can reach the default shared preferences.
     */
    public EventLogger(Context context) {
        Intrinsics.checkNotNullParameter("context", context);
        this.context = context;
        this.logFile = new File(context.getFilesDir(), "exampleapp.log");
    }
    
    public static void logChannel(String key) {
        Intrinsics.checkNotNullParameter("channel", key);
        
        if(AppPrefs.isSharingEnabled()) {
            new HashMap<>().put("tag", key);
        }
    }
    
    public final void logChannelSubscription(String key, boolean enable) {
        try {
            String string;
            Intrinsics.checkNotNullParameter("channel", key);
            
            JSONObject json = new JSONObject();
            json.put("Type", "ChannelSubscription");
            json.put("Channel", key);
            // Active is stored as the integer 1 or 0 rather than as a JSON boolean.
            json.put("Active", enable ? 1 : 0);
            
            appendToLog(json);
            
            if(AppPrefs.isSharingEnabled()) {
                HashMap map = new HashMap<>();
                map.put("tag", key);
                
                if(enable) {
                    string = "true";
                } else {
                    string = "false";
                }
                map.put("active", string);
            }
        } catch(Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Logs a FileSent event with size and hash at top level, plus a nested Video object whose keys
     * and string-typed FileSize follow the same layout as VideoEntity.toJson. The file name, tag,
     * title, owner and fingerprint are checked before they are used.
     */
    public final void logFileSent(Video video) {
        try {
            String fileName = video.getFileName();
            Intrinsics.checkNotNullExpressionValue("v.fileName", fileName);
            String tag = video.tags;
            Intrinsics.checkNotNullExpressionValue("v.tag", tag);
            String title = video.title;
            Intrinsics.checkNotNullExpressionValue("v.title", title);
            VideoHash hash = video.fingerprint;
            long fileSize = video.getFileSize();
            String owner = video.owner;
            Intrinsics.checkNotNullExpressionValue("v.owner", owner);
            
            JSONObject json = new JSONObject();
            json.put("Type", "FileSent");
            // FileSize is numeric here but a string inside the nested Video object, e.g. 2048 here
            // versus "2048" there.
            json.put("FileSize", fileSize);
        
            Intrinsics.checkNotNull(hash);
            String fileHash = hash.hash;
            json.put("Hash", fileHash);
            
            Intrinsics.checkNotNullExpressionValue("hash.fingerprint()", fileHash);
            
            JSONObject vid = new JSONObject();
            vid.put("FileName", fileName);
            vid.put("Tag", tag);
            vid.put("Title", title);
            vid.put("Hash", fileHash);
            vid.put("FileSize", String.valueOf(fileSize));
            vid.put("Owner", owner);
            
            json.put("Video", vid);
            
            appendToLog(json);
            
            if(AppPrefs.isSharingEnabled()) {
                HashMap map = new HashMap<>();
                map.put("fingerprint", fileHash);
                map.put("title", title);
                map.put("tag", video.tags);
                map.put("advertiser", String.valueOf(AppPrefs.isAdMode()));
            }
        } catch(Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    public static void logVideoDebug(Video video) {
        Intrinsics.checkNotNullParameter("v", video);
        
        if(AppPrefs.isSharingEnabled()) {
            HashMap map = new HashMap<>();
            map.put("fingerprint", video.fingerprint.hash);
            map.put("title", video.title);
            map.put("tag", video.tags);
        }
    }
    
    /**
     * Each call starts its own thread and returns at once, so entries from separate calls may
     * reach the file in any order and the caller never sees a write error. The thread adds
     * TimeStamp and UserId to the caller's own JSONObject, so the object must not be reused or
     * changed after this call. json must contain a Type key, and every caller in this class sets
     * one. With sharing disabled the event is dropped entirely.
     */
    public final void appendToLog(final JSONObject json) {
        if(AppPrefs.isSharingEnabled()) {
            new Thread(new Runnable() {
                public final void run() {
                    try {
                        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(EventLogger.this.context);
                        // The time is taken when the thread runs, not when the event was created,
                        // and it replaces any TimeStamp the caller already put.
                        json.put("TimeStamp", new Timestamp(System.currentTimeMillis())).toString();
                        JSONObject entry = json;
                        
                        entry.put("UserId", AppPrefs.getTagName());
                        EventLogger eventLogger = EventLogger.this;
                        File lock = eventLogger.logFile;
                        JSONObject line = json;
                        // Locking on this logger's File object keeps lines written by threads of
                        // the same logger from interleaving.
                        synchronized(lock) {
                            if(!eventLogger.logFile.exists()) {
                                try {
                                    eventLogger.logFile.createNewFile();
                                } catch(IOException e) {
                                    // If the file cannot be created the whole event is abandoned,
                                    // including the user-action count below.
                                    return;
                                }
                            }
                            // Append mode keeps earlier entries, and each entry ends with a
                            // newline, so the file holds one JSON object per line; write errors
                            // are swallowed.
                            try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(eventLogger.logFile, true))) {
                                bufferedWriter.write(line.toString() + "\n");
                                bufferedWriter.flush();
                                Unit unit = Unit.INSTANCE;
                            } catch(IOException e) {
                            }
                        }

                        // Count user events and update preferences
                        if(CollectionsKt.contains(EventLogger.USER_EVENT_TYPES, json.get("Type"))) {
                            // The class-wide lock makes the read-increment-write of the counter
                            // atomic across all loggers in the process, e.g. two concurrent
                            // VideoPlayed events take 5 to 7, not 6.
                            synchronized(EventLogger.class) {
                                int count = defaultSharedPreferences.getInt("user_action_count", 0);
                                defaultSharedPreferences
                                        .edit()
                                        .putInt("user_action_count", count + 1)
                                        .putLong("last_user_action", System.currentTimeMillis())
                                        .apply();
                            }
                        }
                    } catch(Throwable t) {
                        // Any exception here escapes run and ends this background thread through
                        // its uncaught-exception handler; it never reaches the code that called
                        // appendToLog.
                        throw sneakyThrow(t);
                    }
                }
            }).start();
        }
    }
    
    public final void logAppState(boolean start) {
        try {
            JSONObject json = new JSONObject();
            json.put("Type", "AP");
            // The battery level from ConnectivityUtils is boxed as a Float, and Mode records
            // whether this is a start or a stop transition.
            json.put("BatteryLevel", Float.valueOf(ConnectivityUtils.getBatteryLevel(context)));
            json.put("Mode", start ? "start" : "stop");
            
            appendToLog(json);
        } catch(Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    public final void logVideoPlayed(Video video) {
        try {
            Intrinsics.checkNotNullParameter("video", video);
            
            JSONObject json = new JSONObject();
            json.put("Type", "VideoPlayed");
            json.put("Hash", video.fingerprint.hash);
            json.put("Title", video.title);
            
            appendToLog(json);
            
            if(AppPrefs.isSharingEnabled()) {
                HashMap map = new HashMap<>();
                map.put("fingerprint", video.fingerprint.hash);
                map.put("title", video.title);
                map.put("tag", video.tags);
            }
        } catch(Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    public final void logShareSocial(Video video, String network) {
        try {
            Intrinsics.checkNotNullParameter("network", network);
            
            JSONObject json = new JSONObject();
            json.put("Type", "ShareSocial");
            json.put("Network", network);
            json.put("VideoHash", video.fingerprint.hash);

            appendToLog(json);
            
            if(AppPrefs.isSharingEnabled()) {
                HashMap map = new HashMap<>();
                map.put("fingerprint", video.fingerprint.hash);
                map.put("title", video.title);
                map.put("network", network);
                map.put("tag", video.tags);
            }
        } catch(Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Only ACTION_VIEW through ACTION_SELECT (1 to 4) pass the check. For example, action 5 gives
     * indexOf -1 and an IllegalArgumentException, which sneakyThrow passes on unchanged. Title,
     * Key and CategoryKey are read from placeData. A missing key yields null, and org.json removes
     * a key put with a null value, so that field is simply absent.
     */
    public final void logPlaceAction(HashMap<String, String> placeData, int action) {
        try {
            Intrinsics.checkNotNullParameter("placeData", placeData);
            
            if(CollectionsKt.listOf(new Integer[]{ACTION_VIEW, ACTION_SHARE, ACTION_DOWNLOAD, ACTION_SELECT}).indexOf(action) == -1) {
                throw new IllegalArgumentException("Illegal action key: " + action);
            } else {
                JSONObject json = new JSONObject();
                json.put("Type", "Place");
                json.put("Title", placeData.get("Title"));
                json.put("Key", placeData.get("Key"));
                json.put("CategoryKey", placeData.get("CategoryKey"));
                json.put("Action", action);
                
                appendToLog(json);
            }
        } catch(Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    public final void logConnectedDevices(int devices) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Type", "NumberOfConnectedDevices");
        // appendToLog later overwrites this TimeStamp with the writer thread's own time.
        json.put("TimeStamp", new Timestamp(System.currentTimeMillis())).toString();
        json.put("NumberOfDevices", devices);

        appendToLog(json);
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Also serves as the lock that appendToLog holds while creating and appending to this file.
     */
    public final File logFile;
    
    /**
     * Action codes accepted by logPlaceAction; the chosen value is written to the Action field.
     */
    public static final int ACTION_VIEW;
    public static final int ACTION_SHARE;
    public static final int ACTION_DOWNLOAD;
    public static final int ACTION_SELECT;
    /**
     * Event types that appendToLog counts as user actions; ChannelSubscription, AP and
     * NumberOfConnectedDevices are absent, so they are logged but not counted.
     */
    public static final ArrayList<String> USER_EVENT_TYPES;

    static {
        TimeUnit.MINUTES.toMillis(10L);
        ACTION_VIEW = 1;
        ACTION_SHARE = 2;
        ACTION_DOWNLOAD = 3;
        ACTION_SELECT = 4;

        USER_EVENT_TYPES = new ArrayList<>(Arrays.asList(new String[] {
            "ShareSocial",
            "VideoPlayed",
            "VideoRecorded",
            "FileDownload",
            "FileSent",
            "FileImported",
            "FileDeleted",
            "Tag",
            "Place"
        }));
    }
}
