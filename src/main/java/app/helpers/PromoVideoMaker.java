/*
 * Builds teaser MP4 files from a video: it draws captions, banners or profile cards on transparent
 * bitmaps, saves them as PNGs, and has FFmpegController overlay them on the clip or on a bundled
 * ending clip. It then joins clip and ending with mp4parser into the video's cache file.
 * buildPromoVideo, buildTeaser and buildProfileTeaser share three helpers: sizeFor sets the frame
 * size, drawFooter draws the caption and mergeMovies joins the two parts. The constructor prepares
 * the FFmpeg controller, without which all three build methods do nothing. It also acts on a reset
 * flag that deletes cached teasers and stored personal endings. An orientation value of 2 selects
 * landscape sizes and files, and 1 selects portrait.
 */
package app.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import de.talbelor.R;
import de.talbelor.VidemicApplication;

import app.db.City;
import app.db.Place;
import app.db.Venue;
import app.db.VidemicDatabase;
import app.videos.Video;

import ffmpeg.FFmpegController;

import velmevio.AvatarFiles;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import playback.analytics.PatternPartNames;

/**
 * Holds only the context and the FFmpeg controller; each draw and build call creates its own
 * bitmaps, paints and working files.
 */
public final class PromoVideoMaker
{
    /**
     * Stays null when the controller cannot be created, and the three build methods test for null
     * before doing any work.
     */
    public FFmpegController ffmpeg = null;
    public final Context context;

    public PromoVideoMaker(Context context) {
        this.context = context;

        // A failure here is logged, not thrown, so the object can still be used for drawing even
        // though the builds will return at once.
        try {
            this.ffmpeg = new FFmpegController();
        }
        catch (IOException e) {
            Log.e("VideoLabel", "Failed to prepare FFmpegController", e);
        }

        // When the reset_teaser preference is set, the cached teaser of every offline video and
        // both stored personal endings are deleted, so later builds render them again from current
        // data.
        if (AppPrefs.INSTANCE.getPrefs(VidemicApplication.instance).getBoolean("reset_teaser", false)) {
            final VidemicDatabase dao = new VidemicDatabase(context);
            final ArrayList<Video> videos = dao.readVideos(dao.queryOfflineVideos(), false);
            // Each delete has its own try, so a SecurityException on one video does not stop the
            // loop for the rest.
            for ( final Video vid : videos )
                try {
                    vid.getCacheVideoFile().delete();
                } catch (SecurityException e2) {
                    Log.e("VideoLabel", "could not delete teaser");
                }

            try {
                // Deletes the landscape (2) and portrait (1) endings that buildProfileTeaser
                // renders once and then reuses.
                teaserEndingFile(2).delete();
                teaserEndingFile(1).delete();
            } catch (SecurityException e3) {
                Log.e("VideoLabel", "could not delete private promo ending");
            }

            // The flag is cleared after the deletes have been attempted, so the reset runs once
            // each time the preference is set.
            AppPrefs.INSTANCE.setResetTeaser(false);
        }
    }

    // Appends the tracks of the second movie to those of the first and writes the result.
    public static void mergeMovies(final File first, final File second, final File result) throws IOException {
        // The sources are kept in a list so that the outer finally closes every source that was
        // opened, even when the second file fails to parse or the write fails.
        final LinkedList<Movie> movies = new LinkedList<Movie>();
        final LinkedList<FileDataSourceImpl> sources = new LinkedList<FileDataSourceImpl>();
        try {
            try {
                sources.add(new FileDataSourceImpl(first));
                movies.add(MovieCreator.build(sources.getLast()));
                sources.add(new FileDataSourceImpl(second));
                movies.add(MovieCreator.build(sources.getLast()));
            }
            catch (Exception exc) {
                final IOException ie = new IOException("broken mp4 files: " + first + " " + second);
                throw ie;
            }
            final LinkedList<Track> audioChunks = new LinkedList<Track>();
            final LinkedList<Track> videoChunks = new LinkedList<Track>();
            // The movies are visited in list order, first and then second, so each AppendTrack
            // plays the first file's track and then the second file's. A movie without a sound
            // track adds nothing to the audio list: a silent first clip followed by a second clip
            // with sound gives an audio track that holds only the second clip's sound.
            for (final Movie mov : movies) {
                for (final Track track : mov.getTracks()) {
                    if ("soun".equals(track.getHandler())) {
                        audioChunks.add(track);
                    }
                    if ("vide".equals(track.getHandler())) {
                        videoChunks.add(track);
                    }
                }
            }
            final Movie resultingMovie = new Movie();
            // Empty lists are skipped, so the output holds only track kinds present in at least
            // one input, with the video track added before the audio track.
            if (!videoChunks.isEmpty()) {
                resultingMovie.addTrack(new AppendTrack(videoChunks.toArray(new Track[videoChunks.size()])));
            }
            if (!audioChunks.isEmpty()) {
                resultingMovie.addTrack(new AppendTrack(audioChunks.toArray(new Track[audioChunks.size()])));
            }
            // The whole container is built in memory and then written through the file channel,
            // which is closed in the finally block even when the write throws.
            final Container dump = new DefaultMp4Builder().build(resultingMovie);
            final FileOutputStream output = new FileOutputStream(result);
            final FileChannel channel = output.getChannel();
            try {
                dump.writeContainer(channel);
            }
            finally {
                channel.close();
            }
        }
        finally {
            for (final FileDataSourceImpl source : sources) {
                source.close();
            }
        }
    }

    /**
     * Returns a transparent bitmap, imgSize[0] wide and imgSize[1] high, holding one anti-aliased
     * white caption line of size 28 that is meant to be overlaid on the video.
     */
    public static Bitmap drawFooter(String userName, final int[] imgSize) {
        final Bitmap image = Bitmap.createBitmap(imgSize[0], imgSize[1], Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(image);
        final Paint pTitle = new Paint();
        pTitle.setFlags(Paint.ANTI_ALIAS_FLAG);
        pTitle.setColor(Color.WHITE);
        pTitle.setTextAlign(Paint.Align.LEFT);
        pTitle.setTextSize(28.0f);
        // The substitutions run before the "videmic" test, so that test sees the cleaned name:
        // "videmic.com" becomes "videmic" and gets the fixed caption.
        userName = userName.replace(".com", "").replace("boxcarfilms", "Northwind Pictures").replace("slashthemovie", "Harbor Light Feature");
        final String lc = LanguageMapper.getLanguageCode();
        final String prefix;
        // Chooses the connecting word from the language code; "es", "eu" and "fr" share one word,
        // and any code not listed gets "by".
        switch (lc) {
            case "de": {
                prefix = "v.";
                break;
            }
            case "es":
            case "eu":
            case "fr": {
                prefix = "de";
                break;
            }
            case "ru": {
                prefix = "от";
                break;
            }
            default: {
                prefix = "by";
                break;
            }
        }
        if (userName.equals("videmic")) {
            userName = "clipcast.example";
        }
        else {
            userName = "clipcast " + prefix + " " + userName;
        }
        // Landscape frames put the caption at x 150 and 30 px above the bottom edge; other frames
        // use x 10 and 170 px above the bottom. For example, 640x360 draws at (150, 330), and
        // 360x640 draws at (10, 470).
        canvas.drawText(userName, (float)((imgSize[0] > imgSize[1]) ? 150 : 10), (float)((imgSize[0] > imgSize[1]) ? (imgSize[1] - 30) : (imgSize[1] - 140 - 30)), pTitle);
        canvas.save();
        return image;
    }

    /**
     * Maps ort 1 to the stored portrait ending and 2 to the landscape one, both in the teaser
     * directory, where they persist between builds; any other value gives null.
     */
    public static File teaserEndingFile(final int ort) {
        switch (ort) {
            case 1: {
                final File dir = AppPrefs.INSTANCE.getTeaserDir();
                return new File(dir, "private_teaser_ending_portrait.mp4");
            }
            case 2: {
                final File dir = AppPrefs.INSTANCE.getTeaserDir();
                return new File(dir, "private_teaser_ending_landscape.mp4");
            }
            default: {
                return null;
            }
        }
    }

    /**
     * The result depends on ort alone: 2 gives {640, 360}, width first, and every other value
     * gives {360, 640}.
     */
    public static int[] sizeFor(final int size, final int ort) {
        final int[] resSizeAry = new int[2];
        if (ort == 2) {
            resSizeAry[0] = 640;
            resSizeAry[1] = 360;
        }
        else {
            resSizeAry[0] = 360;
            resSizeAry[1] = 640;
        }
        return resSizeAry;
    }

    /**
     * Reads metadata key 9 of the file from getVideoFile(true) and parses it as a long. A value
     * above 30000 gives true, and so does a missing value; for example, "45000" gives true and
     * "12000" gives false. A non-numeric value throws NumberFormatException out of this method.
     */
    public static boolean isLongVideo(final Video vid) {
        final MediaMetadataRetriever meta = new MediaMetadataRetriever();
        try {
            final File file = vid.getVideoFile(true);
            meta.setDataSource(file.getAbsolutePath());
            final String time = meta.extractMetadata(9);
            return time == null || Long.parseLong(time) > 30000L;
        }
        finally {
            // Errors from release are swallowed so that they cannot replace the returned result or
            // an exception already in flight.
            try {
                meta.release();
            }
            catch (Exception e) {}
        }
    }

    /**
     * Lays out from top to bottom a moving y: 100 for a frame 640 high, otherwise 60. The icon
     * fills a 130x130 box at x 112 to 242, then y moves past it, to 230 or 190.
     */
    public final Bitmap drawLiveBanner(final int[] imgSize, final Venue cd) {
        int profImgTop = (imgSize[1] == 640) ? 100 : 60;
        final Bitmap image = Bitmap.createBitmap(imgSize[0], imgSize[1], Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(image);
        final Paint pTitle = new Paint();
        pTitle.setFlags(Paint.ANTI_ALIAS_FLAG);
        final RectF ovalRectF = new RectF(112.0f, (float)profImgTop, 242.0f, (float)(profImgTop + 130));
        profImgTop += 130;
        // Decodes the icon file of cd and stretches it into the box given above.
        final Bitmap poster = BitmapFactory.decodeFile(cd.getIconFile().getAbsolutePath());
        canvas.drawBitmap(poster, (Rect)null, ovalRectF, pTitle);
        // For any title other than "videmicLive", a 46x46 logo is drawn at x 82 to 128, centred on
        // the lower edge of the icon (y - 23 to y + 23).
        if (!cd.title.equals("videmicLive")) {
            final Bitmap logo = BitmapFactory.decodeResource(this.context.getResources(), (int)R.drawable.promo_videmic);
            final RectF logoF = new RectF(82.0f, (float)(profImgTop - 23), 128.0f, (float)(profImgTop - 23 + 46));
            canvas.drawBitmap(logo, (Rect)null, logoF, pTitle);
        }
        // The URL baseline ends 108 px below the icon: 338 for a 640-high frame, otherwise 298.
        profImgTop += 108;
        pTitle.setTextSize(24.0f);
        pTitle.setColor(ContextCompat.getColor(this.context, R.color.dark_blue));
        final String appurl = this.context.getString(R.string.earlybird_url);
        final Rect rectf = new Rect();
        pTitle.getTextBounds(appurl, 0, appurl.length(), rectf);
        pTitle.setFakeBoldText(true);
        // The URL is centred within a 320 px band that starts at x 10; a text 200 px wide starts
        // at (320 - 200) / 2 + 10 = 70.
        canvas.drawText(appurl, (float)((320 - rectf.width()) / 2 + 10), (float)profImgTop, pTitle);
        canvas.save();
        return image;
    }

    /**
     * Draws a landscape profile card on a transparent bitmap: a 128x128 picture at (75, 83), a
     * translucent bar with the name over the bottom 20 px of the picture, then a heading, the
     * location line, up to three place names and the URL.
     */
    public final Bitmap drawProfileLarge(final int[] imgSize, final Bitmap profilePic, final String name, final String cityName, final String quarterName, final ArrayList<Place> places) {
        final String safeCityName = (cityName == null) ? "" : cityName;
        final String safeQuarterName = (quarterName == null) ? "" : quarterName;
        final Bitmap canvasBitmap = Bitmap.createBitmap(imgSize[0], imgSize[1], Bitmap.Config.ARGB_8888);
        final Canvas tempCanvas = new Canvas(canvasBitmap);
        // The picture is scaled to 128x128 without filtering, whatever its aspect ratio.
        final Bitmap shrinkedProfilePic = Bitmap.createScaledBitmap(profilePic, 128, 128, false);
        final Paint pTitle = new Paint();
        pTitle.setFlags(Paint.ANTI_ALIAS_FLAG);
        pTitle.setColor(Color.WHITE);
        tempCanvas.drawBitmap(shrinkedProfilePic, 75.0f, 83.0f, pTitle);
        pTitle.setColor(-7829368);
        pTitle.setAlpha(60);
        tempCanvas.drawRect(75.0f, 191.0f, 203.0f, 211.0f, pTitle);
        pTitle.setColor(Color.WHITE);
        pTitle.setTextSize(15.0f);
        pTitle.setFakeBoldText(false);
        tempCanvas.drawText(name, 85.0f, 207.0f, pTitle);
        final float tempView = 249.0f;
        pTitle.setColor(ContextCompat.getColor(this.context, R.color.dark_blue));
        pTitle.setTextSize(18.0f);
        pTitle.setFakeBoldText(false);
        tempCanvas.drawText(this.context.getString(R.string.profile_places), 75.0f, tempView, pTitle);
        pTitle.setColor(ContextCompat.getColor(this.context, R.color.video_grey));
        pTitle.setTextSize(18.0f);
        // The location line appears only when there is a city name, and it reads "City, Quarter"
        // when the quarter is also non-empty. Null city or quarter names were turned into empty
        // strings above, so they are treated the same as empty.
        if (!safeCityName.isEmpty()) {
            tempCanvas.drawText(PatternPartNames.newBuilder(safeCityName).append(safeQuarterName.isEmpty() ? "" : (", " + safeQuarterName)).toString(), 75.0f, tempView + 22.0f, pTitle);
        }
        // At most the first three places are drawn, trimmed, at baselines 294, 317 and 340, after
        // the location line at 271.
        for (int i = 0; i < places.size() && i < 3; ++i) {
            final String placeName = places.get(i).title.trim();
            tempCanvas.drawText(placeName, 75.0f, tempView + 22.0f + (i + 1) * 23, pTitle);
        }
        // The URL baseline is 249 + 69 + 20 = 338, left-aligned with the rest of the card at x 75.
        final float url_y = tempView + 69.0f;
        pTitle.setTextSize(18.0f);
        pTitle.setColor(ContextCompat.getColor(this.context, R.color.dark_blue));
        final String appurl = this.context.getString(R.string.earlybird_url);
        final Rect rectf = new Rect();
        pTitle.getTextBounds(appurl, 0, appurl.length(), rectf);
        tempCanvas.drawText(appurl, 75.0f, url_y + 20.0f, pTitle);
        tempCanvas.save();
        return canvasBitmap;
    }

    /**
     * Portrait version of the profile card: the picture sits at (116, 130), with smaller text and
     * tighter line spacing, and the URL near the bottom of the frame.
     */
    public final Bitmap drawProfileSmall(final int[] imgSize, final Bitmap profilePic, final String name, final String cityName, final String quarterName, final ArrayList<Place> places) {
        final String safeCityName = (cityName == null) ? "" : cityName;
        final String safeQuarterName = (quarterName == null) ? "" : quarterName;
        final Bitmap canvasBitmap = Bitmap.createBitmap(imgSize[0], imgSize[1], Bitmap.Config.ARGB_8888);
        final Canvas tempCanvas = new Canvas(canvasBitmap);
        final Bitmap shrinkedProfilePic = Bitmap.createScaledBitmap(profilePic, 128, 128, false);
        final Paint pTitle = new Paint();
        pTitle.setFlags(Paint.ANTI_ALIAS_FLAG);
        pTitle.setColor(Color.WHITE);
        tempCanvas.drawBitmap(shrinkedProfilePic, 116.0f, 130.0f, pTitle);
        pTitle.setColor(-7829368);
        pTitle.setAlpha(60);
        tempCanvas.drawRect(116.0f, 268.0f, 244.0f, 258.0f, pTitle);
        pTitle.setColor(Color.WHITE);
        pTitle.setTextSize(13.0f);
        pTitle.setFakeBoldText(false);
        tempCanvas.drawText(name, 126.0f, 274.0f, pTitle);
        final float tempView = 282.0f;
        pTitle.setColor(ContextCompat.getColor(this.context, R.color.dark_blue));
        pTitle.setTextSize(16.0f);
        pTitle.setFakeBoldText(false);
        tempCanvas.drawText(this.context.getString(R.string.profile_places), 116.0f, tempView, pTitle);
        pTitle.setColor(ContextCompat.getColor(this.context, R.color.video_grey));
        pTitle.setTextSize(13.0f);
        if (!safeCityName.isEmpty()) {
            tempCanvas.drawText(PatternPartNames.newBuilder(safeCityName).append(safeQuarterName.isEmpty() ? "" : (", " + safeQuarterName)).toString(), 116.0f, tempView + 18.0f, pTitle);
        }
        // The location line is at baseline 300, and up to three places follow at 319, 338 and 357.
        for (int i = 0; i < places.size() && i < 3; ++i) {
            final String placeName = places.get(i).title.trim();
            tempCanvas.drawText(placeName, 116.0f, tempView + 18.0f + (i + 1) * 19, pTitle);
        }
        pTitle.setTextSize(20.0f);
        pTitle.setColor(ContextCompat.getColor(this.context, R.color.dark_blue));
        final String appurl = this.context.getString(R.string.earlybird_url);
        final Rect rectf = new Rect();
        pTitle.getTextBounds(appurl, 0, appurl.length(), rectf);
        // The URL is centred across a 360 px width at baseline 560; a text 160 px wide starts at x
        // 100.
        tempCanvas.drawText(appurl, (float)((360 - rectf.width()) / 2), 560.0f, pTitle);
        tempCanvas.save();
        return canvasBitmap;
    }

    /**
     * Picks the bundled channel ending by language code, German, Russian or otherwise English, and
     * always in the wide version. The caller owns the returned stream.
     */
    public final InputStream openPromoEnding(final int size) throws IOException {
        final AssetManager assets = this.context.getResources().getAssets();
        final String lc = LanguageMapper.getLanguageCode();
        switch (lc) {
            case "de": {
                return assets.open("files/Promo_Ending_Channel_Default_DE_wide.mp4");
            }
            case "ru": {
                return assets.open("files/Promo_Ending_Channel_Default_RU_wide.mp4");
            }
            default: {
                return assets.open("files/Promo_Ending_Channel_Default_EN_wide.mp4");
            }
        }
    }

    /**
     * Picks the bundled personal ending by language, portrait when ort is 1 and wide for any other
     * value.
     */
    public final InputStream openPersonalEnding(final int ort) throws IOException {
        final AssetManager assets = this.context.getResources().getAssets();
        final String lc = LanguageMapper.getLanguageCode();
        switch (lc) {
            case "de": {
                return assets.open((ort == 1) ? "files/Promo_Ending_Personal_Default_DE_portrait.mp4" : "files/Promo_Ending_Personal_Default_DE_wide.mp4");
            }
            case "ru": {
                return assets.open((ort == 1) ? "files/Promo_Ending_Personal_Default_RU_portrait.mp4" : "files/Promo_Ending_Personal_Default_RU_wide.mp4");
            }
            default: {
                return assets.open((ort == 1) ? "files/Promo_Ending_Personal_Default_EN_portrait.mp4" : "files/Promo_Ending_Personal_Default_EN_wide.mp4");
            }
        }
    }

    /**
     * Silently does nothing when the FFmpeg controller could not be created. Its working files are
     * named after the video, as imports (WorkManager) build promo videos side by side.
     */
    public final void buildPromoVideo(final Video vid, final String name, final File transcodedFile) {
        if (this.ffmpeg == null) {
            return;
        }
        final File srcVideo = vid.getVideoFile(true);
        // All working files except the system temp copy sit in the app's files directory.
        final File tempTargetHorizontal = new File(this.context.getFilesDir(), vid.fingerprint.hash + "_l.mp4");
        final File labelFile = new File(this.context.getFilesDir(), vid.fingerprint.hash + "_label.png");
        final File targetStream = vid.getCacheVideoFile();
        final File tempEnding = new File(this.context.getFilesDir(), vid.fingerprint.hash + "_p.mp4");
        // The frame size follows the video's orientation; the first argument does not change the
        // result.
        final int[] imgSize = sizeFor(2, vid.getOrientation());
        File endingVertical = null;
        try {
            // The temp copy is created in the system temp directory and deleted in the finally
            // block whatever the outcome.
            endingVertical = File.createTempFile("promoVideoBase", ".mp4");
            final Bitmap footer = drawFooter(name, imgSize);
            final FileOutputStream fos = new FileOutputStream(labelFile);
            footer.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            footer.recycle();
            AppPrefs.INSTANCE.isCorporate();
            // Burns the footer PNG into the source video, writing the result to
            // tempTargetHorizontal, the first part of the output.
            this.ffmpeg.overlay(srcVideo, labelFile, imgSize, false, tempTargetHorizontal);
            // With a transcoded file, a copy of it is transcoded without an image to the video's
            // orientation and appended after the overlaid clip. Without one, the overlaid clip
            // alone becomes the cache file, and a failed copy is ignored.
            if (transcodedFile != null) {
                FileUtils.copyFile(transcodedFile, endingVertical);
                this.ffmpeg.transcode(endingVertical, null, tempEnding, vid.getOrientation());
                mergeMovies(tempTargetHorizontal, tempEnding, targetStream);
            }
            else {
                try {
                    FileUtils.copyFile(tempTargetHorizontal, targetStream);
                }
                catch (IOException ex2) {}
            }
        }
        catch (IOException ex3) {
            return;
        }
        catch (InterruptedException ex4) {
            return;
        }
        catch (NullPointerException ex5) {
            return;
        }
        finally {
            if (endingVertical != null) {
                endingVertical.delete();
            }
        }
        // The other temporary files are removed only when the build finished without an exception;
        // the catch blocks above return first.
        labelFile.delete();
        tempTargetHorizontal.delete();
        tempEnding.delete();
        if (endingVertical != null) {
            endingVertical.delete();
        }
        // In corporate mode the finished teaser is also copied to the public Movies folder.
        if (AppPrefs.INSTANCE.isCorporate()) {
            final File fileDir = Environment.getExternalStoragePublicDirectory("Movies");
            // The file name is the formatted time with a 12-hour hour field, then the title, then
            // " Teaser.mp4".
            final String timeStamp = DateFormat.format("yyyy-MM-dd hh:mm", new Date()) + " " + vid.title + " Teaser.mp4";
            final File teaserFile = new File(fileDir, timeStamp);
            Environment.getExternalStoragePublicDirectory("Movies").mkdirs();
            try {
                FileUtils.copyFile(targetStream, teaserFile);
            }
            catch (IOException ex6) {}
            // The media scan makes the copy visible to other media apps, and it runs even when the
            // copy failed.
            MediaScannerConnection.scanFile(this.context, new String[] { teaserFile.toString() }, null, null);
        }
    }

    /**
     * Joins the captioned video with the bundled channel ending, on which the channel banner is
     * drawn. Any I/O, interrupt or null failure returns quietly.
     */
    public final void buildTeaser(final Video video, final int targetResolution) {
        if (this.ffmpeg == null) {
            return;
        }
        final VidemicDatabase dao = new VidemicDatabase(this.context);
        // The channel is looked up from the video's tags, and its icon and title feed
        // drawLiveBanner. A null result leads to a NullPointerException there, which ends the
        // build through its catch.
        final Venue cd = dao.getChannelByTag(video.tags);
        final File sourceFile = video.getVideoFile(true);
        // The footer caption is built from the video's owner field, not from its title.
        final String videoTitle = video.owner;
        // The working files have fixed names, the same ones buildProfileTeaser uses, so two teaser
        // builds running at once would write to the same files.
        final File concatFileHorizontal = new File(this.context.getFilesDir(), "video_l.mp4");
        final File labelFile = new File(this.context.getFilesDir(), "videolabel.png");
        final File concatFileVertical = new File(this.context.getFilesDir(), "video_p.mp4");
        final File targetStream = video.getCacheVideoFile();
        final File promoImageFile = new File(this.context.getFilesDir(), "promo.png");
        final int[] imgSize = sizeFor(targetResolution, video.getOrientation());
        File endingVertical = null;
        try {
            endingVertical = File.createTempFile("promoVideoBase", ".mp4");
            // The ending is chosen by language only; targetResolution is passed on but does not
            // change which asset is opened.
            final InputStream endingIn = this.openPromoEnding(targetResolution);
            FileUtils.copyInputStreamToFile(endingIn, endingVertical);
            final Bitmap footer = drawFooter(videoTitle, imgSize);
            final FileOutputStream fos = new FileOutputStream(labelFile);
            footer.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            footer.recycle();
            AppPrefs.INSTANCE.isCorporate();
            this.ffmpeg.overlay(sourceFile, labelFile, imgSize, true, concatFileHorizontal);
            final Bitmap imgProf = this.drawLiveBanner(imgSize, cd);
            final FileOutputStream fos2 = new FileOutputStream(promoImageFile);
            imgProf.compress(Bitmap.CompressFormat.PNG, 100, fos2);
            fos2.close();
            imgProf.recycle();
            // The ending is transcoded to the video's orientation with the banner PNG added, and
            // it becomes the second part of the merged output.
            this.ffmpeg.transcode(endingVertical, promoImageFile, concatFileVertical, video.getOrientation());
            mergeMovies(concatFileHorizontal, concatFileVertical, targetStream);
        }
        catch (IOException ex2) {
            return;
        }
        catch (InterruptedException ex3) {
            return;
        }
        catch (NullPointerException ex4) {
            return;
        }
        finally {
            if (endingVertical != null) {
                endingVertical.delete();
            }
        }
        // Working files are removed only after a successful build, because each catch block
        // returns before this point.
        labelFile.delete();
        endingVertical.delete();
        concatFileVertical.delete();
        promoImageFile.delete();
        concatFileHorizontal.delete();
        if (AppPrefs.INSTANCE.isCorporate()) {
            final File fileDir = Environment.getExternalStoragePublicDirectory("Movies");
            final String timeStamp = DateFormat.format("yyyy-MM-dd hh:mm", new Date()) + " " + video.title + " Teaser.mp4";
            final File teaserFile = new File(fileDir, timeStamp);
            Environment.getExternalStoragePublicDirectory("Movies").mkdirs();
            try {
                FileUtils.copyFile(targetStream, teaserFile);
            }
            catch (IOException ex5) {}
            MediaScannerConnection.scanFile(this.context, new String[] { teaserFile.toString() }, null, null);
        }
    }

    /**
     * Builds a teaser that ends with a personal profile card. Videos longer than 30 s, or of
     * unknown length, get the stored personal ending appended; shorter ones get only the footer.
     */
    public final void buildProfileTeaser(final Video video, final int targetResolution) {
        if (this.ffmpeg == null) {
            return;
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        final VidemicDatabase dao = new VidemicDatabase(this.context);
        final File sourceFile = video.getVideoFile(true);
        final String name = AppPrefs.INSTANCE.getDisplayName();
        final String videoTitle = video.owner;
        // The city id comes from the default preferences, with -1 as the fallback. Quarters are
        // looked up only when that city is found, and the first one gives the quarter name.
        final int userCity = prefs.getInt("city", -1);
        final City city = dao.getCityById(userCity);
        final List<Place> quarters = (city != null) ? dao.getPlacesByCategoryKeys(1, new String[] { "quarters" }) : new ArrayList<Place>();
        final String quarterName = quarters.isEmpty() ? "" : quarters.get(0).title;
        // Only the first three of these places are drawn on the card.
        final ArrayList<Place> places = dao.getPlacesByCategoryKeys(3, new String[] { "universities", "hangouts" });
        final File profPicFile = AvatarFiles.getAvatarFile(this.context);
        Bitmap profilePic;
        // The saved avatar is used when its file exists; otherwise the bundled default picture is
        // used.
        if (profPicFile.exists()) {
            profilePic = BitmapFactory.decodeFile(profPicFile.getAbsolutePath());
        }
        else {
            profilePic = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.profile_picture_default);
        }
        final File concatFileHorizontal = new File(this.context.getFilesDir(), "video_l.mp4");
        // The stored ending for this orientation. An orientation other than 1 or 2 gives null,
        // which leads to a NullPointerException that the catch below handles by returning.
        final File srcEndingVertical = teaserEndingFile(video.getOrientation());
        final File targetStream = video.getCacheVideoFile();
        final File labelFile = new File(this.context.getFilesDir(), "videolabel.png");
        final File promoImageFile = new File(this.context.getFilesDir(), "promo.png");
        final int[] imgSize = sizeFor(targetResolution, video.getOrientation());
        File endingVertical = null;
        try {
            endingVertical = File.createTempFile("promoVideoBase", ".mp4");
            final InputStream endingIn = this.openPersonalEnding(video.getOrientation());
            FileUtils.copyInputStreamToFile(endingIn, endingVertical);
            final Bitmap footer = drawFooter(videoTitle, imgSize);
            final FileOutputStream fos = new FileOutputStream(labelFile);
            footer.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            footer.recycle();
            if (isLongVideo(video)) {
                this.ffmpeg.overlay(sourceFile, labelFile, imgSize, true, concatFileHorizontal);
                // The personal ending is rendered once and reused until it is reset.
                if ((!srcEndingVertical.exists()) || (srcEndingVertical.length() == 0L)) {
                    // Landscape videos get the large card and all other orientations the small
                    // one.
                    final Bitmap imgProf = (video.getOrientation() == 2) ? this.drawProfileLarge(imgSize, profilePic, name, (city != null) ? city.title : "", quarterName, places) : this.drawProfileSmall(imgSize, profilePic, name, (city != null) ? city.title : "", quarterName, places);
                    final FileOutputStream fos2 = new FileOutputStream(promoImageFile);
                    imgProf.compress(Bitmap.CompressFormat.PNG, 100, fos2);
                    fos2.close();
                    imgProf.recycle();
                    this.ffmpeg.transcode(endingVertical, promoImageFile, srcEndingVertical, video.getOrientation());
                }
                // The stored ending is not deleted after the merge, so later builds reuse it until
                // the constructor's reset removes it.
                mergeMovies(concatFileHorizontal, srcEndingVertical, targetStream);
            }
            else {
                // Short videos get only the footer overlay, and that clip alone becomes the cache
                // file.
                this.ffmpeg.overlay(sourceFile, labelFile, imgSize, true, concatFileHorizontal);
                FileUtils.copyFile(concatFileHorizontal, targetStream);
            }
            endingVertical.delete();
        }
        catch (IOException ex2) {
            return;
        }
        catch (InterruptedException ex3) {
            return;
        }
        catch (NullPointerException ex4) {
            return;
        }
        finally {
            if (endingVertical != null) {
                endingVertical.delete();
            }
        }
        // These working files are deleted only after a successful build; the stored ending is
        // kept.
        concatFileHorizontal.delete();
        labelFile.delete();
        promoImageFile.delete();
    }
}
