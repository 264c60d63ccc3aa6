/*
 * Turns an imported mp4 into a Video, then registers it and packs its fields for a background
 * worker. loadVideoInfo first looks for a JSON sidecar named after the export file. Without one,
 * it reads the iTunes-style metadata atoms through mp4parser and fills every missing field with a
 * default. buildExportData takes the resulting Video and rejects duplicates and overlong clips.
 * Otherwise it copies or creates thumbnails, inserts the row into VideoDatabase and returns an
 * unbuilt WorkManager Data.Builder.
 */
package velmevio

import android.content.Context
import android.widget.Toast
import androidx.work.Data
import app.db.VideoDatabase
import app.helpers.AppPrefs
import app.helpers.ConnectivityUtils
import app.helpers.VideoHash
import app.videos.Video
import app.videos.VideoInfo
import com.coremedia.iso.IsoFile
import com.coremedia.iso.boxes.Box
import com.coremedia.iso.boxes.apple.AppleItemListBox
import com.googlecode.mp4parser.boxes.apple.AppleCommentBox
import com.googlecode.mp4parser.boxes.apple.AppleNameBox
import com.googlecode.mp4parser.boxes.apple.AppleRecordingYear2Box
import com.googlecode.mp4parser.boxes.apple.AppleRecordingYearBox
import com.googlecode.mp4parser.util.Path
import de.talbelor.R
import de.talbelor.VidemicApplication
import de.talbelor.activities.VideoExportActivity
import de.talbelor.services.VelmeVioWorker
import org.apache.commons.io.FileUtils
import org.apache.commons.io.FilenameUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.charset.Charset
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

object VideoImporter {

    @JvmStatic
    fun getMetadataFile(file: File): File {
        val dir = file.parent
        // Four characters are stripped without checking the extension, so "clip.mp4" maps to
        // ".clip.json" in the same directory. A name shorter than four characters makes substring
        // throw.
        val filename = file.name.substring(0, file.name.length - ".mp4".length)
        return File(dir, ".$filename.json")
    }

    @JvmStatic
    @Throws(IOException::class, JSONException::class)
    fun loadVideoInfo(file: File, exportFile: File): Video? {
        // The sidecar is looked up beside exportFile, not beside the file being imported.
        val metadataFile = this.getMetadataFile(exportFile)

        // Metadata stored beside the exported file
        var jsonObj: JSONObject? = null

        if (metadataFile.exists()) {
            val jsonByte = metadataFile.readBytes()
            val json = String(jsonByte, Charset.forName("UTF-8"))
            // Malformed JSON counts as no sidecar, so tag reading takes over. Read errors from
            // readBytes still propagate.
            try {
                val jsonToken = JSONTokener(json).nextValue()
                jsonObj = jsonToken as JSONObject
            } catch (e: JSONException) {
                jsonObj = null
            }
        }

        if (jsonObj != null) {
            // metadata file exists, use overwrite information

            val video = Video(jsonObj, 1, Date())
            video.setAttribute("importpath", file.absolutePath)
            return video
        }

        // no metadata file, read the tags of the video file
        val absolutePath = file.absolutePath
        val videofile = File(absolutePath)
        if (!videofile.exists()) {
            throw FileNotFoundException("File $absolutePath not exists")
        }
        if (!videofile.canRead()) {
            throw IllegalStateException("No write permissions to read file $absolutePath")
        }
        val isoFile = IsoFile(absolutePath)
        val info: VideoInfo?
        try {
        // This is the path to the iTunes-style item list. When the list is absent, info stays null
        // and every field below takes its default.
        val itemList: Box? = Path.getPath(isoFile, "/moov[0]/udta[0]/meta[0]/ilst")

        if (itemList == null) {
            info = null
        } else {
            info = VideoInfo()
            val tagInfo = itemList as AppleItemListBox
            Path.getPath<Box>(tagInfo, "©nam")?.let { info.title = (it as AppleNameBox).value }
            val comment = Path.getPath<Box>(tagInfo, "©cmt")
                    ?.let { (it as AppleCommentBox).value }
            if (comment != null) {

                // Trailing empty pieces are dropped. So "tags=a b;views=3;" gives two pairs, while
                // "a=b;" gives one and is ignored, like a comment with no ';'.
                val pairs = comment.split(";".toRegex()).dropLastWhile { it.isEmpty() }

                // a comment without ';' carries no key=value pairs
                if (pairs.size != 1) {
                    for (pair in pairs) {
                        // Only the first two pieces count, so "k=a=b" yields value "a". A key
                        // without '=' gets "". Unknown keys are skipped. A non-numeric likes or
                        // views makes toInt throw, and that exception leaves the method.
                        val keyVal = pair.split("=")
                        val key = keyVal[0].trim()
                        val value = if (keyVal.size > 1) keyVal[1].trim() else ""
                        when (key) {
                            "tags" -> info.tags = value
                            "nickname" -> info.nickname = value
                            "access" -> info.access = value
                            "uploads" -> info.uploads = value
                            "likes" -> info.likes = value.toInt()
                            "views" -> info.views = value.toInt()
                        }
                    }
                }
            }
            Path.getPath<Box>(tagInfo, "©day")?.let { box ->
                if (box is AppleRecordingYear2Box) {
                    try {
                        // kk reads hours 1 to 24, and the trailing Z is a literal, so the text is
                        // always read as UTC.
                        val df = SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss'Z'", Locale.US)
                        df.timeZone = TimeZone.getTimeZone("UTC")

                        val date = df.parse(box.value)
                        info.createdAt = date
                    } catch (e: ParseException) {
                        // leave the date unset
                    }

                } else if (box is AppleRecordingYearBox) {
                    info.createdAt = box.date
                }
            }
        }
        } finally {
            // Closing in finally releases the file even when a cast above throws.
            isoFile.close()
        }

        var ownerName = AppPrefs.getDisplayName()
        var ownerId = AppPrefs.getTagName()
        val nickname = info?.nickname
        // A non-empty nickname that differs from the local display name marks the video as someone
        // else's, so the local owner id is cleared.
        if (nickname != null && nickname != "" && nickname != ownerName) {
            ownerName = nickname
            ownerId = ""
        }

        var title: String = info?.title ?: ""
        // With info present, spaces are stripped from its tags, so "a, b" becomes "a,b".
        var tags: String = info?.let { it.tags.replace(" ", "") } ?: ""
        val views: Int = info?.views ?: 0
        val videoDate: Date = info?.createdAt ?: Date()

        if (title == "") {
            val fileName = FilenameUtils.getBaseName(file.name)

            // camera default names and plain numbers get a generic title
            val videoName: String
            // Camera-style names such as "IMG_1234" get the generic title. Names made only of
            // digits, dashes, underscores and whitespace, such as "123_456", get it too. Anything
            // else keeps its base name with underscores turned into spaces, so "my_trip" becomes
            // "my trip".
            if (fileName.lowercase().startsWith("img_", false)
                    || fileName.lowercase().startsWith("mov_")
                    || fileName.lowercase().startsWith("vid_")) {
                videoName = VidemicApplication.instance.getString(R.string.videmic_video)
            } else {
                val regex = "^[0-9\\-_\\s]*$"
                val pattern = Pattern.compile(regex)
                val matcher = pattern.matcher(fileName)
                if (!matcher.matches()) {
                    videoName = fileName.replace("_", " ")
                } else {
                    videoName = VidemicApplication.instance.getString(R.string.videmic_video)
                }
            }
            title = videoName
        }
        if (tags == "") {
            tags = VidemicApplication.instance.getString(R.string.default_video_tag)
        }

        try {
            // Any exception, including from VideoHash.fromFile, turns into a null result instead
            // of propagating.
            val video = Video(VideoHash.fromFile(file), Date(0), views, videoDate,
                    ownerName, ownerId, title, tags, "my_videos", 1, Date(), 0, 0)
            video.setAttribute("importpath", file.absolutePath)
            return video
        } catch (e: Exception) {
            return null
        }

    }

    @JvmStatic
    fun buildExportData(context: Context, video: Video, path: File, pathExport: File): Data.Builder? {
        // Check if video is already in DB or has already reached the limit
        val db = VideoDatabase(context)

        // A video whose fingerprint is already stored is rejected with a toast. Nothing is written
        // in that case.
        if (db.videoExists(video.fingerprint, false, 0)) {
            Toast.makeText(context, R.string.videmic_import_video_exists, Toast.LENGTH_LONG).show()
            return null
        }

        // Clips for which getDuration reports more than 1800 are rejected before any file or
        // database work.
        if (ConnectivityUtils.getDuration(path) > 1800) {
            // not going to import this
            Toast.makeText(context, R.string.videmic_import_limit_explain, Toast.LENGTH_LONG).show()
            return null
        }

        val videoDir = pathExport

        // A PNG already present in the export directory is copied to the video's cached thumbnail
        // before thumbnails are generated.
        val pngImageFile = VideoExportActivity.ExportHelper.getPngFile(videoDir)
        if (pngImageFile.exists()) {
            FileUtils.copyFile(pngImageFile, video.cacheThumbnailFile)
        }


        val ok = VelmeVioWorker.Companion.createThumbnails(context, path, video)
        // A thumbnail failure aborts before the insert, so no database row is left behind.
        if (!ok) {
            return null
        }
        // type is set before insertVideo so the stored row carries it.
        video.type = 10
        // The row is inserted before the builder is returned, so it stays stored even if the
        // caller never enqueues the work.
        db.insertVideo(video, false, false)


        // Collect the import parameters

        val params = Data.Builder()
        params.putString("sha-256", video.fingerprint.hash)
        params.putString("video_path", path.absolutePath)
        params.putString("export_video_path", pathExport.absolutePath)
        params.putString("title", video.title)

        params.putString("tag", video.tags)
        params.putString("category", video.category)
        params.putString("access", video.getSharedWith())
        params.putString("owner", video.owner)
        params.putString("owner_id", video.ownerId)
        val views = video.views
        // Numeric values keep their types (Integer, Long) for the worker. The date is epoch milliseconds.
        params.putInt("views", views)
        params.putInt("likes", video.getLikes())
        params.putLong("date", video.creationTime.time)

        return params
    }
}
