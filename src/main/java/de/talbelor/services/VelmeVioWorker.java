/*
 * Runs one video import as a background work request. It shows a cancellable foreground
 * notification, builds a Video record from the input data, and decides whether the source file can
 * be kept as it is or must first be transcoded to an AVC/AAC MP4. Non-camera sources are checked
 * with MediaMetadataRetriever and with an ffmpeg probe, whose text output is parsed into a
 * MediaInfo. Anything other than a 1280x720, two-track MP4 with AAC and H264 at no more than
 * 2,600,000 bit/s goes through the transcoder into a temp file. The chosen file is transferred
 * into the video, a teaser copy or promo video is prepared, and the record is saved in a lazily
 * opened database; an upload may be queued, an analytics event is logged and listeners are told
 * through a local broadcast and a main-thread runnable. onStopped cancels a running transcode
 * through the future that doWork keeps in a field, and the static Companion helpers write PNG
 * thumbnails of a video.
 */
package de.talbelor.services;

import com.otaliastudios.transcoder.Transcoder;
import com.otaliastudios.transcoder.TranscoderOptions;
import com.otaliastudios.transcoder.common.TrackStatus;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;


import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.db.Venue;
import app.db.VidemicDatabase;

import com.arthenica.mobileffmpeg.Config;

import de.talbelor.VidemicApplication;
import de.talbelor.activities.MainActivity;
import de.talbelor.activities.VideoExportActivity;

import app.analytics.EventLogger;
import app.analytics.VideoEntity;

import app.channels.ChannelSubscriptions;

import media.audio.AacFormatConfigurator;
import media.audio.VideoFormatConfigurator;

import resize.AspectRatio16x9;
import resize.MaxSizeLimiter;
import resize.ResizerChain;

import app.tracking.FileCleanupListener;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import app.helpers.AppPrefs;
import app.helpers.NotificationHelper;
import app.helpers.PromoVideoMaker;
import app.helpers.VideoHash;

import app.videos.Video;

import n8.ImportFailedRunnable;
import n8.ImportFinishedRunnable;

import u2.MediaInfo;
import u2.MediaInfoParser;
import u2.Stream;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * doWork blocks its thread in the probe wait and in future.get(). A Worker allows this because
 * WorkManager runs doWork on a background thread. Anything that must run on the main thread goes
 * through mainHandler instead.
 */
public class VelmeVioWorker extends Worker {
    /**
     * Set only between job.transcode() and a successful get(), and cleared after a successful
     * get(). onStopped reads it on another thread to cancel that run. When get() throws, the field
     * is left pointing at the finished future.
     */
    public Future<Void> transcodeFuture;
    /**
     * The same id is used by every instance, so each running import places its foreground
     * notification under one shared id.
     */
    public final int notificationId;
    /**
     * The database is created on the first getValue() call, which happens only after a successful
     * transfer. Imports that fail before that point never open it.
     */
    public final Lazy clientLazy;
    /**
     * Bound to the main looper of the constructor's context. The import result runnables are
     * posted through it, so they run on the main thread rather than on the worker thread.
     */
    public final Handler mainHandler;

    public VelmeVioWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
        notificationId = 110;
        // Opens the database lazily with the application context
        final class DatabaseProvider extends Lambda implements Function0 {
            @Override
            public final Object invoke() {
                return new VidemicDatabase(VelmeVioWorker.this.getApplicationContext());
            }

            public DatabaseProvider() {
                super(0);
            }
        }
        DatabaseProvider provider = new DatabaseProvider();
        // The Lazy defers building VidemicDatabase until a method of doWork first needs it. Later
        // calls reuse the same instance.
        clientLazy = LazyKt.lazy(provider);
        mainHandler = new Handler(context.getMainLooper());
    }

    @Override
    public final ListenableWorker.Result.Success doWork() {
        // The title is required. When the key is missing, requireNonNull throws before any
        // notification is shown, and the exception ends the work.
        String title = getInputData().getString("title");
        Objects.requireNonNull(title);
        Context context = getApplicationContext();
        // An explicit intent with a custom action backs the notification's cancel button. The
        // PendingIntent uses request code 0.
        Intent intent = new Intent(context, VelmeVioCancelReceiver.class);
        intent.setAction("videmic_action_cancel_transcode");
        PendingIntent cancelIntent = PendingIntent.getBroadcast(context, 0, intent, 67108864);
        // setProgress(1, 1, true) shows an indeterminate bar, because the import never reports
        // progress.
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(context.getString(de.talbelor.R.string.videmic_import_notification_title))
                .setContentText(title).setSmallIcon(de.talbelor.R.drawable.ic_videmic_white).setProgress(1, 1, true);
        Icon cancelIcon = Icon.createWithResource(context, de.talbelor.R.drawable.ic_videmic_cancel_download);
        String cancelLabel = context.getString(android.R.string.cancel);
        Notification.Builder notificationBuilder = builder.addAction(
                new Notification.Action.Builder(cancelIcon, cancelLabel, cancelIntent).build());
        NotificationHelper.applyStyle(notificationBuilder, 4);
        Notification notification = notificationBuilder.build();
        // The ForegroundInfo pairs the fixed notificationId with the notification that carries the
        // cancel action. This lets the long probe and transcode run as foreground work.
        ForegroundInfo foregroundInfo = new ForegroundInfo(this.notificationId, notification);
        // The returned future is never waited on, so the import continues while the foreground
        // request is handled.
        setForegroundAsync(foregroundInfo);
        Data data = getInputData();
        // Both paths are required. video_path is the source that may be transcoded.
        // export_video_path is used only to find a teaser file beside it after the transfer.
        String videoPath = data.getString("video_path");
        Objects.requireNonNull(videoPath);
        File file = new File(videoPath);
        String exportPath = data.getString("export_video_path");
        Objects.requireNonNull(exportPath);
        File exportFile = new File(exportPath);
        // The hash string is passed to VideoHash as read, including null when the key is absent.
        String hashValue = data.getString("sha-256");
        VideoHash hash = new VideoHash(hashValue);
        Date createdDate = new Date(0L);
        // Only a value stored as an Integer is read here. A views value stored as a Long or a
        // String, or a missing key, gives 0. The likes value below follows the same rule, and date
        // accepts only a Long.
        Object viewsValue = data.getKeyValueMap().get("views");
        int views = viewsValue instanceof Integer ? ((Integer) viewsValue).intValue() : 0;
        Object dateValue = data.getKeyValueMap().get("date");
        long dateMillis = dateValue instanceof Long ? ((Long) dateValue).longValue() : 0L;
        // A missing or non-Long date yields new Date(0), which is the same epoch value used for
        // createdDate.
        Date date = new Date(dateMillis);
        String displayName = AppPrefs.getDisplayName();
        String tagName = AppPrefs.getTagName();
        String videoTitle = data.getString("title");
        String videoTag = data.getString("tag");
        String category = data.getString("category");
        // The Video is built before the source is inspected, so each failure path below can remove
        // it by its fingerprint through ChannelSubscriptions.deleteVideo.
        Video video = new Video(hash, createdDate, views, date, displayName, tagName, videoTitle, videoTag, category,
                10);
        Object likesValue = data.getKeyValueMap().get("likes");
        // likes is stored as a decimal string attribute. For example, Integer 7 becomes "7", and
        // any other type or a missing key becomes "0".
        video.setAttribute("likes", Integer.toString(likesValue instanceof Integer ? ((Integer) likesValue).intValue() : 0));
        // Only these three access values are accepted. For example, "public" or a missing access
        // key leaves setSharedWith uncalled.
        String[] accessLevels = {"all", "friends", "private"};
        int capacity = MapsKt.mapCapacity(3);
        // The capacity comes from Kotlin's mapCapacity helper for three entries. The LinkedHashSet
        // keeps the levels in insertion order, but the code only tests membership.
        LinkedHashSet accessSet = new LinkedHashSet<>(capacity);
        for (int index = 0; index < 3; index++) {
            accessSet.add(accessLevels[index]);
        }
        String access = data.getString("access");
        if (CollectionsKt.contains(accessSet, access)) {
            video.setSharedWith(access);
        }
        video.owner = data.getString("owner");
        video.ownerId = data.getString("owner_id");
        video.type = 10;
        int imported;
        // This labeled block lets the transcode failure path jump past the transfer with imported
        // already set to 0. Every path through it assigns imported exactly once.
        importBlock: {
            int transcoded;
            // Camera recordings skip all probing and transcoding and are transferred with the
            // second argument true. Every other source, including a missing source key, is probed
            // first.
            if (!"camera".equals(data.getString("source"))) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(file.toString());
                // 16: has audio, 17: has video
                int hasAudio;
                if (retriever.extractMetadata(16) != null) {
                    hasAudio = 1;
                } else {
                    hasAudio = 0;
                }
                int hasVideo;
                if (retriever.extractMetadata(17) != null) {
                    hasVideo = 1;
                } else {
                    hasVideo = 0;
                }
                // 10: number of tracks
                String trackCountValue = retriever.extractMetadata(10);
                Long trackCount;
                if (trackCountValue != null) {
                    // Long.parseLong throws NumberFormatException on a non-numeric value. That
                    // exception is not caught here, so it ends doWork. The same holds for bitrate,
                    // height and width.
                    trackCount = Long.parseLong(trackCountValue);
                } else {
                    trackCount = null;
                }
                // 12: mime type, 20: bitrate
                String mimeType = retriever.extractMetadata(12);
                String bitrateValue = retriever.extractMetadata(20);
                Long bitrate;
                if (bitrateValue != null) {
                    bitrate = Long.parseLong(bitrateValue);
                } else {
                    bitrate = null;
                }
                // 19: video height, 18: video width
                String heightValue = retriever.extractMetadata(19);
                Long height;
                if (heightValue != null) {
                    height = Long.parseLong(heightValue);
                } else {
                    height = null;
                }
                String widthValue = retriever.extractMetadata(18);
                try {
                    retriever.release();
                } catch (Exception e) {
                    // the metadata has already been read
                }
                Long width;
                if (widthValue != null) {
                    width = Long.parseLong(widthValue);
                } else {
                    width = null;
                }
                // isHdSize is 1 only for exactly 1280x720 in either orientation. For example,
                // 1920x1080, 1280x721 or a missing dimension all give 0, which forces a transcode.
                int isHdSize;
                if ((height == null || height.longValue() != 720L || width == null || width.longValue() != 1280L)
                        && (height == null || height.longValue() != 1280L || width == null || width.longValue() != 720L)) {
                    isHdSize = 0;
                } else {
                    isHdSize = 1;
                }
                // Probe the file with ffmpeg and wait until its output ends or the timeout passes
                String absolutePath = file.getAbsolutePath();
                long timeout = 10000L;
                // ffmpeg gets only an input and no output, so it prints the container and stream
                // description and stops. The end patterns are messages that mark either the end of
                // that description or a failure to read the file.
                String[] arguments = {"-v", "info", "-hide_banner", "-i", absolutePath};
                List patterns = Arrays.asList(new String[]{"Press [q] to stop, [?] for help", "No such file or directory",
                        "Input/output error", "Conversion failed", "HTTP error"});
                ArrayList endPatterns = new ArrayList<>(patterns);
                // This message is the normal last line of an input-only run, so it is added to the
                // patterns that end the wait.
                endPatterns.add("At least one output file must be specified");
                // A fresh StringBuffer is put into the reference before the run. Only text
                // gathered from this point on is matched against the end patterns.
                Config.c.set(new StringBuffer());
                Config.d = true;
                int returnCode = Config.nativeExecute(arguments);
                try {
                    long waited = 0L;
                    // Each pass rescans the whole buffer text for any end pattern and then waits
                    // up to 20 ms on the reference's monitor. waited grows by 20 whether the wait
                    // ended early or not, so the loop performs at most 500 waits (10000 / 20)
                    // before the timeout check ends it.
                    while (true) {
                        String currentOutput = Config.c.get().toString();
                        Iterator iterator = endPatterns.iterator();
                        int found;
                        while (true) {
                            if (!iterator.hasNext()) {
                                found = 0;
                                break;
                            }
                            if (currentOutput.contains((String) iterator.next())) {
                                found = 1;
                                break;
                            }
                        }
                        if (found != 0 || waited >= timeout) {
                            break;
                        }
                        AtomicReference<StringBuffer> lock = Config.c;
                        synchronized (lock) {
                            lock.wait(20L);
                            waited += 20L;
                        }
                    }
                } catch (InterruptedException e) {
                    // stop waiting and use the output collected so far
                }
                // The run is cancelled after the wait whether or not an end pattern was seen. A
                // probe that hit the timeout is cut off there, and whatever text had arrived is
                // parsed.
                Config.d = false;
                Config.nativeCancel();
                AtomicReference<StringBuffer> outputRef = Config.c;
                StringBuffer buffer = outputRef.get();
                MediaInfo mediaInfo;
                // An input-only ffmpeg run ends with the "At least one output file must be
                // specified" error and a nonzero code, so that message is treated as code 0.
                // Otherwise returnCode decides, and any nonzero code leaves mediaInfo null.
                if ((buffer != null && buffer.toString().contains("At least one output file must be specified") ? 0
                        : returnCode) == 0) {
                    String probeOutput = outputRef.get().toString();
                    mediaInfo = new MediaInfo();
                    if (probeOutput != null) {
                        // The lines are parsed in one pass with three pieces of state: the current
                        // stream, and two flags that say whether the lines under a Metadata or a
                        // Side data header are being read. The current stream receives the
                        // metadata and side data lines.
                        String[] lines = probeOutput.split("\n");
                        StringBuilder rawBuilder = new StringBuilder();
                        Stream stream = null;
                        int inMetadata = 0;
                        int inSideData = 0;
                        for (String line : lines) {
                            // Lines starting with '[' clear both header flags. They are never
                            // appended to rawInformation, because the append happens only in the
                            // other branch.
                            if (line.startsWith("[")) {
                                inMetadata = 0;
                                inSideData = 0;
                            } else {
                                String trimmed = line.trim();
                                // An Input header starts a new container and drops the current
                                // stream. Metadata lines that follow, up to the next Stream line,
                                // go into mediaInfo.metadata instead of a stream's map.
                                if (trimmed.startsWith("Input")) {
                                    MediaInfoParser.substringBetween(trimmed, ",", ", from", Collections.emptyList());
                                    MediaInfoParser.substringBetween(trimmed, "'", "'", Collections.emptyList());
                                    inSideData = 0;
                                    stream = null;
                                    inMetadata = 0;
                                } else if (!trimmed.startsWith("Duration")) {
                                    Locale locale = Locale.ENGLISH;
                                    // The header checks lowercase with Locale.ENGLISH, so
                                    // "Metadata:" and "metadata:" both switch into metadata mode
                                    // and turn side data mode off.
                                    if (trimmed.toLowerCase(locale).startsWith("metadata")) {
                                        inMetadata = 1;
                                        inSideData = 0;
                                    } else if (trimmed.toLowerCase(locale).startsWith("side data")) {
                                        inSideData = 1;
                                        inMetadata = 0;
                                    } else {
                                        // These markers come after the input description, so the
                                        // loop stops at the first of them. The marker line itself
                                        // is not added to rawInformation.
                                        if (trimmed.startsWith("Stream mapping") || trimmed.startsWith("Press [q] to stop")
                                                || trimmed.startsWith("Output")) {
                                            break;
                                        }
                                        if (!trimmed.startsWith("Stream")) {
                                            if (inMetadata != 0) {
                                                // A metadata line is stored only when both its key
                                                // and its value were parsed. With a current stream
                                                // it goes into that stream's metadata, and otherwise
                                                // into the container's metadata.
                                                v2.a_2 entry = MediaInfoParser.parseMetadataLine(trimmed);
                                                Object key = entry.a;
                                                if (key != null) {
                                                    Object value = entry.b;
                                                    if (value != null) {
                                                        if (stream != null) {
                                                            String metaKey = (String) key;
                                                            String metaValue = (String) value;
                                                            stream.metadata.put(metaKey, metaValue);
                                                        } else {
                                                            String metaKey = (String) key;
                                                            String metaValue = (String) value;
                                                            mediaInfo.metadata.put(metaKey, metaValue);
                                                        }
                                                    }
                                                }
                                            } else if (inSideData != 0) {
                                                v2.a_2 entry = MediaInfoParser.parseMetadataLine(trimmed);
                                                Object key = entry.a;
                                                if (key != null) {
                                                    Object value = entry.b;
                                                    // Side data needs a current stream. Side data lines
                                                    // that appear while no stream is set are dropped.
                                                    if (value != null && stream != null) {
                                                        String metaKey = (String) key;
                                                        String metaValue = (String) value;
                                                        stream.sideData.put(metaKey, metaValue);
                                                    }
                                                }
                                            }
                                        } else {
                                            // Each Stream line creates a new Stream and adds it to
                                            // mediaInfo.streams even if none of its fields could
                                            // be parsed. That Stream then receives the metadata
                                            // lines that follow it.
                                            stream = new Stream();
                                            String streamIndex = MediaInfoParser.substringBetween(trimmed, "Stream #0:", ":",
                                                    Collections.singletonList("tream #0"));
                                            if (streamIndex != null) {
                                                MediaInfoParser.parseLong(streamIndex.replace(":", "").replaceAll("\\(.*\\)", ""));
                                            }
                                            // position of the second colon, after which the stream details start
                                            int colonIndex = 0;
                                            for (int n = 1; n <= 2; n++) {
                                                colonIndex++;
                                                colonIndex = trimmed.indexOf(":", colonIndex);
                                            }
                                            streamParsed: {
                                                if (colonIndex > -1 && colonIndex < trimmed.length()) {
                                                    colonIndex++;
                                                    // The text after the second colon is split on
                                                    // commas. For the example line the parts are "
                                                    // Video: h264 (High)", " yuv420p(tv", " bt709)", "
                                                    // 1280x720 [SAR 1:1 DAR 16:9]", " 1500 kb/s" and "
                                                    // 30 fps".
                                                    String[] parts = trimmed.substring(colonIndex).split(",");
                                                    String firstPart = (String) MediaInfoParser.elementAt(0, parts);
                                                    String streamType;
                                                    if (firstPart != null) {
                                                        // The stream type comes from the first part only. "
                                                        // Video: h264 (High)" gives "video", while a first
                                                        // part such as " Subtitle: mov_text" gives null, so
                                                        // none of the type branches below run.
                                                        if (firstPart.toLowerCase(Locale.getDefault()).contains("audio:")) {
                                                            streamType = "audio";
                                                        } else if (firstPart.toLowerCase(Locale.getDefault())
                                                                .contains("video:")) {
                                                            streamType = "video";
                                                        } else if (firstPart.toLowerCase(Locale.getDefault())
                                                                .contains("data:")) {
                                                            streamType = "data";
                                                        } else {
                                                            streamType = null;
                                                        }
                                                    } else {
                                                        streamType = null;
                                                    }
                                                    if (firstPart != null) {
                                                        firstPart.toLowerCase(Locale.getDefault()).replaceAll("\\(.*\\)", "")
                                                                .replaceAll("video:", "").replaceAll("audio:", "")
                                                                .replaceAll("data:", "").getClass();
                                                    }
                                                    if (firstPart != null) {
                                                        firstPart.toLowerCase(Locale.getDefault()).replaceAll("video:", "")
                                                                .replaceAll("audio:", "").replaceAll("data:", "")
                                                                .getClass();
                                                    }
                                                    String secondPart = (String) MediaInfoParser.elementAt(1, parts);
                                                    String thirdPart = (String) MediaInfoParser.elementAt(2, parts);
                                                    String fourthPart = (String) MediaInfoParser.elementAt(3, parts);
                                                    String fifthPart = (String) MediaInfoParser.elementAt(4, parts);
                                                    // In a video line the second part may have been
                                                    // split inside parentheses by the comma split. Parts
                                                    // are joined back until the '(' and ')' counts
                                                    // match, and partIndex records the last part that
                                                    // was consumed.
                                                    if ("video".equals(streamType)) {
                                                        int partIndex;
                                                        if (secondPart != null) {
                                                            int open = MediaInfoParser.countOccurrences(secondPart, "(");
                                                            int close = MediaInfoParser.countOccurrences(secondPart, ")");
                                                            partIndex = 1;
                                                            // In the example, " yuv420p(tv" has one '(' and no
                                                            // ')'. It is joined with " bt709)" into "
                                                            // yuv420p(tv, bt709)", which balances at partIndex
                                                            // 2. When the parts run out first, the loop stops
                                                            // with the count still unbalanced.
                                                            for (; open != close; open = MediaInfoParser.countOccurrences(
                                                                    secondPart, "("), close = MediaInfoParser
                                                                    .countOccurrences(secondPart, ")")) {
                                                                partIndex++;
                                                                String nextPart = (String) MediaInfoParser.elementAt(partIndex,
                                                                        parts);
                                                                if (nextPart == null) {
                                                                    break;
                                                                }
                                                                secondPart = String.format("%s,%s", secondPart, nextPart);
                                                            }
                                                            secondPart.toLowerCase(Locale.getDefault()).getClass();
                                                            secondPart.replaceAll("\\(.*\\)", "")
                                                                    .toLowerCase(Locale.getDefault()).getClass();
                                                        } else {
                                                            partIndex = 1;
                                                        }
                                                        // The resolution is taken as the part right after
                                                        // the pixel format, which is index 3 in the example:
                                                        // " 1280x720 [SAR 1:1 DAR 16:9]".
                                                        int sizeIndex = partIndex + 1;
                                                        String resolutionPart = (String) MediaInfoParser.elementAt(sizeIndex,
                                                                parts);
                                                        if (resolutionPart != null) {
                                                            String resolution = resolutionPart.toLowerCase(Locale.getDefault())
                                                                    .trim();
                                                            if (resolution != null) {
                                                                // The bracketed aspect section is removed and the
                                                                // rest is split on 'x'. For example, "1280x720 [sar
                                                                // 1:1 dar 16:9]" gives "1280" and "720".
                                                                String[] dimensions = resolution.toLowerCase(Locale.getDefault())
                                                                        .replaceAll("\\[.*\\]", "").trim().split("x");
                                                                MediaInfoParser.parseLong(
                                                                        (String) MediaInfoParser.elementAt(0, dimensions));
                                                                MediaInfoParser.parseLong(
                                                                        (String) MediaInfoParser.elementAt(1, dimensions));
                                                            }
                                                            if (resolution != null) {
                                                                // Once the brackets are stripped, the text splits on
                                                                // spaces into "1280x720", "sar", "1:1", "dar" and
                                                                // "16:9". The token after "sar" is read here, and
                                                                // the token after "dar" in the next loop.
                                                                String[] tokens = resolution.replaceAll("\\[", "")
                                                                        .replaceAll("\\]", "").split(" ");
                                                                for (int t = 0; t < tokens.length; t++) {
                                                                    if (tokens[t].toLowerCase(Locale.getDefault())
                                                                            .equals("sar")) {
                                                                        t++;
                                                                        String ratio = (String) MediaInfoParser.elementAt(t,
                                                                                tokens);
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                            if (resolution != null) {
                                                                String[] tokens = resolution.replaceAll("\\[", "")
                                                                        .replaceAll("\\]", "").split(" ");
                                                                for (int t = 0; t < tokens.length; t++) {
                                                                    if (tokens[t].toLowerCase(Locale.getDefault())
                                                                            .equals("dar")) {
                                                                        t++;
                                                                        String ratio = (String) MediaInfoParser.elementAt(t,
                                                                                tokens);
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // This loop walks the parts after the resolution. It
                                                        // leaves the whole labeled block once it passes the
                                                        // last part, which also skips the audio and data
                                                        // checks below. In the example, " 1500 kb/s" takes
                                                        // the kb/s branch and " 30 fps" the fps branch, and
                                                        // a part that matches no suffix is passed over.
                                                        while (true) {
                                                            sizeIndex++;
                                                            if (sizeIndex >= parts.length) {
                                                                break streamParsed;
                                                            }
                                                            String segment = parts[sizeIndex].replaceAll("\\(.*\\)", "")
                                                                    .toLowerCase(Locale.getDefault());
                                                            if (segment.contains("kb/s")) {
                                                                MediaInfoParser.parseLong(segment.replaceAll("kb/s", "").trim());
                                                                continue;
                                                            }
                                                            if (segment.contains("fps")) {
                                                                segment.replaceAll("fps", "").getClass();
                                                                continue;
                                                            }
                                                            if (segment.contains("tbr")) {
                                                                segment.replaceAll("tbr", "").getClass();
                                                                continue;
                                                            }
                                                            if (segment.contains("tbn")) {
                                                                segment.replaceAll("tbn", "").getClass();
                                                                continue;
                                                            }
                                                            if (segment.contains("tbc")) {
                                                                segment.replaceAll("tbc", "").getClass();
                                                            }
                                                        }
                                                    }
                                                    // For an audio line such as "Stream #0:1(und):
                                                    // Audio: aac (LC), 48000 Hz, stereo, fltp, 128
                                                    // kb/s", the parts after the first are the sample
                                                    // rate, the channel layout, the sample format and
                                                    // the bitrate, in that order.
                                                    if ("audio".equals(streamType)) {
                                                        if (secondPart != null) {
                                                            String lower = secondPart.toLowerCase(Locale.getDefault());
                                                            boolean isKhz = lower.contains("khz");
                                                            boolean isMhz = lower.contains("mhz");
                                                            // The unit text is removed before parsing. " 48000
                                                            // Hz" becomes "48000", while " 44.1 kHz" becomes
                                                            // "44.1", which throws NumberFormatException and is
                                                            // caught below.
                                                            String rateValue = lower.replaceAll("khz", "").replaceAll("mhz", "")
                                                                    .replaceAll("hz", "").trim();
                                                            try {
                                                                if (isKhz) {
                                                                    Long.parseLong(rateValue);
                                                                } else if (isMhz) {
                                                                    Long.parseLong(rateValue);
                                                                } else {
                                                                    Long.parseLong(rateValue);
                                                                }
                                                            } catch (NumberFormatException e) {
                                                                // sample rate is not a number
                                                            }
                                                        }
                                                        if (thirdPart != null) {
                                                            thirdPart.toLowerCase(Locale.getDefault()).getClass();
                                                        }
                                                        if (fourthPart != null) {
                                                            fourthPart.toLowerCase(Locale.getDefault()).getClass();
                                                        }
                                                        if (fifthPart != null) {
                                                            // The fifth part has any parenthesized text and
                                                            // "kb/s" removed. In the example, " 128 kb/s"
                                                            // becomes "128".
                                                            MediaInfoParser.parseLong(fifthPart.toLowerCase(Locale.getDefault())
                                                                    .replaceAll("\\(.*\\)", "").replaceAll("kb/s", "")
                                                                    .trim());
                                                        }
                                                    } else if ("data".equals(streamType) && secondPart != null) {
                                                        // A data stream's second part is read as a bitrate,
                                                        // with the same removal of parenthesized text and
                                                        // "kb/s".
                                                        MediaInfoParser.parseLong(secondPart.toLowerCase(Locale.getDefault())
                                                                .replaceAll("\\(.*\\)", "").replaceAll("kb/s", "")
                                                                .trim());
                                                    }
                                                }
                                            }
                                            mediaInfo.streams.add(stream);
                                            inMetadata = 0;
                                            inSideData = 0;
                                        }
                                    }
                                } else {
                                    // This branch handles the container summary line, for example
                                    // "Duration: 00:00:10.50, start: 0.000000, bitrate: 1500
                                    // kb/s". The text between "Duration:" and the next comma is
                                    // the duration, and "N/A" skips it.
                                    String duration = MediaInfoParser.substringBetween(trimmed, "Duration:", ",",
                                            Collections.singletonList("uration:"));
                                    if (duration != null && !duration.equals("N/A")) {
                                        try {
                                            MediaInfoParser.durationFormat.parse(duration).getTime();
                                            MediaInfoParser.referenceDate.getTime();
                                            // The digits after the separator are parsed on their
                                            // own as a long. Text that is not a number leaves the
                                            // fraction at 0.
                                            int dotIndex = duration.indexOf(46);
                                            if (dotIndex > -1) {
                                                dotIndex++;
                                                String fraction = duration.substring(dotIndex);
                                                long fractionValue = 0L;
                                                try {
                                                    fractionValue = Long.parseLong(fraction);
                                                } catch (NumberFormatException e) {
                                                    // keep zero
                                                }
                                                Long.valueOf(fractionValue).longValue();
                                            }
                                        } catch (ParseException e) {
                                            String.format("Parsing duration: %s failed.", duration);
                                        }
                                    }
                                    String start = MediaInfoParser.substringBetween(trimmed, "start:", ",",
                                            Collections.singletonList("tart:"));
                                    // The start time is rounded to three decimals and multiplied
                                    // by 1000. For example, "1.5" becomes 1.500 and then 1500.
                                    if (start != null && !start.equals("N/A")) {
                                        try {
                                            new BigDecimal(start).setScale(3, 2).multiply(new BigDecimal(1000))
                                                    .longValue();
                                        } catch (NumberFormatException e) {
                                            String.format("Parsing startTime: %s failed.", start);
                                        }
                                    }
                                    List bitrateSuffixes = Arrays.asList(new String[]{"itrate:", "kb/s"});
                                    // The index is moved one past "bitrate:", so the substring
                                    // starts at "itrate:". That is why "itrate:" is among the
                                    // suffixes removed. For example, " bitrate: 1500 kb/s" leaves
                                    // "itrate: 1500 kb/s", which becomes "1500" after the removals
                                    // and trim.
                                    int bitrateIndex = trimmed.indexOf("bitrate:");
                                    String bitrateText;
                                    if (bitrateIndex > -1) {
                                        bitrateIndex++;
                                        bitrateText = trimmed.substring(bitrateIndex);
                                    } else {
                                        bitrateText = null;
                                    }
                                    if (bitrateSuffixes != null && bitrateText != null) {
                                        for (String suffix : (List<String>) bitrateSuffixes) {
                                            bitrateText = bitrateText.replaceAll(suffix, "");
                                        }
                                    }
                                    MediaInfoParser.parseLong(bitrateText == null ? null : bitrateText.trim());
                                    // The summary line also drops the current stream, so metadata
                                    // lines after it go to the container again.
                                    inSideData = 0;
                                    stream = null;
                                    inMetadata = 0;
                                }
                                // Every line that reaches this point is appended, including
                                // metadata and stream lines.
                                rawBuilder.append(line);
                                rawBuilder.append("\n");
                            }
                        }
                        // rawInformation is the only part of the MediaInfo that the transcode
                        // decision below reads.
                        mediaInfo.rawInformation = rawBuilder.toString();
                    }
                } else {
                    outputRef.get().toString();
                    mediaInfo = null;
                }
                // A failed probe gives an empty string. Its hasAacH264 is then 0, so the file is
                // always transcoded.
                String rawLower = mediaInfo == null ? "" : mediaInfo.rawInformation.toLowerCase();
                int hasAacH264 = rawLower.contains("aac") && rawLower.contains("h264") ? 1 : 0;
                // A file is kept as it is only when every test passes. For example, a 1280x720 MP4
                // with one AAC and one H264 track at 2,500,000 bit/s skips transcoding, but the
                // same file at 3,000,000 bit/s, with a third track, or with a missing bitrate is
                // transcoded.
                if (!("video/mp4".equals(mimeType) && hasAudio != 0 && hasVideo != 0 && trackCount != null
                        && trackCount.longValue() == 2L && hasAacH264 != 0 && isHdSize != 0 && bitrate != null
                        && bitrate.longValue() <= 2600000L)) {
                    File tempDir = AppPrefs.getTempDir();
                    // Each worker writes its own output file, named by its work id, so concurrent imports
                    // do not share one file.
                    File transcodeFile = new File(tempDir, "/transcode-" + getId() + ".mp4");
                    // The flag starts true and is shared with FileCleanupListener. It is checked
                    // after the transcode, and the catch blocks clear it on failure.
                    Ref.BooleanRef transcodeOk = new Ref.BooleanRef();
                    transcodeOk.element = true;
                    AacFormatConfigurator.Settings audioSettings = new AacFormatConfigurator.Settings();
                    // Audio is always set up as two-channel, 48000 Hz AAC ("audio/mp4a-latm").
                    audioSettings.channelCount = 2;
                    audioSettings.sampleRate = 48000;
                    audioSettings.mimeType = "audio/mp4a-latm";
                    audioSettings.bitrate = Long.MIN_VALUE;
                    AacFormatConfigurator audioConfigurator = new AacFormatConfigurator(audioSettings);
                    ResizerChain resizer = new ResizerChain();
                    // The 16:9 resizer is added to the chain first and the size limiter second.
                    // Both are added before the transcoder reads the chain.
                    resizer.addResizer(new AspectRatio16x9());
                    // Any stored value other than "fullhd", including the "hd" default, selects a
                    // 1280 size limit at 1843200 bit/s. "fullhd" selects 1920 at 3072000 bit/s.
                    String quality = AppPrefs.getPrefs(VidemicApplication.instance).getString("import_quality", "hd");
                    int qualityLevel;
                    if (!quality.equals("fullhd")) {
                        qualityLevel = 1;
                    } else {
                        qualityLevel = 2;
                    }
                    long videoBitrate;
                    if (qualityLevel == 1) {
                        resizer.addResizer(new MaxSizeLimiter(1280));
                        videoBitrate = 1843200L;
                    } else {
                        resizer.addResizer(new MaxSizeLimiter(1920));
                        videoBitrate = 3072000L;
                    }
                    VideoFormatConfigurator.Settings videoSettings = new VideoFormatConfigurator.Settings();
                    videoSettings.resizer = resizer;
                    // The video track is AVC at 30 frames per second with a key frame interval of
                    // 3.0. Its bitrate is the one chosen by the quality level.
                    videoSettings.frameRate = 30;
                    videoSettings.bitRate = videoBitrate;
                    videoSettings.keyFrameInterval = 3.0F;
                    videoSettings.mimeType = "video/avc";
                    VideoFormatConfigurator videoConfigurator = new VideoFormatConfigurator(videoSettings);
                    int runtimeFailure;
                    try {
                        String transcodePath = transcodeFile.toString();
                        TranscoderOptions.Builder job = Transcoder.into(transcodePath);
                        job.addDataSource(file.toString());
                        // Each strategy converts the configurator's result to a TrackStatus by
                        // constant name. A result name that TrackStatus lacks makes valueOf throw
                        // IllegalArgumentException, which reaches the RuntimeException handler
                        // below.
                        job.setAudioTrackStrategy((inputs, output) -> TrackStatus.valueOf(
                                audioConfigurator.configure(output, new ArrayList<>(inputs)).name()));
                        job.setVideoTrackStrategy((inputs, output) -> TrackStatus.valueOf(
                                videoConfigurator.configure(output, new ArrayList<>(inputs)).name()));
                        // The listener gets both the output file and the shared flag, so it can
                        // act on them when the transcoder reports its outcome.
                        job.setListener(new FileCleanupListener(transcodeFile, transcodeOk));
                        Future<Void> future = job.transcode();
                        this.transcodeFuture = future;
                        // get() blocks until the transcode ends. If onStopped cancels the future,
                        // get() throws CancellationException, which is a RuntimeException, so that
                        // case lands in the runtime branch below.
                        future.get();
                        this.transcodeFuture = null;
                        // From here on, the transfer uses the transcoded file instead of the
                        // original source.
                        file = transcodeFile;
                        transcoded = 1;
                        runtimeFailure = 0;
                    } catch (ExecutionException e) {
                        Log.e("VelmeVioWorker", "transcoder future exception", e);
                        transcodeFile.delete();
                        transcodeOk.element = false;
                        transcoded = 0;
                        runtimeFailure = 0;
                    } catch (RuntimeException e) {
                        Log.e("VelmeVioWorker", "transcoder runtime exception", e);
                        transcodeFile.delete();
                        transcodeOk.element = false;
                        transcoded = 0;
                        runtimeFailure = 1;
                    } catch (InterruptedException e) {
                        // An interrupt while waiting is rethrown unchecked. It skips the cleanup
                        // below and ends doWork with the exception.
                        throw new RuntimeException(e);
                    }
                    // The flag is false after either caught exception, or when it was cleared
                    // during the run without an exception. In the second case runtimeFailure is 0,
                    // so the failure runnable is posted as well.
                    if (!transcodeOk.element) {
                        transcodeFile.delete();
                        ChannelSubscriptions.deleteVideo(getApplicationContext(), video.fingerprint, false);
                        MainActivity.sendLocalBroadcast(VidemicApplication.instance, "videos_updated");
                        if (runtimeFailure == 0) {
                            this.mainHandler.post(new ImportFailedRunnable(1, this));
                        }
                        imported = 0;
                        break importBlock;
                    }
                } else {
                    transcoded = 0;
                }
            } else {
                transcoded = 0;
            }
            boolean success;
            // The second argument is false only for a non-camera source that kept its original
            // file. Camera recordings and transcoded temp files pass true.
            if (transcoded == 0 && !"camera".equals(data.getString("source"))) {
                success = video.transferFrom(file, false);
            } else {
                success = video.transferFrom(file, true);
            }
            if (success) {
                // The channel is looked up by the video's tags. Its title, when present, names the
                // promo video, and otherwise the tags string is used.
                Venue venue = ((VidemicDatabase) clientLazy.getValue()).getChannelByTag(video.tags);
                // The teaser file is derived from the export path that was given in the input
                // data.
                File tempExportFile = VideoExportActivity.ExportHelper.getTeaserFile(exportFile);
                // A teaser exported beside the imported file is copied into the teaser cache, and
                // no promo video is made in that case.
                if (tempExportFile.exists()) {
                    // The existing teaser overwrites any cached video file, using an 8192-byte
                    // copy buffer.
                    kotlin.io.FilesKt.copyTo(tempExportFile, video.getCacheVideoFile(), true, 8192);
                } else {
                    // A promo video is built only when that preference is enabled and no teaser
                    // was found. Video types other than 0 and 1 get the advertiser ending file,
                    // while types 0 and 1 get null.
                    if (AppPrefs.isPromoVideoEnabled()) {
                        Context promoContext = getApplicationContext();
                        PromoVideoMaker promoMaker = new PromoVideoMaker(promoContext);
                        File promoFile = AppPrefs.getAdvertiserEndingFile();
                        int type = video.type;
                        if (type != 0 && type != 1) {
                            String name;
                            if (venue == null || (name = venue.title) == null) {
                                name = video.tags;
                            }
                            promoMaker.buildPromoVideo(video, name, promoFile);
                        } else {
                            String name;
                            if (venue == null || (name = venue.title) == null) {
                                name = video.tags;
                            }
                            promoMaker.buildPromoVideo(video, name, null);
                        }
                    }
                }
                ((VidemicDatabase) clientLazy.getValue()).saveVideo(video);
                Object uploadValue = data.getKeyValueMap().get("upload");
                // Only a Boolean true queues an upload. A missing key or a value stored as the
                // string "true" does not.
                if (uploadValue instanceof Boolean ? ((Boolean) uploadValue).booleanValue() : false) {
                    Context uploadContext = getApplicationContext();
                    String fingerprint = video.fingerprint.hash;
                    VideoUploadService.UploadScheduler.enqueue(uploadContext, fingerprint, true, 0);
                }
                // The application context is cast to VidemicApplication. Any other application
                // class would throw ClassCastException at this point, after the video is already
                // saved.
                EventLogger logManager = ((VidemicApplication) getApplicationContext()).metrics;
                try {
                    if ("camera".equals(data.getString("source"))) {
                        // Camera recordings are logged as "VideoRecorded", with the size, hash and
                        // JSON taken from a VideoEntity built from the saved video.
                        VideoEntity entity = VideoEntity.Factory.fromVideo(logManager.context, video);
                        JSONObject event = new JSONObject();
                        event.put("Type", "VideoRecorded");
                        event.put("FileSize", entity.fileSize);
                        VideoHash entityHash = entity.hash;
                        Objects.requireNonNull(entityHash);
                        event.put("Hash", entityHash.hash);
                        event.put("Video", entity.toJson());
                        logManager.appendToLog(event);
                        if (AppPrefs.isSharingEnabled()) {
                            HashMap map = new HashMap<>();
                            map.put("fingerprint", video.fingerprint.hash);
                            map.put("title", video.title);
                            map.put("tag", video.tags);
                        }
                    } else {
                        // Other sources are logged as "FileImported" with a hand-built Video
                        // object. FileSize is a number at the event level but a string inside the
                        // Video object.
                        String fileName = video.getFileName();
                        String tag = video.tags;
                        String importedTitle = video.title;
                        VideoHash importedHash = video.fingerprint;
                        long fileSize = video.getFileSize();
                        String owner = video.owner;
                        JSONObject event = new JSONObject();
                        event.put("Type", "FileImported");
                        event.put("FileSize", fileSize);
                        Objects.requireNonNull(importedHash);
                        event.put("Hash", importedHash.hash);
                        event.put("Origin", "app");
                        String fingerprint = importedHash.hash;
                        JSONObject videoJson = new JSONObject();
                        videoJson.put("FileName", fileName);
                        videoJson.put("Tag", tag);
                        videoJson.put("Title", importedTitle);
                        videoJson.put("Hash", fingerprint);
                        videoJson.put("FileSize", String.valueOf(fileSize));
                        videoJson.put("Owner", owner);
                        event.put("Video", videoJson);
                        logManager.appendToLog(event);
                        if (AppPrefs.isSharingEnabled()) {
                            HashMap map = new HashMap<>();
                            map.put("fingerprint", importedHash.hash);
                            map.put("title", importedTitle);
                            map.put("tag", video.tags);
                        }
                    }
                } catch (JSONException e) {
                    // A JSON error is rethrown unchecked. At this point the video is already saved
                    // and any upload already queued.
                    throw new RuntimeException(e);
                }
                // The broadcast follows the save, so receivers that reload the list see the new
                // video.
                MainActivity.sendLocalBroadcast(VidemicApplication.instance, "videos_updated");
                imported = 1;
            } else {
                video.toString();
                // A failed transfer removes the video by fingerprint and refreshes the list. No
                // runnable is posted on this path.
                ChannelSubscriptions.deleteVideo(getApplicationContext(), video.fingerprint, false);
                MainActivity.sendLocalBroadcast(VidemicApplication.instance, "videos_updated");
                imported = 0;
            }
        }
        // The finished runnable is posted only after a successful transfer and save.
        if (imported != 0) {
            this.mainHandler.post(new ImportFinishedRunnable(1, this));
        }
        // This is the only return, and it returns Success whether the import succeeded or failed.
        // The work ends otherwise only when an exception is thrown.
        return new ListenableWorker.Result.Success();
    }

    @Override
    public final void onStopped() {
        // Only a transcode that is in progress is cancelled. Outside that window the field is
        // null, or it holds an already finished future.
        Future<Void> future = this.transcodeFuture;
        if (future != null) {
            future.cancel(true);
        }
    }

    public static final class Companion {
        /**
         * An existing file counts as saved and is not overwritten, even when the bitmap is null. A
         * null bitmap with no existing file returns false.
         */
        public static boolean saveBitmap(Bitmap bitmap, File file) {
            if (file.exists()) {
                file.toString();
                return true;
            }
            if (bitmap == null) {
                return false;
            }
            try {
                FileOutputStream stream = new FileOutputStream(file);
                // The bitmap is written as PNG with quality 100. An IOException from opening or
                // closing the stream returns false.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.close();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Writes two images of the video: a 512x288 thumbnail and a full frame for the cache
         * thumbnail. It returns true only when both saves succeed.
         */
        public static boolean createThumbnails(Context context, File file, Video video) {
            String absolutePath = file.getAbsolutePath();
            boolean success = true;
            // The platform thumbnail is scaled and cropped to 512x288. If no thumbnail could be
            // made, saveBitmap still returns true when the thumbnail file already exists.
            Bitmap bitmap = ThumbnailUtils.extractThumbnail(ThumbnailUtils.createVideoThumbnail(absolutePath, 1), 512,
                    288);
            if (saveBitmap(bitmap, video.getThumbnailFile())) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(file.getAbsolutePath());
                // The time is in microseconds, so 0 asks for the first frame. When that fails, the
                // retriever's default frame is used instead.
                Bitmap frameAtTime = retriever.getFrameAtTime(0L);
                if (frameAtTime == null) {
                    frameAtTime = retriever.getFrameAtTime();
                }
                try {
                    retriever.release();
                } catch (Exception e) {
                    // the frame has already been read
                }
                // If both frame requests returned null, requireNonNull throws NullPointerException
                // to the caller instead of returning false.
                Objects.requireNonNull(frameAtTime);
                if (saveBitmap(frameAtTime, video.getCacheThumbnailFile())) {
                    return success;
                }
            }
            return false;
        }
    }
}
