/*
 * Binds a list of Video objects into Android list rows, filling the title, owner or channel label,
 * stats, download status overlays and cancel controls. Each getView call first resets the row. It
 * then starts two background tasks on separate two-thread pools: one finds a thumbnail and a
 * duration, the other fetches view and share counts over HTTPS and stores them in the database.
 * Both tasks stamp the row view's tag with the video's fingerprint and apply results only if the
 * tag still matches, so a recycled row that now shows another video ignores stale results.
 * bindVideoDetails is shared by getView and the stats task, and download progress and cancellation
 * state come from the P2pSyncManager singleton.
 */
package app.videoedit

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.Uri
import android.os.AsyncTask
import android.text.SpannableStringBuilder
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.util.Log
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import app.db.User
import app.db.Venue
import app.db.VidemicDatabase
import app.db.VideoDatabase

import app.helpers.AppPrefs
import app.helpers.ConnectivityUtils

import app.tracking.TrackingController

import app.videos.Video

import app.rest.P2pSyncManager

import de.talbelor.R
import de.talbelor.VidemicApplication
import de.talbelor.activities.ChannelActivity

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

import org.json.JSONException
import org.json.JSONObject

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import javax.net.ssl.HttpsURLConnection

/**
 * A null listener hides the overflow button, a non-null tintColor overrides the overlay and
 * progress colours, and channelMode changes how grouped live videos are shown.
 */
class VideoAdapter(
    private val context: Context, private val itemLayout: Int, videos: ArrayList<Video>,
    private val listener: OverflowListener?, private val tintColor: Int?, advertisementList: List<Video>,
    private val channelMode: Boolean
) : ArrayAdapter<Video>(context, itemLayout, videos) {

    /**
     * Receives the overflow button that was clicked and the adapter position captured when the row
     * was bound.
     */
    interface OverflowListener {
        fun onOverflowClick(v: View, position: Int)
    }

    /**
     * Videos found here by contains, so by Video equality, get an advertisement badge and have
     * their download area hidden in bindVideoDetails.
     */
    private var advertisements: ArrayList<Video> = ArrayList()
    /**
     * The views of the download progress area, always shown or hidden together.
     */
    private val downloadIds = intArrayOf(
        R.id.download_spacer,
        R.id.download_bar_placeholder_text,
        R.id.download_bar
    )
    /**
     * Set back to VISIBLE at the start of every getView, so a recycled row starts from a full
     * state before per-video hiding.
     */
    private val itemIds = intArrayOf(
        R.id.thumbnail,
        R.id.video_new,
        R.id.duration,
        R.id.download_spacer,
        R.id.download_overlay_text,
        R.id.download_bar_placeholder_text,
        R.id.download_bar,
        R.id.progress_bar
    )
    /**
     * Forced visible on every bind and after a download is cancelled, because the download
     * controls can hide parts of this area.
     */
    private val metadataIds =
        intArrayOf(R.id.title, R.id.tags, R.id.age_and_size, R.id.stats)
    /**
     * Kept apart from the stats pool, so slow network requests cannot delay thumbnail decoding.
     */
    private val thumbnailExecutor: ThreadPoolExecutor
    private val statsExecutor: ThreadPoolExecutor
    private val videoStore: VidemicDatabase = VidemicDatabase(context)
    private val apiClient: TrackingController

    /**
     * Each pool has a fixed size of two threads and an unbounded queue, so extra tasks wait in the
     * queue and are never rejected.
     */
    init {
        thumbnailExecutor = ThreadPoolExecutor(
            2, 2, 10, TimeUnit.SECONDS, LinkedBlockingQueue(),
            sThreadFactory
        )
        statsExecutor = ThreadPoolExecutor(
            2, 2,
            10, TimeUnit.SECONDS, LinkedBlockingQueue(), sThreadFactory
        )
        // Core and maximum size are both 2, so without this the idle threads of both pools would
        // stay alive as long as the adapter does; with it they exit after 10 seconds idle.
        thumbnailExecutor.allowCoreThreadTimeOut(true)
        statsExecutor.allowCoreThreadTimeOut(true)
        apiClient = TrackingController(context)
        // Copies the given entries into this adapter's own list, so later changes to the caller's
        // list are not seen here.
        advertisements.addAll(advertisementList)
    }

    /**
     * Works out a duration in its background step and picks a thumbnail file, preferring the
     * cached thumbnail, then a fetch for some types, then the channel icon, and returns both as a
     * Pair.
     */
    inner class ThumbnailLoadTask(
        private val context: Context, private val view: View, private val video: Video,
        private val channelInfo: Venue?
    ) : AsyncTask<Void, Void, Pair<Int, Bitmap?>>() {

        init {
            // Runs on the thread that builds the task, so the tag is stamped before the task is
            // queued; onPostExecute compares against it.
            view.tag = video.fingerprint
        }

        /**
         * Returns duration 0 when there is no local file or when the video is a live group outside
         * channel mode.
         */
        override fun doInBackground(vararg voids: Void): Pair<Int, Bitmap?> {
            return try {
                var duration = 0
                val videoFile = video.getVideoFile(true)
                if (videoFile.exists() && (!video.isLive || channelMode)) {
                    duration = ConnectivityUtils.getDuration(videoFile)
                }
                var file = video.cacheThumbnailFile
                // When no cached thumbnail exists, types 0, 3 and 4 fetch through P2pSyncManager
                // and read the cache path again; other types fall back to the channel icon if a
                // channel is known.
                if (!file.exists()) {
                    val type = video.type
                    if (type == 0 || type == 3 || type == 4) {
                        P2pSyncManager.fetchVideoFile(context, video)
                        file = video.cacheThumbnailFile
                    } else if (channelInfo != null) {
                        file = channelInfo.iconFile
                    }
                }
                // Only non-empty files are decoded; decodeFile gives null for data it cannot read,
                // which the UI shows as the missing-thumbnail placeholder.
                val bitmap = if (file.exists() && file.length() > 0) {
                    BitmapFactory.decodeFile(file.absolutePath)
                } else null
                Pair(duration, bitmap)
            } catch (e: RuntimeException) {
                Log.e("VideoAdapter", "Failed to load video size and thumbnail")
                Pair(0, null)
            }
        }

        override fun onPostExecute(data: Pair<Int, Bitmap?>) {
            // Drops the result if the row was rebound to another video while the task was running.
            if (view.tag == video.fingerprint) {
                val duration = view.findViewById<TextView>(R.id.duration)
                val thumbnail = view.findViewById<ImageView>(R.id.thumbnail)
                val placeholder = view.findViewById<View>(R.id.thumbnail_missing)
                val progressBar = view.findViewById<View>(R.id.progress_bar)
                // Type 10 rows keep their progress_bar, matching the importing overlay that
                // getView sets for that type.
                if (video.type != 10) {
                    progressBar.visibility = View.GONE
                }
                // A zero duration hides the label; a duration of 95, for example, is passed to
                // formatDuration and shown.
                if (data.first != 0) {
                    duration.text = ConnectivityUtils.formatDuration(data.first)
                    duration.visibility = View.VISIBLE
                } else {
                    duration.visibility = View.GONE
                }
                thumbnail.setImageBitmap(data.second)
                placeholder.visibility = if (data.second == null) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Fetches server stats for one video and then redraws the row's metadata through
     * bindVideoDetails.
     */
    inner class StatsFetchTask(
        private val context: Context, private val view: View, private val video: Video,
        private val apiClient: TrackingController
    ) : AsyncTask<Void, Void, Void?>() {

        init {
            view.tag = video.fingerprint
        }

        /**
         * Requests only when the network is up, the video has no children and its active flag is
         * set; the flag is cleared after the attempt, whatever the outcome.
         */
        override fun doInBackground(vararg voids: Void): Void? {
            if (ConnectivityUtils.isNetworkAvailable(context)) {
                if (video.children.isEmpty() && video.active) {
                    val url =
                        "https://svc2.service.example/api/stats/${video.fingerprint.hash}"
                    val tag = apiClient.logTag
                    val appContext = apiClient.appContext
                    val context = apiClient.context
                    // New database helpers built from apiClient's context, apart from the
                    // adapter's videoStore.
                    val videoStore = VidemicDatabase(context)
                    val videoCache = VideoDatabase(context)
                    var connection: HttpsURLConnection? = null
                    try {
                        connection = URL(url).openConnection() as HttpsURLConnection
                        TrackingController.ApiClient.applyRequestHeaders(connection, appContext)
                        connection.requestMethod = "GET"
                        connection.doInput = true
                        connection.doOutput = false
                        // Any status other than 200 skips the update, but onPostExecute still
                        // redraws the row.
                        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                            val builder = StringBuilder()

                            // Lines are joined with no separator, which leaves a single-line JSON
                            // body unchanged.
                            val bufferedReader = BufferedReader(InputStreamReader(connection.inputStream))
                            var line = bufferedReader.readLine()
                            while (line != null) {
                                builder.append(line)
                                line = bufferedReader.readLine()
                            }
                            bufferedReader.close()

                            val responseStr = builder.toString()
                            // An empty body leaves the stored counts untouched; a body missing
                            // "views" or "shares" throws JSONException, which is logged below.
                            if (responseStr.isNotEmpty()) {
                                val jsonObject = JSONObject(responseStr)
                                // Server views plus the local view count, e.g. 40 remote and 3
                                // local gives 43.
                                video.views = jsonObject.getInt("views") + videoCache.getViewCount(video)
                                // Stored as a string: server shares plus the local Facebook likes
                                // for the current tag name, or 0 if that entry is absent; e.g. 5
                                // shares and 2 likes give "7".
                                video.setAttribute(
                                    "likes",
                                    (jsonObject.getInt("shares")
                                            + (videoStore.getFacebookLikes(video)[AppPrefs.getTagName()] ?: 0)).toString()
                                )
                                videoStore.updateVideo(video, false)
                            }
                        }
                    } catch(e: IOException) {
                        Log.e(tag, "Failed to get offline stats", e)
                    } catch(e: JSONException) {
                        Log.e(tag, "Failed to parse offline stats", e)
                    } catch(t: Throwable) {
                        Log.e(tag, "Unknown error while parsing offline stats", t)
                    } finally {
                        connection?.disconnect()
                    }
                    // Prevents another fetch for this Video object on later binds unless something
                    // sets active back to true.
                    video.active = false
                }
            }
            return null
        }

        override fun onPostExecute(unused: Void?) {
            // Redraws the details only if the row still shows this video, so the new counts
            // appear.
            if (view.tag == video.fingerprint) {
                bindVideoDetails(view, video)
            }
        }
    }

    /**
     * Fills the secondary text view (R.id.tags) with one of four labels, in order: the ad-mode
     * visibility icon and sharing label, the own-video label, the owner's name, or the channel's
     * name. Stats, age and the advertisement override follow.
     */
    fun bindVideoDetails(view: View, video: Video) {
        val badge = view.findViewById<TextView>(R.id.video_new)
        val stats = view.findViewById<TextView>(R.id.stats)
        val status = view.findViewById<View>(R.id.download_overlay_text)
        val title = view.findViewById<TextView>(R.id.tags)
        val age = view.findViewById<TextView>(R.id.age_and_size)
        val channelImage = view.findViewById<ImageView>(R.id.channel_image)
        val channelImageWrapper = view.findViewById<View>(R.id.channel_image_card)
        val cancelGroup = view.findViewById<Group>(R.id.cancel_download_button_group)
        val channelInfo = videoStore.getChannelByTag(video.tags)

        // Hidden first, then shown only for grouped live videos outside channel mode and for
        // advertisements.
        badge.visibility = View.GONE
        val childVideos = video.children
        if (video.isLive && !channelMode) {
            badge.visibility = View.VISIBLE
            // Counts the parent as well, e.g. 2 children show as a group of 3.
            badge.text = context.getString(R.string.videmic_video_group, childVideos.size + 1)
            status.visibility = View.GONE
        }
        channelImageWrapper?.visibility = View.GONE
        if (AppPrefs.isAdMode()) {

            // The leading space is the placeholder character that the ImageSpan covers (range 0 to
            // 1).
            val builder = SpannableStringBuilder()
            builder.append(" ")

            val icon =
                if (video.sharedWith.equals("all") || video.published) {
                    title.setTypeface(title.typeface, Typeface.BOLD)
                    context.resources.getDrawable(R.drawable.ic_outline_visibility_24)
                } else {
                    title.setTypeface(title.typeface, Typeface.NORMAL)
                    context.resources.getDrawable(R.drawable.ic_outline_visibility_off_24)
                }
            // Scales the icon to one text line so it sits in line with the label.
            icon.setBounds(0, 0, title.lineHeight, title.lineHeight)

            // For a grouped live video outside channel mode, no span or label is added, so the
            // text is just the single space.
            if (!video.isLive || channelMode) {
                builder.setSpan(ImageSpan(icon), 0, 1, 0)
                builder.append(" ")
                builder.append(video.getSharingLabel(true, context))
            }

            title.text = builder
        } else if (AppPrefs.getTagName() == video.ownerId) {
            val builder = SpannableStringBuilder()
            builder.append(" ")
            builder.setSpan(
                ImageSpan(context, R.drawable.ic_own_video, DynamicDrawableSpan.ALIGN_BASELINE),
                0, 1, 0
            )
            builder.append(" ")
            builder.append(context.getString(R.string.more_info, video.getSharingLabel(false, context)))
            title.text = builder
        } else if (channelInfo == null) {
            title.text = context.getString(R.string.videmic_video_label_owner, video.owner)
        } else {
            // Titles longer than 13 characters use the short format string; a 14-character title
            // takes this branch.
            if (channelInfo.title.length > 13) {
                title.text = context.getString(R.string.videmic_video_label_owner_short, channelInfo.title)
            } else {
                title.text = context.getString(R.string.videmic_video_label_owner, channelInfo.title)
            }
            // Only layouts that contain the channel image card show the icon and open
            // ChannelActivity with the channel's tag on click.
            if (channelImageWrapper != null) {
                channelImageWrapper.visibility = View.VISIBLE
                channelImage.setImageURI(Uri.fromFile(channelInfo.iconFile))
                channelImage.setOnClickListener {
                    val intent = Intent(context, ChannelActivity::class.java)
                    intent.putExtra("extra_channel", channelInfo.tag)
                    context.startActivity(intent)
                }
            }
        }
        val statsText = video.getStatsText(context)
        // Layouts without a stats view get the stats appended to the tags text after a middle dot.
        if (stats != null) {
            stats.text = statsText
        } else {
            title.text = title.text.toString() + " · " + statsText
        }
        // The age text is only the group count, for grouped live videos outside channel mode;
        // otherwise it is empty.
        var ageStr = ""
        if (video.isLive && !channelMode) {
            ageStr += context.getString(R.string.videmic_video_group, childVideos.size + 1)
        }
        if (age != null) {
            age.text = ageStr
        } else {
            title.text = title.text.toString() + " · " + ageStr
        }
        // Applied last so that advertisements override the badge, the status overlay and the
        // download controls set before.
        if (advertisements.contains(video)) {
            badge.visibility = View.VISIBLE
            badge.setText(R.string.videmic_advertisement)
            status.visibility = View.GONE
            cancelGroup.visibility = View.GONE
            setVisibilityForIds(view, downloadIds, View.GONE)
            setVisibilityForIds(view, metadataIds, View.VISIBLE)
        }
    }

    /**
     * Removes thumbnail tasks that have not started yet, since rebound rows queue new ones; tasks
     * already running and queued stats tasks are left as they are.
     */
    override fun notifyDataSetChanged() {
        thumbnailExecutor.queue.clear()
        super.notifyDataSetChanged()
    }

    fun getVideoAt(position: Int): Video {
        // Throws if the item at this position is null.
        return getItem(position)!!
    }

    /**
     * Uses the video's hash code as its id; two videos with equal hash codes share an id.
     */
    override fun getItemId(position: Int): Long {
        return getVideoAt(position).hashCode().toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the recycled row when one is given, otherwise inflates a new one.
        var view = convertView ?: View.inflate(context, itemLayout, null)
        view.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val v = view
        val videoTitle = view.findViewById<TextView>(R.id.title)
        val videoTags = view.findViewById<TextView>(R.id.tags)
        val overflow = v.findViewById<ImageButton>(R.id.overflow)
        val progressBar = view.findViewById<MaterialProgressBar>(R.id.download_bar)
        val cancelButtonGroup = view.findViewById<Group>(R.id.cancel_download_button_group)
        val cancelButtonImage = view.findViewById<ImageView>(R.id.cancel_button_image)
        val cancelButtonText = view.findViewById<TextView>(R.id.cancel_button_text)
        val thumbnail = view.findViewById<ImageView>(R.id.thumbnail)
        val thumbnailPlaceholder = view.findViewById<View>(R.id.thumbnail_missing)
        val status = view.findViewById<TextView>(R.id.download_overlay_text)
        val progressText = view.findViewById<TextView>(R.id.download_bar_placeholder_text)
        val badge = view.findViewById<View>(R.id.video_new)
        val stats = view.findViewById<View>(R.id.stats)
        val age = view.findViewById<View>(R.id.age_and_size)
        val videoUpload = view.findViewById<ImageView>(R.id.video_upload)

        // Clears state from the video this row showed before: views visible, placeholder hidden
        // and old bitmap removed until the thumbnail task finishes.
        setVisibilityForIds(view, itemIds, View.VISIBLE)
        thumbnailPlaceholder.visibility = View.GONE
        thumbnail.setImageBitmap(null)
        val video = getVideoAt(position)
        val channel = videoStore.getChannelByTag(video.tags)
        // Tags the download bar with the fingerprint hash of the video it now belongs to.
        progressBar.tag = video.fingerprint.hash
        // Each bind queues one task in each pool; tasks for rows that were rebound are still run,
        // but their results are dropped by the tag check.
        ThumbnailLoadTask(context, view, video, channel).executeOnExecutor(thumbnailExecutor)
        StatsFetchTask(context, view, video, apiClient).executeOnExecutor(statsExecutor)
        // Channel mode shows the plain title; other lists use getDisplayTitle.
        if (!channelMode) {
            videoTitle.text = video.getDisplayTitle()
        } else {
            videoTitle.text = video.title
        }
        videoTags.setTypeface(null, Typeface.NORMAL)
        val service = VidemicApplication.instance.service
        if (listener != null) {
            // The position is captured at bind time and passed to the listener on click.
            overflow.setOnClickListener{ listener.onOverflowClick(it, position) }
            overflow.visibility = View.VISIBLE
        } else {
            overflow.visibility = View.INVISIBLE
        }
        setVisibilityForIds(view, metadataIds, View.VISIBLE)
        // Types 4, 2, 3 and 10 show a status overlay with their own label and colour; any other
        // type hides it.
        if (video.type == 4) {
            status.visibility = View.VISIBLE
            status.setText(R.string.download2go_image_label_download)
            status.setBackgroundColor(context.resources.getColor(R.color.light_blue))
            progressText.setText(R.string.videmic_download_waiting)
        } else if (video.type == 2) {
            status.visibility = View.VISIBLE
            status.setText(R.string.download2go_image_label_p2p_download)
            status.setBackgroundColor(context.resources.getColor(R.color.light_blue))
            // Type 2 shows "connecting" only when the service exists, its Wi-Fi access point is
            // active and a peer is connected; otherwise it shows "waiting".
            if (service != null && service.isWifiApActive && P2pSyncManager.INSTANCE.connectedPeer != null) {
                progressText.setText(R.string.videmic_download_connecting)
            } else {
                progressText.setText(R.string.videmic_download_waiting)
            }
        } else if (video.type == 3) {
            status.visibility = View.VISIBLE
            status.setText(R.string.videmic_download_overlay_label_onsite)
            status.setBackgroundColor(context.resources.getColor(R.color.dark_blue))
            progressText.setText(R.string.videmic_download_waiting)
        } else if (video.type == 10) {
            status.visibility = View.VISIBLE
            status.setText(R.string.videmic_importing)
            status.setBackgroundColor(context.resources.getColor(R.color.light_blue))
        } else {
            status.visibility = View.GONE
        }
        // Overrides the colours set above with the single tint colour.
        if (tintColor != null) {
            status.setBackgroundColor(tintColor)
            badge.setBackgroundColor(tintColor)
            cancelButtonImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
            cancelButtonText.setTextColor(tintColor)
            progressBar.supportProgressTintList = ColorStateList.valueOf(tintColor)
        }

        // Runs after the type overlays, so grouped live videos and advertisements can hide the
        // status overlay again.
        bindVideoDetails(view, video)
        progressBar.visibility = View.GONE
        // The download area is shown only for a remote video that is downloading and not
        // cancelled, and not a grouped live video outside channel mode; the bar stays hidden until
        // progress passes 0.
        if ((!video.isLive || channelMode) && video.isRemoteType && P2pSyncManager.INSTANCE.isDownloading(video.fingerprint.hash)
            && !P2pSyncManager.INSTANCE.cancelledDownloads.containsKey(video.fingerprint.hash)
        ) {
            setVisibilityForIds(view, downloadIds, View.VISIBLE)
            P2pSyncManager.INSTANCE.attachProgressBar(video.fingerprint.hash, progressBar)
            if (progressBar.getProgress() == 0) {
                progressBar.visibility = View.GONE
            }
        } else {
            setVisibilityForIds(view, downloadIds, View.INVISIBLE)
            progressBar.visibility = View.GONE
        }
        // Same condition as above: while downloading, the cancel controls replace stats, age and
        // the overflow button.
        if ((!video.isLive || channelMode) && video.isRemoteType && P2pSyncManager.INSTANCE.isDownloading(video.fingerprint.hash)
            && !P2pSyncManager.INSTANCE.cancelledDownloads.containsKey(video.fingerprint.hash)
        ) {
            cancelButtonGroup.visibility = View.VISIBLE
            stats?.visibility = View.GONE
            age?.visibility = View.GONE
            if (listener != null) {
                overflow.visibility = View.INVISIBLE
            }
        } else {
            cancelButtonGroup.visibility = View.GONE
            if (listener != null) {
                overflow.visibility = View.VISIBLE
            }
        }
        // Shared by the cancel text and image so that either one cancels the download.
        val eventListener = View.OnClickListener {
            // Mark the download as cancelled so the row stops showing its progress
            P2pSyncManager.INSTANCE.cancelledDownloads[video.fingerprint.hash] = 1
            // Removes the stored request and resets the row to its non-downloading layout at once,
            // without waiting for a rebind.
            videoStore.deleteP2pRequest(video.fingerprint.hash)
            cancelButtonGroup.visibility = View.GONE
            setVisibilityForIds(view, downloadIds, View.INVISIBLE)
            setVisibilityForIds(view, metadataIds, View.VISIBLE)
            if (listener != null) {
                overflow.visibility = View.VISIBLE
            }
            // For type 2, once no pending requests remain, disables the ad-hoc service unless the
            // connected peer's id starts with User.PREFIX_PADDED.
            if (video.type == 2) {
                val pendingRequests = videoStore.p2pRequestFingerprints
                if (pendingRequests.isEmpty()) {
                    var isNewtorkServerPeer = false
                    val connectedPeer = P2pSyncManager.INSTANCE.connectedPeer
                    if (connectedPeer != null) {
                        val peerId = connectedPeer.id
                        if (peerId != null && peerId.startsWith(User.PREFIX_PADDED)) {
                            isNewtorkServerPeer = true
                        }
                    }
                    if (!isNewtorkServerPeer) {
                        VidemicApplication.instance.disableAdhocService()
                    }
                }
            }
        }

        cancelButtonText.setOnClickListener(eventListener)
        cancelButtonImage.setOnClickListener(eventListener)
        // The upload icon is shown only in ad mode, for unpublished type 1 videos that are not
        // grouped live videos outside channel mode.
        if (videoUpload != null) {
            if (AppPrefs.isAdMode()
                && (channelMode || !video.isLive) && video.type == 1 && !video.published
            ) {
                videoUpload.visibility = View.VISIBLE
            } else {
                videoUpload.visibility = View.GONE
            }
        }
        return view
    }

    companion object {
        private val NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors()
        /**
         * Shared by both pools of every adapter instance; thread names are numbered from 1 in
         * creation order.
         */
        private val sThreadFactory: ThreadFactory = object : ThreadFactory {
            private val counter = AtomicInteger(1)
            override fun newThread(r: Runnable): Thread {
                return Thread(r, "VideoAdapter.AsyncTask #" + counter.getAndIncrement())
            }
        }

        /**
         * Ids that the layout does not contain are skipped.
         */
        fun setVisibilityForIds(view: View, viewIds: IntArray, visibility: Int) {
            for (id in viewIds) {
                val child = view.findViewById<View>(id)
                child?.visibility = visibility
            }
        }
    }
}
