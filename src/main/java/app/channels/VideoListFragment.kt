/*
 * Shows one list of videos in a swipe-to-refresh list; the fragment arguments decide which set is
 * loaded, such as a category, a channel tag, a fixed list of fingerprint hashes for one group, or
 * the peer-to-peer and advertiser views. onCreate reads the arguments, builds the adapter and
 * registers a local broadcast receiver. onViewCreated then adds header rows and starts the first
 * reloadVideos, which queries the database on a worker thread and swaps the adapter contents on
 * the main thread. Broadcasts such as "videos_updated" cause further reloads, held back until
 * onResume while the fragment is paused, and pull-to-refresh runs sync work and then sends that
 * same broadcast. Taps open the player, open a group list or start a download through
 * queueDownloads, and long presses enter a multi-select action mode whose menu deletes, blocks,
 * downloads, renames, shares or uploads the checked rows, always turning list positions into
 * adapter indexes by subtracting headerViewsCount.
 */
package app.channels

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.util.Pair
import android.view.ActionMode
import android.view.HapticFeedbackConstants
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.button.MaterialButton

import app.db.User
import app.db.VidemicDatabase
import app.helpers.AppPrefs
import app.helpers.ConnectivityUtils
import app.helpers.VideoHash
import app.rest.ConnectivityHelper
import app.rest.P2pSyncManager
import app.tracking.ApplianceCacheUploader
import app.tracking.TrackingController
import app.videoedit.ChannelListAdapter
import app.videoedit.RenameVideoDialog
import app.videoedit.VideoAdapter
import app.videos.Video
import app.wifi2.AccessPointManager
import app.wifi2.WifiState

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import de.talbelor.R
import de.talbelor.VidemicApplication
import de.talbelor.activities.MainActivity
import de.talbelor.activities.NearbyActivity
import de.talbelor.activities.VideoListActivity
import de.talbelor.activities.VideoPlayerActivity
import de.talbelor.services.VideoUploadService

import app.mode.ModeUtil
import velmevio.AvatarFiles
import androidx.core.view.ViewCompat

import java.io.BufferedWriter
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.URL
import java.util.AbstractList
import java.util.Collections
import java.util.Date
import java.util.LinkedList
import java.util.regex.Pattern

import javax.net.ssl.HttpsURLConnection

import org.json.JSONException
import org.json.JSONObject

class VideoListFragment : SwipeWrapperFragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Application context taken in onCreate; refresh completion and onDestroy use it because by
     * then the fragment may no longer be attached to its activity.
     */
    private lateinit var appContext: Context

    /**
     * Holds only video rows, so adapter index i is list position i + headerViewsCount; every
     * selection loop in the action mode relies on that offset.
     */
    lateinit var videoAdapter: VideoAdapter
    /**
     * Created only for the "recommended" category, where it backs the horizontal channel row
     * header; reloadVideos reloads its channels after each load, and the null check skips that in
     * every other category.
     */
    private var channelAdapter: ChannelListAdapter? = null
    /**
     * Each reloadVideos call stores its newly started task here; the field is exposed to Java
     * callers as a plain field.
     */
    @JvmField var loadTask: AsyncTask<Void, Void, Void>? = null
    private var category: String? = null
    private var tag: String? = null
    /**
     * Non-null when this fragment shows one group from the "videolist" argument; it then supplies
     * the rows in order, stops rows from opening a nested group, and lets live rows take part in
     * the action menu checks.
     */
    private var videoHashes: ArrayList<String>? = null
    private var videolistGroup: String? = null
    /**
     * Only set when the "videolist_type" argument is present; otherwise null is passed to getVideo
     * when loading the group hashes.
     */
    private var videolistType: Int? = null
    /**
     * Ticket URL passed as a string argument; in onViewCreated it wins over the channel's own
     * ticketUrl, and it is forwarded to the player and group activities.
     */
    private var ticketUrl: String? = null
    /**
     * Guards videoHashes, which the receiver appends to on the main thread while reloadVideos
     * iterates it on a worker thread.
     */
    private val hashesLock = Any()
    /**
     * Upper bound on grouped rows in the "recommended" list; a grouped row counts once however
     * many children it folds in.
     */
    private val maxItems = 100
    /**
     * Set in onCreateActionMode so checked-state changes can invalidate the menu and have
     * onPrepareActionMode recompute which items show.
     */
    private var actionMode: ActionMode? = null
    lateinit var database: VidemicDatabase
    /**
     * Tracks whether the fragment is between onResume and onPause; the receiver reloads right away
     * only while this is true.
     */
    private var resumed = false
    /**
     * Set when a reload broadcast arrives while paused; onResume clears it and performs the single
     * deferred reload, so several broadcasts while paused cost one load.
     */
    private var pendingReload = false

    /**
     * Both flags are read only in onViewCreated, so a caller must set them before the view is
     * created; onCreate sets both when the "channel_videos" argument is true.
     */
    @JvmField var ticketButtonHidden = false
    @JvmField var showSortHeader = false
    /**
     * Dominant color of the channel for tag, read in onCreate; it tints the ticket button and is
     * handed to the adapter, and stays null when there is no tag or channel.
     */
    private var tintColor: Int? = null
    /**
     * Inflated in onCreate and added as the second header of the "recommended" list; reloadVideos
     * adds or removes it depending on the download state.
     */
    private var p2pEventView: View? = null
    /**
     * Raw value passed through ModeUtil.getModeCode in sortComparator; sortListener sets it to 1,
     * 2 or 3, and the initial 3 matches the spinner's initial selection of position 2.
     */
    private var sortMode = 3

    // Orders by type rank first, then by the sort mode picked in the sort header
    private val sortComparator: Comparator<Video> = object : Comparator<Video> {
        // Rank by type: 1 -> 1, 3 -> 2, 2 -> 3, 0 -> 4, anything else -> 5. A type 1 video against
        // a type 0 video gives 1 - 4 = -3, so type 1 sorts first; only videos of equal type reach
        // the sort mode comparison.
        override fun compare(v1: Video, v2: Video): Int {
            val t1 = v1.type
            val t2 = v2.type
            if (t1 != t2) {
                val r1 = when (t1) {
                    0 -> 4
                    1 -> 1
                    2 -> 3
                    3 -> 2
                    else -> 5
                }
                val r2 = when (t2) {
                    0 -> 4
                    1 -> 1
                    2 -> 3
                    3 -> 2
                    else -> 5
                }
                return r1 - r2
            }
            // Code 1 puts higher view counts first, code 2 puts the newest creationTime first, and
            // any other code sorts by title in ascending order.
            when (ModeUtil.getModeCode(sortMode)) {
                1 -> return v2.views - v1.views
                2 -> return v2.creationTime.compareTo(v1.creationTime)
                else -> return v1.title.compareTo(v2.title)
            }
        }
    }

    companion object {
        val DEFAULT_POSITION = 0

        @JvmStatic
        fun newInstance(category: String?, tag: String?): VideoListFragment {
            val f = VideoListFragment()
            val args = Bundle()
            if (category != null) {
                args.putString("category", category)
            }
            if (tag != null) {
                args.putString("tag", tag)
            }
            f.arguments = args
            return f
        }

        // Folds videos titled "<name> <number>" into the first video with the same name
        @JvmStatic
        fun groupNumberedVideos(fragment: VideoListFragment, videos: List<Video>): ArrayList<Video> {
            // Input order is kept and the first match of each name becomes the parent. For "Trip
            // 3", "Trip 1", "Trip", the result is ["Trip 3", "Trip"] with "Trip 1" as a child of
            // "Trip 3"; "Trip" does not match because it lacks a trailing number. Parents are
            // changed in place, so callers sort before or after as they need.
            val titleMap = HashMap<String?, Video>()
            val grouped = ArrayList<Video>(videos.size)
            // Group 1 is everything up to the last non-space character before the final run of
            // whitespace and digits, so "Ep 10 2" gives the key "Ep 10" and "Ep10" does not match
            // at all.
            val pattern = Pattern.compile("^(.*\\S)(\\s+\\d+)$")
            for (v in videos) {
                val matcher = pattern.matcher(v.title)
                if (matcher.matches()) {
                    val key = matcher.group(1)
                    if (titleMap.containsKey(key)) {
                        val parent = titleMap[key]!!
                        parent.children.add(v)
                        // A parent becomes type 1 as soon as any folded child is type 1, which
                        // changes its rank in sortComparator and its handling on click.
                        if (v.type == 1) {
                            parent.type = 1
                        }
                    } else {
                        titleMap[key] = v
                        grouped.add(v)
                    }
                } else {
                    grouped.add(v)
                }
            }
            return grouped
        }

        @JvmStatic
        fun loadP2pVideos(fragment: VideoListFragment): ArrayList<Video> {
            // An empty "filter_p2p_user" preference means every peer from getPeers(false) is used;
            // any other value limits the list to that single peer id.
            val filterPeer = AppPrefs.getPrefs(VidemicApplication.instance)
                .getString("filter_p2p_user", "")

            val peerIds = ArrayList<String>()
            if (filterPeer.isEmpty()) {
                val peers = fragment.database.getPeers(false)
                for (peer in peers) {
                    peerIds.add(peer.id)
                }
            } else {
                peerIds.add(filterPeer)
            }

            val peerVideos = ArrayList<Pair<String, ArrayList<Video>>>()
            for (peerId in peerIds) {
                val cursor = fragment.database.queryVideosForPeer(peerId)
                peerVideos.add(Pair.create(peerId,
                    fragment.database.readVideos(cursor, false)))
            }

            // If peer A and peer B both report hash h, only A's Video for h is kept, and the
            // result follows peer order, then each peer's read order.
            val seen = HashSet<String>()
            val p2pVideos = ArrayList<Video>()
            for (pv in peerVideos) {
                for (v in pv.second) {
                    if (!seen.contains(v.fingerprint.hash)) {
                        seen.add(v.fingerprint.hash)
                        p2pVideos.add(v)
                    }
                }
            }

            return p2pVideos
        }
    }

    /**
     * Builds the headers in a fixed order (info or channel row, then the peer event view, then the
     * sort header, then the ticket header) and starts the first load. Headers must exist before
     * rows are tapped, since positions are offset by headerViewsCount.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        listView.setHapticFeedbackEnabled(true)
        listView.setMultiChoiceModeListener(MultiChoiceCallback())
        listView.isVerticalScrollBarEnabled = false
        // Multi-select is off for "recommended", which matches onCreate() giving that list no overflow
        // listener.
        if (!"recommended".equals(category)) {
            listView.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE_MODAL
        } else {
            listView.choiceMode = AbsListView.CHOICE_MODE_NONE
        }
        // videoAdapter was assigned in onCreate, so it is ready here; the list stays hidden until
        // the first reloadVideos shows it again in onPostExecute.
        listAdapter = videoAdapter
        setListShown(false)
        ViewCompat.setNestedScrollingEnabled(listView, true)

        // For "new" an informational header is added; for "recommended" the channel row comes
        // first and p2pEventView second, which is why onPostExecute checks for exactly two
        // headers.
        if ("new".equals(category)) {
            val header = View.inflate(activity, R.layout.list_footer_new_info_auto_delete, null)
            listView.addHeaderView(header)
        } else if ("recommended".equals(category)) {
            channelAdapter = ChannelListAdapter(activity)
            val channelRow = View.inflate(activity, R.layout.list_header_channels, null) as RecyclerView
            channelRow.adapter = channelAdapter
            channelRow.setBackgroundColor(resources.getColor(android.R.color.white))
            listView.addHeaderView(channelRow)
            listView.addHeaderView(p2pEventView)
        }

        // Only shown when a caller or onCreate set showSortHeader; its spinner drives sortMode
        // through sortListener.
        if (showSortHeader) {
            val sortHeader = View.inflate(activity, R.layout.list_header_sort, null) as LinearLayout
            val sortSpinner = sortHeader.findViewById<Spinner>(R.id.sort_items)
            val adapter = ArrayAdapter.createFromResource(requireContext(),
                R.array.pref_display_ranking,
                android.R.layout.simple_spinner_item)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            sortSpinner.adapter = adapter
            sortSpinner.setOnItemSelectedListener(sortListener)
            // Position 2 maps to sortMode 3 in sortListener, the same as the field's initial
            // value.
            sortSpinner.setSelection(2)
            listView.addHeaderView(sortHeader)
        }

        // No ticket header is built for the "advertisser_mode" category or when there is no tag.
        if (tag != null && !"advertisser_mode".equals(category)) {
            val channel = database.getChannelByTag(tag)
            if (!ticketButtonHidden) {
                var ticketUrlObj: URL? = null
                // An explicit ticket URL argument is used first; a malformed string is swallowed
                // and leaves ticketUrlObj null, so no header is added, and the channel's URL is
                // not tried in that case.
                if (ticketUrl != null) {
                    try {
                        ticketUrlObj = URL(ticketUrl!!)
                    } catch (_: Exception) {
                    }
                } else if (channel != null && channel.ticketUrl != null) {
                    ticketUrlObj = channel.ticketUrl
                }
                if (ticketUrlObj != null) {
                    val header = View.inflate(activity, R.layout.list_header_ticket_url, null)
                    val ticketButton = header.findViewById<MaterialButton>(R.id.buy_ticket)
                    // The channel color tints the button, with white text over that color.
                    if (tintColor != null) {
                        ticketButton.setBackgroundTintList(ColorStateList.valueOf(tintColor!!))
                        ticketButton.setTextColor(Color.WHITE)
                    }
                    if (ticketButton != null) {
                        ticketButton.setOnClickListener(ShowUrlClickListener(this, channel, ticketUrlObj))
                    }
                    listView.addHeaderView(header)
                }
            }
        }

        // The fragment itself handles pull-to-refresh, and the first load starts only once the
        // headers are in place.
        swipeLayout.setOnRefreshListener(this)
        reloadVideos()
    }

    /**
     * Reacts to local broadcasts registered in onCreate; reloads are run at once while resumed and
     * deferred to onResume otherwise.
     */
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "videos_updated" -> {
                    if (resumed) {
                        reloadVideos()
                    } else {
                        pendingReload = true
                    }
                }
                "show_new_hot_video" -> {
                    val videoHash = intent.getStringExtra("extra_video_hash")
                    // Only a group list (videolistGroup set) accepts a pushed video, and only when
                    // its tags equal this fragment's tag and its displayTitle equals the group
                    // name.
                    if (videolistGroup != null && videoHash != null) {
                        val video = database.getVideo(VideoHash(videoHash), null)
                        if (video != null && video.tags == tag &&
                            videolistGroup == video.displayTitle) {
                            // Appended under hashesLock because a running reload may be iterating
                            // videoHashes on a worker thread; the reload afterwards makes the new
                            // row appear.
                            synchronized(hashesLock) { videoHashes!!.add(videoHash) }
                            reloadVideos()
                        }
                    }
                }
                "p2p_event" -> {
                    if (resumed) {
                        reloadVideos()
                    } else {
                        pendingReload = true
                    }
                }
            }
        }
    }

    /**
     * Runs at most one reload for all broadcasts that arrived while paused, then clears the flag.
     */
    override fun onResume() {
        super.onResume()
        resumed = true
        if (pendingReload) {
            pendingReload = false
            reloadVideos()
        }
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    /**
     * Unregisters the receiver that onCreate() registers.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(updateReceiver)
    }

    @SuppressLint("StaticFieldLeak")
    override fun onRefresh() {
        object : AsyncTask<Void, Void, Void>() {
            var refreshDone = false

            override fun doInBackground(vararg params: Void): Void? {
                // For "p2p_videos" the refresh asks the service, with sendMessage(4), to start its
                // peer work, but only when the hotspot is neither enabled nor enabling and the
                // Wi-Fi mode code is 0 or 2.
                if ("p2p_videos".equals(category)) {
                    val service = VidemicApplication.instance.service
                    if (service != null) {
                        val controller = service.controller
                        val wifiApState = controller.p2pManager.apState
                        var done = false
                        if (!(wifiApState == AccessPointManager.WifiApState.WIFI_AP_STATE_ENABLED ||
                                wifiApState == AccessPointManager.WifiApState.WIFI_AP_STATE_ENABLING)) {
                            val mode = ModeUtil.getModeCode(controller.wifiStatus)
                            if (mode == 0 || mode == 2) {
                                service.sendMessage(4)
                                done = true
                            }
                        }
                        // refreshDone stays false only after the service message was sent;
                        // onPostExecute then returns early and leaves the refresh indicator
                        // running.
                        if (!done) {
                            refreshDone = true
                        }
                        // When the message was sent from inside a group list, the hosting activity
                        // is closed.
                        if (done && videoHashes != null) {
                            requireActivity().finish()
                        }
                    } else {
                        // With no service running there is nothing to start, so the refresh
                        // completes normally.
                        refreshDone = true
                    }
                } else if ("advertiser_videos".equals(category)) {
                    refreshDone = true
                } else {
                    // The likeSyncPending flag is raised first, then the syncs run one after
                    // another on this worker thread; the ad mode check picks the last steps.
                    TrackingController.likeSyncPending = true
                    val controller = TrackingController(VidemicApplication.instance)
                    controller.syncLikeAndPlay()
                    controller.syncVideoServices()
                    controller.syncChannels()
                    controller.syncSponsors()
                    controller.syncGlobalScheduleState()
                    controller.postDeferredSync()
                    if (AppPrefs.isAdMode()) {
                        controller.syncChannelVideos()
                        controller.handler.post(ApplianceCacheUploader(controller))
                    } else {
                        controller.syncBlacklist()
                        controller.fetchVideosByTag()
                    }
                }
                return null
            }

            override fun onPostExecute(result: Void?) {
                super.onPostExecute(result)
                if ("p2p_videos".equals(category) && !refreshDone) {
                    return
                }
                // The view may be gone by the time the task ends, so the swipe layout is touched
                // only while attached; the broadcast below still goes out through appContext.
                if (isAdded && view != null) {
                    swipeLayout.setRefreshing(false)
                    swipeLayout.clearAnimation()
                }
                MainActivity.sendLocalBroadcast(appContext, "videos_updated")
            }
        }.execute()
    }

    /**
     * Ignores taps on headers and footers. With 2 headers and 5 videos, count is 7, positions 2 to
     * 6 are rows, and position 4 maps to adapter index 2.
     */
    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        val count = videoAdapter.count + listView.headerViewsCount
        if (position >= count || position < listView.headerViewsCount) {
            return
        }
        val video = videoAdapter.getVideoAt(position - listView.headerViewsCount)
        // Type 10 rows do nothing when tapped.
        if (video.type == 10) {
            return
        }
        // Local videos either open as a group or go straight to the player; no download is
        // involved.
        if (video.isLocalType) {
            val parentVideos = video.children
            // A live row in a top-level list opens a VideoListActivity with the row and its folded
            // children, sorted by VideoTitleComparator, passed as a hash list for the group.
            if (video.isLive && videoHashes == null) {
                val intent = Intent(requireActivity(), VideoListActivity::class.java)
                intent.putExtra("ticket_url", ticketUrl)
                val videos = ArrayList<Video>()
                videos.add(video)
                videos.addAll(parentVideos)
                Collections.sort(videos, VideoTitleComparator())
                val hashes = ArrayList<String>()
                for (v in videos) {
                    hashes.add(v.fingerprint.hash)
                }
                intent.putStringArrayListExtra("videolist", hashes)
                intent.putExtra("videolist_group", video.displayTitle)
                intent.putExtra("title", video.displayTitle)
                intent.putExtra("tag", video.tags)
                intent.putExtra("category", category)
                startActivity(intent)
            } else {
                // The player gets this fragment's own "videolist" argument, which is null outside
                // group lists, plus the current group name.
                val intent = Intent(requireActivity(), VideoPlayerActivity::class.java)
                intent.putExtra("fingerprint", video.fingerprint.hash)
                intent.putExtra("ticket_url", ticketUrl)
                intent.putExtra("tag", tag)
                intent.putStringArrayListExtra("videolist",
                    requireArguments().getStringArrayList("videolist"))
                intent.putExtra("videolist_group", videolistGroup)
                startActivity(intent)
            }
        } else {
            val type = video.type
            // Types 0, 2 and 4 can be opened as a group or downloaded; type 3 only shows a
            // message, and other types do nothing.
            if (type == 0 || type == 2 || type == 4) {
                val parentVideos = video.children
                if (video.isLive && videoHashes == null) {
                    val videos = ArrayList<Video>()
                    videos.add(video)
                    videos.addAll(parentVideos)
                    Collections.sort(videos, TitleReverseComparator())
                    val hashes = ArrayList<String>()
                    for (v in videos) {
                        hashes.add(v.fingerprint.hash)
                    }
                    // A group opened from NearbyActivity opens in another NearbyActivity; anywhere
                    // else it opens in a VideoListActivity.
                    val activityClass: Class<*> = if (activity is NearbyActivity) {
                        NearbyActivity::class.java
                    } else {
                        VideoListActivity::class.java
                    }
                    val intent = Intent(requireActivity(), activityClass)
                    intent.putStringArrayListExtra("videolist", hashes)
                    intent.putExtra("videolist_group", video.displayTitle)
                    intent.putExtra("category", category)
                    intent.putExtra("tag", video.tags)
                    intent.putExtra("category", category)
                    // Passing 2 here reaches the next fragment's videolistType, which is then used
                    // when its group hashes are loaded.
                    if (video.type == 2) {
                        intent.putExtra("videolist_type", 2)
                    }
                    intent.putExtra("title", video.displayTitle)
                    startActivity(intent)
                } else if (ConnectivityUtils.isOnWifi(appContext) || video.type == 2) {
                    // Checked against the video's estimated size before anything is queued; a full
                    // store only shows a toast.
                    if (AvatarFiles.isStorageFull(appContext, video.estimatedSize)) {
                        Toast.makeText(appContext, R.string.dialog_storage_full_message, Toast.LENGTH_LONG).show()
                    } else {
                        val downloadBar = v.findViewById<ProgressBar>(R.id.download_bar)
                        // The row's progress bar is passed on so the download can report into it.
                        queueDownloads(Collections.singletonList(video), downloadBar)
                        when (video.type) {
                            // For type 2 the row switches to its cancel-download state: the cancel
                            // group and placeholder text become visible, while overflow, overlay
                            // text, stats and age/size are hidden.
                            2 -> {
                                val btnGroup = v.findViewById<View>(R.id.cancel_download_button_group) as Group
                                val overflowButton = v.findViewById<View>(R.id.overflow) as ImageButton
                                val statsView = v.findViewById<View>(R.id.stats) as TextView?
                                val infoView = v.findViewById<View>(R.id.age_and_size) as TextView?
                                btnGroup.visibility = View.VISIBLE
                                overflowButton.visibility = View.GONE
                                val overlayText = v.findViewById<View>(R.id.download_overlay_text) as TextView
                                val placeholderText = v.findViewById<View>(R.id.download_bar_placeholder_text) as TextView
                                overlayText.visibility = View.GONE
                                placeholderText.visibility = View.VISIBLE
                                if (statsView != null) {
                                    statsView.visibility = View.GONE
                                }
                                if (infoView != null) {
                                    infoView.visibility = View.GONE
                                }
                            }
                            // Types 0 and 4 open the player right after queueing the download.
                            0, 4 -> {
                                val intent = Intent(requireActivity(), VideoPlayerActivity::class.java)
                                intent.putExtra("fingerprint", video.fingerprint.hash)
                                intent.putExtra("ticket_url", ticketUrl)
                                intent.putExtra("tag", tag)
                                intent.putStringArrayListExtra("videolist",
                                    requireArguments().getStringArrayList("videolist"))
                                intent.putExtra("videolist_group", videolistGroup)
                                startActivity(intent)
                            }
                        }
                    }
                } else {
                    Toast.makeText(appContext, R.string.need_wifi_to_download, Toast.LENGTH_LONG).show()
                }
            } else if (type == 3) {
                Toast.makeText(appContext, R.string.videmic_onsite_download_message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Starts downloads per video according to its type: type 2 goes through the peer path, types 0
     * and 4 through the server, and every other type is skipped. progressBar may be null, as it is
     * for multi-select downloads.
     */
    private fun queueDownloads(videos: List<Video>, progressBar: ProgressBar?) {
        for (video in videos) {
            val type = video.type
            if (type == 2) {
                // Clearing the retry count restarts retries from zero, and a request row is
                // recorded before any attempt.
                P2pSyncManager.INSTANCE.retryCounts.remove(video.fingerprint.hash)
                database.insertP2pRequest(0, video.fingerprint.hash)
                val peers = database.getPeersForVideo(video.fingerprint.hash)
                val service = VidemicApplication.instance.service

                // Without a running service only the request row is recorded.
                if (service != null) {
                    var hasAdvertiser = false
                    for (peer in peers) {
                        val peerId = peer.id
                        // A peer whose id starts with User.PREFIX_PADDED sends the download down
                        // the first branch.
                        if (peerId != null && peerId.startsWith(User.PREFIX_PADDED, false)) {
                            hasAdvertiser = true
                            break
                        }
                    }
                    if (hasAdvertiser) {
                        val requests = database.getP2pRequestFingerprints()
                        // When this request is the only one pending, the service state is reset
                        // before the download starts.
                        if (requests.size == 1) {
                            service.resetState()
                        }
                        P2pSyncManager.INSTANCE.downloadFromPeer(video, appContext, progressBar)
                    } else {
                        // If downloadFromPeer does not accept the request, the code tries to get
                        // the service moving, but only in Wi-Fi mode codes 0 or 2.
                        val accepted = P2pSyncManager.INSTANCE.downloadFromPeer(video, appContext, progressBar)
                        if (!accepted) {
                            val wifiStatus = service.controller.wifiStatus
                            val mode = ModeUtil.getModeCode(wifiStatus)
                            if (mode == 0 || mode == 2) {
                                // As an access point in apMode 1 or 4 the service sends a status
                                // update; when idle, message 5 is scheduled to run after 3000 ms.
                                if (WifiState.isAccessPoint()) {
                                    val p2pMode = service.controller.p2pManager.apMode
                                    if (p2pMode == 1 || p2pMode == 4) {
                                        service.sendStatusUpdate()
                                    }
                                } else if (WifiState.getState() == WifiState.ConnectionState.IDLE) {
                                    service.scheduleMessage(5, 3000L)
                                }
                            }
                        }
                    }
                }
            } else if (type == 0 || type == 4) {
                val syncManager = P2pSyncManager.INSTANCE
                syncManager.retryCounts.remove(video.fingerprint.hash)
                // A video that is already downloading is not started twice; its retry count is
                // still cleared.
                if (!syncManager.isDownloading(video.fingerprint.hash)) {
                    syncManager.downloadFromServer(video, appContext, progressBar)
                    // Starting a server download marks the video's channel as featured and saves
                    // that flag.
                    val channel = database.getChannelByTag(video.tags)
                    if (channel != null) {
                        channel.featured = true
                        database.updateChannelActive(channel)
                    }
                }
            }
        }
    }

    /**
     * Checks every video row and leaves headers alone; with 2 headers and 3 videos, positions 2, 3
     * and 4 are checked.
     */
    fun selectAllItems() {
        val extraSize = listView.headerViewsCount
        for (i in 0 until videoAdapter.count) {
            listView.setItemChecked(i + extraSize, true)
        }
    }

    @SuppressLint("StaticFieldLeak")
    fun reloadVideos() {
        loadTask = object : AsyncTask<Void, Void, Void>() {
            // Filled only on the worker thread and read in onPostExecute; the category branch
            // replaces it with the grouped ArrayList.
            var results: AbstractList<Video> = LinkedList()

            override fun doInBackground(vararg params: Void): Void? {
                // Raw query for offline videos with owner_id equal to the tag name preference that
                // are not in the confirm queue, ordered by the database's current order clause.
                if ("all_my_videos".equals(category)) {
                    val tagName = AppPrefs.getTagName()
                    val query = StringBuilder("SELECT videos._id AS _id, last_played_time, views, global_creation_time, owner, owner_id, fingerprint, title, is_offline, download_time, ad_views, ad_url_clicked, video_tags2.tag AS tag, category, on_server FROM videos, video_tags2 WHERE videos._id=video_tags2.video_id AND owner_id=? AND in_confirm_queue=0 AND is_offline = 1 ")
                        .append("ORDER BY ").append(database.getOrderClause()).toString()
                    results.addAll(database.readVideos(
                        database.helper.readableDatabase.rawQuery(query, arrayOf(tagName)), false))
                } else if (videoHashes != null) {
                    synchronized(hashesLock) {
                        val it = videoHashes!!.iterator()
                        while (it.hasNext()) {
                            val hash = it.next()
                            val video = database.getVideo(VideoHash(hash), videolistType)
                            if (video != null) {
                                results.add(video)
                            }
                        }
                    }
                } else if ("advertisser_mode".equals(category)) {
                    val videos = database.readVideos(database.queryAllVideos(), true)
                    val filtered = ArrayList<Video>(videos.size)
                    val advertisedTags = AppPrefs.getAdvertiserTags()
                    for (v in videos) {
                        if (advertisedTags.contains(v.tags)) {
                            val t = v.type
                            if (t == 0 || t == 1 || t == 4 || t == 10) {
                                filtered.add(v)
                            }
                        }
                    }
                    Collections.sort(filtered, VideoOrderComparator())
                    val grouped = groupNumberedVideos(this@VideoListFragment, filtered)
                    results.addAll(grouped)
                } else if ("p2p_videos".equals(category)) {
                    val p2pVideos = loadP2pVideos(this@VideoListFragment)
                    val groupedP2p = groupNumberedVideos(this@VideoListFragment, p2pVideos)
                    Collections.sort(groupedP2p, VideoTitleComparator2())
                    results.addAll(groupedP2p)
                } else if ("advertiser_videos".equals(category)) {
                    val query = database.queryP2pPeerVideos()
                    val videos = database.readVideos(query, false)
                    val grouped = groupNumberedVideos(this@VideoListFragment, videos)
                    Collections.sort(grouped, TitleReverseOrderComparator())
                    results.addAll(grouped)
                } else if ("new".equals(category)) {
                    val newQuery = database.queryConfirmQueueVideos()
                    val newVideos = database.readVideos(newQuery, false)
                    results.addAll(newVideos)
                } else if ("recommended".equals(category)) {
                    val selectionArgs = LinkedList<String>()
                    val recommendedQuery = database.helper.readableDatabase
                        .rawQuery("SELECT videos._id AS _id, last_played_time, views, global_creation_time, owner, owner_id, fingerprint, title, is_offline, download_time, ad_views, ad_url_clicked, vt.tag AS tag, category, on_server, p.priority AS priority FROM videos LEFT OUTER JOIN video_tags2 vt ON vt.video_id = videos._id LEFT OUTER JOIN priorities p ON p.video_id = videos._id WHERE (videos.is_offline = 0 OR videos.is_offline = 1) ORDER BY priority ASC ",
                            selectionArgs.toTypedArray())
                    val recommended = database.readVideos(recommendedQuery, false)
                    val sorted = ArrayList<Video>()
                    for (v in recommended) {
                        val channel = database.getChannelByTag(v.tags)
                        var date: Date? = null
                        if (channel != null) {
                            date = channel.endTime
                        }
                        // Videos without a channel or endTime get the epoch (Date(0)) as their
                        // date.
                        if (date == null) {
                            date = Date(0L)
                        }
                        v.updatedAt = date
                        sorted.add(v)
                    }
                    Collections.sort(sorted, EventDateComparator())
                    val grouped = groupNumberedVideos(this@VideoListFragment, sorted)
                    var limited = grouped
                    // 130 grouped rows become the first 100; fewer than 101 are kept unchanged.
                    if (grouped.size > maxItems) {
                        limited = ArrayList(grouped.subList(0, maxItems))
                    }
                    results.addAll(limited)
                } else if (category != null) {
                    if (tag == null) {
                        val liveQuery = database.queryVideosByCategory(category!!, true)
                        val liveVideos = database.readVideos(liveQuery, true)
                        val playedQuery = database.queryVideosByCategory(category!!, false)
                        val playedVideos = database.readVideos(playedQuery, true)
                        results.addAll(liveVideos)
                        results.addAll(playedVideos)
                        val grouped = groupNumberedVideos(this@VideoListFragment, results)
                        results = grouped
                    } else {
                        val liveQuery = database.queryVideosByTag(tag!!, true)
                        val liveVideos = database.readVideos(liveQuery, true)
                        val playedQuery = database.queryVideosByTag(tag!!, false)
                        val playedVideos = database.readVideos(playedQuery, true)
                        results.addAll(liveVideos)
                        results.addAll(playedVideos)
                        val grouped = groupNumberedVideos(this@VideoListFragment, results)
                        results = grouped
                    }
                } else {
                    val onDeviceQuery = database.queryVideosByTagAndOffline(1, tag)
                    val storedVideos = database.readVideos(onDeviceQuery, false)
                    val notStoredQuery = database.queryVideosByTagAndOffline(0, tag)
                    val notStoredVideos = database.readVideos(notStoredQuery, false)

                    val p2pVideos = ArrayList<Video>()
                    val existingHashes = HashSet<String>()
                    for (v in storedVideos) {
                        existingHashes.add(v.fingerprint.hash)
                    }
                    for (v in notStoredVideos) {
                        existingHashes.add(v.fingerprint.hash)
                    }
                    // Only peer videos with exactly this tag whose hash is not already stored or
                    // listed are added, so no video appears twice.
                    val allMp2p = loadP2pVideos(this@VideoListFragment)
                    for (v in allMp2p) {
                        if (v.tags == tag) {
                            if (!existingHashes.contains(v.fingerprint.hash)) {
                                p2pVideos.add(v)
                            }
                        }
                    }

                    val allVideos = ArrayList<Video>()
                    allVideos.addAll(storedVideos)
                    // When no peer videos qualify, videos with offline state 3 for the tag are
                    // shown in their place.
                    if (p2pVideos.isEmpty()) {
                        val fallbackQuery = database.queryVideosByTagAndOffline(3, tag)
                        val fallbackVideos = database.readVideos(fallbackQuery, false)
                        allVideos.addAll(fallbackVideos)
                    } else {
                        allVideos.addAll(p2pVideos)
                    }
                    allVideos.addAll(notStoredVideos)
                    val result = groupNumberedVideos(this@VideoListFragment, allVideos)
                    Collections.sort(result, sortComparator)
                    results.addAll(result)
                }

                // Each row's metadata is loaded by database id, looked up from fingerprint and
                // type, before the list reaches the main thread.
                for (v in results) {
                    database.loadVideoMeta(v, database.getVideoId(v.fingerprint, v.type))
                }

                // A peer or advertiser group list that ends up empty closes its activity instead
                // of showing nothing.
                if ((("p2p_videos".equals(category)) || ("advertiser_videos".equals(category)))
                    && videoHashes != null && results.isEmpty()) {
                    val act = activity
                    act?.finish()
                }
                return null
            }

            // Runs on the main thread: adjusts the peer event header, replaces the adapter
            // contents, reloads the channel row and shows the list.
            override fun onPostExecute(result: Void?) {
                if ("recommended".equals(category)) {
                    if (p2pEventView != null) {
                        val downloadState = ConnectivityHelper.checkDownloadState(database, true)
                        // Download state 2 shows the peer event header, and any other state
                        // removes it. The count checks assume the channel row is the only other
                        // header, and IllegalStateException from the list is swallowed.
                        if (downloadState == 2) {
                            if (listView.headerViewsCount < 2) {
                                try {
                                    listView.addHeaderView(p2pEventView)
                                } catch (_: IllegalStateException) {
                                }
                            }
                        } else if (listView.headerViewsCount == 2) {
                            try {
                                listView.removeHeaderView(p2pEventView)
                            } catch (_: IllegalStateException) {
                            }
                        }
                    }
                }

                // Change notifications are turned off so clear and addAll produce a single
                // notifyDataSetChanged rather than one per change, then turned back on.
                videoAdapter.setNotifyOnChange(false)
                videoAdapter.clear()
                videoAdapter.addAll(results)
                videoAdapter.notifyDataSetChanged()
                videoAdapter.setNotifyOnChange(true)
                val chanAdapter = channelAdapter
                chanAdapter?.loadChannels()
                // setListShown can throw once the view is gone; that case is ignored.
                try {
                    setListShown(true)
                } catch (_: IllegalStateException) {
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * The database, tintColor and videoAdapter are set here because onViewCreated uses them. The
     * lateinit adapter is assigned to listAdapter there. The receiver registered at the end is
     * removed in onDestroy().
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        database = VidemicDatabase(activity)
        appContext = requireActivity().applicationContext
        category = requireArguments().getString("category")
        tag = requireArguments().getString("tag")
        videoHashes = requireArguments().getStringArrayList("videolist")
        videolistGroup = requireArguments().getString("videolist_group")
        // Checked with containsKey because getInt would return 0 for a missing key, and 0 would
        // then be passed on as a real type.
        if (requireArguments().containsKey("videolist_type")) {
            videolistType = requireArguments().getInt("videolist_type")
        }
        ticketUrl = requireArguments().getString("ticket_url")
        // A channel's videos tab that Android re-created: the fields that ChannelPagerAdapter set.
        if (requireArguments().getBoolean("channel_videos")) {
            ticketButtonHidden = true
            showSortHeader = true
        }
        // "recommended" gets no overflow listener at all. Elsewhere, tapping a row's overflow
        // checks that row, which starts the multi-select action mode.
        val listener: VideoAdapter.OverflowListener? = if ("recommended".equals(category)) null else object : VideoAdapter.OverflowListener {
            override fun onOverflowClick(v: View, position: Int) {
                if (!"recommended".equals(category)) {
                    listView.setItemChecked(listView.headerViewsCount + position, true)
                }
            }
        }
        // Created once per fragment, so reloadVideos can add and remove the same view as a header.
        p2pEventView = View.inflate(activity, R.layout.list_item_p2p_event, null)
        val thumbnail = p2pEventView!!.findViewById<ImageView>(R.id.thumbnail)
        thumbnail.setImageResource(R.drawable.event_onboarding_2)
        p2pEventView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Without network access the connectivity flow starts; with an active hotspot a
                // toast explains the conflict; otherwise NearbyActivity opens.
                if (ConnectivityUtils.hasNetworkAccess(true, appContext)) {
                    if (ConnectivityHelper.isHotspotEnabled(appContext)) {
                        Toast.makeText(appContext, R.string.videmic_tethering_prevents_videmic, Toast.LENGTH_LONG).show()
                    } else {
                        val intent = Intent(requireActivity(), NearbyActivity::class.java)
                        startActivity(intent)
                    }
                } else {
                    ConnectivityUtils.startConnectivityFlow(1, activity, true)
                }
            }
        })

        // Only a tag whose channel exists gives a tint; otherwise tintColor stays null.
        if (tag != null) {
            val channel = database.getChannelByTag(tag)
            if (channel != null) {
                tintColor = channel.getDominantColor()
            }
        }

        // Top-level "recommended" uses the large row layout; every other list uses the normal
        // layout, and the last argument tells the adapter whether it shows a group list.
        if ("recommended".equals(category) && videoHashes == null) {
            videoAdapter = VideoAdapter(requireActivity(), R.layout.list_item_video_big, ArrayList<Video>(),
                listener, tintColor, Collections.emptyList(), false)
        } else {
            videoAdapter = VideoAdapter(requireActivity(), R.layout.list_item_video, ArrayList<Video>(),
                listener, tintColor, Collections.emptyList(), videoHashes != null)
        }

        val filter = IntentFilter()
        filter.addAction("videos_updated")
        filter.addAction("show_new_hot_video")
        filter.addAction("p2p_event")
        // Registered through the fragment context and unregistered in onDestroy through
        // appContext; getInstance returns the same process-wide LocalBroadcastManager for both.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(updateReceiver, filter)
    }

    /**
     * Maps spinner positions 0, 1 and 2 to sortMode 1, 2 and 3 and reloads. Only the no-category
     * branch of reloadVideos applies sortComparator.
     */
    private val sortListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            when (position) {
                0 -> sortMode = 1
                1 -> sortMode = 2
                2 -> sortMode = 3
            }
            reloadVideos()
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    /**
     * First step of blocking: shows a second, final confirmation and keeps the action mode so it
     * can be finished after the deletion.
     */
    inner class BlockConfirmListener(private val mode: ActionMode) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            val builder = AlertDialog.Builder(requireActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.videmic_block_title)
                .setMessage(R.string.videmic_block_message_final)
                .setPositiveButton(android.R.string.yes, BlockClickListener())
                .setNegativeButton(android.R.string.no, null)
            builder.show()
        }

        /**
         * Deletes each checked row and its folded children locally, collects the hashes whose
         * deletion succeeded, refreshes the list, then reports only those hashes in the
         * background.
         */
        inner class BlockClickListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                val deletedHashes = ArrayList<String>()
                for (i in 0 until videoAdapter.count) {
                    if (listView.isItemChecked(listView.headerViewsCount + i)) {
                        val video = videoAdapter.getVideoAt(i)
                        // The false flag differs from the plain delete action, which passes true;
                        // a hash is reported only when deleteVideo returns true.
                        if (ChannelSubscriptions.deleteVideo(activity, video.fingerprint, false)) {
                            deletedHashes.add(video.fingerprint.hash)
                        }
                        val children = video.children
                        for (child in children) {
                            if (ChannelSubscriptions.deleteVideo(activity, child.fingerprint, false)) {
                                deletedHashes.add(child.fingerprint.hash)
                            }
                        }
                    }
                }
                reloadVideos()
                mode.finish()
                MainActivity.sendLocalBroadcast(activity, "videos_updated")
                // The list is reloaded and the action mode finished before the network calls
                // start, so the UI does not wait for them.
                BlockVideosTask(deletedHashes).execute()
            }

            /**
             * Sends one POST per hash with a JSON body holding "videoHash", using the controller's
             * request headers; a failure is logged and the loop continues with the next hash.
             */
            inner class BlockVideosTask(private val videos: List<String>) : AsyncTask<Void, Void, Void>() {
                override fun doInBackground(vararg params: Void): Void? {
                    val controller = TrackingController(requireContext())
                    for (hash in videos) {
                        val logTag = controller.logTag
                        var conn: HttpsURLConnection? = null
                        try {
                            conn = URL("https://svc2.service.example/api/blacklist/").openConnection() as HttpsURLConnection
                            TrackingController.ApiClient.applyRequestHeaders(conn, controller.appContext)
                            conn.setRequestMethod("POST")
                            conn.setRequestProperty("Content-Type", "application/json")
                            conn.setDoInput(true)
                            conn.setDoOutput(true)
                            val body = JSONObject()
                            body.put("videoHash", hash)
                            val entity = body.toString()
                            val outputStream = conn.getOutputStream()
                            val writer = BufferedWriter(OutputStreamWriter(outputStream, "UTF-8"))
                            writer.write(entity)
                            writer.flush()
                            writer.close()
                            outputStream.close()
                            // Reading the response code completes the request; the code itself is
                            // not checked.
                            conn.getResponseCode()
                        } catch (e: IOException) {
                            Log.e(logTag, "Failed to block video", e)
                        } catch (e: JSONException) {
                            Log.e(logTag, "Failed to build block video json object", e)
                        } catch (e: Throwable) {
                            Log.e(logTag, "Unknown error while blocking video", e)
                        } finally {
                            // The connection is closed for every hash, whether or not the request
                            // failed.
                            conn?.disconnect()
                        }
                    }
                    // Once all hashes are sent, channel videos are synced once.
                    controller.syncChannelVideos()
                    return null
                }
            }
        }
    }

    /**
     * Runs the multi-select action mode: onCreateActionMode picks the menu for the category,
     * onPrepareActionMode shows items allowed for the current selection, and onActionItemClicked
     * applies the action to every checked row.
     */
    inner class MultiChoiceCallback : AbsListView.MultiChoiceModeListener {
        override fun onItemCheckedStateChanged(mode: ActionMode, position: Int, id: Long, checked: Boolean) {
            // Invalidating makes onPrepareActionMode run again, so menu visibility follows every
            // check or uncheck.
            if (actionMode != null) {
                actionMode!!.invalidate()
            }
        }

        /**
         * Each menu item returns from its when branch, except share and rename with no row
         * checked, which fall through to the sharing code after the when.
         */
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val itemId = item.itemId
            when (itemId) {
                R.id.delete -> {
                    val deleteDialog = AlertDialog.Builder(requireActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.delete_video)
                        .setMessage(R.string.delete_video_message)
                        .setPositiveButton(android.R.string.yes, object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                var success = true
                                for (i in 0 until videoAdapter.count) {
                                    if (listView.isItemChecked(listView.headerViewsCount + i)) {
                                        val video = videoAdapter.getVideoAt(i)
                                        // Local delete with flag true; one failure among the rows
                                        // or children switches the toast to the error message, but
                                        // the remaining rows are still deleted.
                                        if (!ChannelSubscriptions.deleteVideo(activity, video.fingerprint, true)) {
                                            success = false
                                        }
                                        val children = video.children
                                        for (child in children) {
                                            if (!ChannelSubscriptions.deleteVideo(activity, child.fingerprint, true)) {
                                                success = false
                                            }
                                        }
                                    }
                                }
                                reloadVideos()
                                val messageId = if (success) R.string.TOAST_VIDEO_DELETED else R.string.video_deleted_error
                                Toast.makeText(activity, getString(messageId), Toast.LENGTH_SHORT).show()
                                // Both confirm-queue counters go back to 0 after a delete.
                                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                                    .putInt("confirm_queue_on_download_displayed", 0)
                                    .putInt("confirm_queue_tries", 0).apply()
                                mode.finish()
                                MainActivity.sendLocalBroadcast(activity, "videos_updated")
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                    deleteDialog.show()
                    return true
                }
                R.id.download -> {
                    val downloadVideos = ArrayList<Video>()
                    for (i in 0 until videoAdapter.count) {
                        if (listView.isItemChecked(listView.headerViewsCount + i)) {
                            val video = videoAdapter.getVideoAt(i)
                            // Types 1 and 3 and live rows are left out, so a live group row is not
                            // downloaded here even inside a group list.
                            if (video.type != 1 && video.type != 3
                                && !video.isLive) {
                                downloadVideos.add(video)
                            }
                        }
                    }
                    // No progress bar is passed, since several rows may be downloading at once.
                    queueDownloads(downloadVideos, null)
                    mode.finish()
                    MainActivity.sendLocalBroadcast(activity, "videos_updated")
                    return true
                }
                R.id.global_delete -> {
                    val globalDeleteDialog = AlertDialog.Builder(requireActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.delete_video)
                        .setMessage(R.string.delete_video_message)
                        .setPositiveButton(R.string.videmic_block_title, BlockConfirmListener(mode))
                        .setNegativeButton(R.string.videmic_delete_local, object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                for (i in 0 until videoAdapter.count) {
                                    if (listView.isItemChecked(listView.headerViewsCount + i)) {
                                        val video = videoAdapter.getVideoAt(i)
                                        ChannelSubscriptions.deleteVideo(activity, video.fingerprint, false)
                                        val children = video.children
                                        for (child in children) {
                                            ChannelSubscriptions.deleteVideo(activity, child.fingerprint, false)
                                        }
                                    }
                                }
                                reloadVideos()
                                mode.finish()
                                MainActivity.sendLocalBroadcast(activity, "videos_updated")
                                object : AsyncTask<Void, Void, Void>() {
                                    override fun doInBackground(vararg params: Void): Void? {
                                        val controller = TrackingController(requireContext())
                                        controller.syncChannelVideos()
                                        return null
                                    }
                                }.execute()
                            }
                        })
                    globalDeleteDialog.setNeutralButton(android.R.string.no, null)
                    globalDeleteDialog.show()
                    return true
                }
                R.id.rename -> {
                    for (i in 0 until videoAdapter.count) {
                        if (listView.isItemChecked(listView.headerViewsCount + i)) {
                            val video = videoAdapter.getVideoAt(i)
                            // Dialog mode 4 is used for "advertisser_mode" and 1 for every other
                            // category.
                            val dialogMode = if ("advertisser_mode".equals(category)) 4 else 1
                            val renameDialog = RenameVideoDialog(activity, dialogMode)
                            renameDialog.show2(video, object : RenameVideoDialog.RenameCallback {
                                override fun onRenamed(video: Video) {
                                    database.updateVideo(video, true)
                                    // Renamed videos are saved locally; published ones also send
                                    // the rename through VideoRenameTask.
                                    if (video.published) {
                                        VideoRenameTask(this@VideoListFragment, video).execute()
                                    }
                                    MainActivity.sendLocalBroadcast(activity, "videos_updated")
                                }

                                override fun onCancelled() {
                                }
                            })
                            // Only the first checked row is renamed, after which the action mode
                            // finishes.
                            mode.finish()
                            return true
                        }
                    }
                    // nothing checked: continues with the share handling below
                }
                R.id.select_all -> {
                    selectAllItems()
                    return true
                }
                // Empty on purpose: share continues with the sharing code after the when.
                R.id.share -> {
                }
                R.id.unshare -> {
                    for (i in 0 until videoAdapter.count) {
                        if (listView.isItemChecked(listView.headerViewsCount + i)) {
                            val video = videoAdapter.getVideoAt(i)
                            // Unsharing sets the value to "private" for each checked row, and the
                            // share path sets "all"; onPrepareActionMode reads these same two
                            // values.
                            video.setSharedWith("private")
                            database.updateVideo(video, true)
                        }
                    }
                    mode.finish()
                    MainActivity.sendLocalBroadcast(activity, "videos_updated")
                    return true
                }
                R.id.upload -> {
                    val deleteVideos = ArrayList<Video>()
                    for (i in 0 until videoAdapter.count) {
                        if (listView.isItemChecked(listView.headerViewsCount + i)) {
                            val video = videoAdapter.getVideoAt(i)
                            // Only type 1 rows that are unpublished and have no folded children
                            // are queued for upload; everything else checked is skipped.
                            if (video.type == 1 && !video.published
                                && video.children.size == 0) {
                                deleteVideos.add(video)
                            }
                        }
                    }
                    if (!deleteVideos.isEmpty()) {
                        for (video in deleteVideos) {
                            VideoUploadService.UploadScheduler.enqueue(requireContext(), video.fingerprint.hash, false, 0)
                        }
                    }
                    mode.finish()
                    MainActivity.sendLocalBroadcast(activity, "videos_updated")
                    return true
                }
                else -> return false
            }

            // When sharing is off and there is no network, a connectivity prompt replaces the
            // share; with network the preferred sharing mode is turned on first.
            if (!AppPrefs.isSharingEnabled()) {
                if (!ConnectivityUtils.hasNetworkAccess(false, requireContext())) {
                    ConnectivityUtils.showConnectivityPrompt(2, requireActivity())
                    return true
                }
                AppPrefs.applyPreferredSharingMode()
            }
            for (i in 0 until videoAdapter.count) {
                if (listView.isItemChecked(listView.headerViewsCount + i)) {
                    val video = videoAdapter.getVideoAt(i)
                    video.setSharedWith("all")
                    database.updateVideo(video, true)
                }
            }
            mode.finish()
            MainActivity.sendLocalBroadcast(activity, "videos_updated")
            return true
        }

        /**
         * Inflates the context menu, gives haptic feedback and picks items by category:
         * "advertisser_mode" gets rename, share, unshare, global delete, select all and upload,
         * while every other category gets download and plain delete.
         */
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val inflater = mode.menuInflater
            inflater.inflate(R.menu.main_context, menu)
            listView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            if ("advertisser_mode".equals(category)) {
                menu.findItem(R.id.rename).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                menu.findItem(R.id.share).setVisible(true)
                menu.findItem(R.id.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                menu.findItem(R.id.unshare).setVisible(true)
                menu.findItem(R.id.unshare).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                menu.findItem(R.id.delete).setVisible(false)
                menu.findItem(R.id.global_delete).setVisible(true)
                menu.findItem(R.id.global_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                menu.findItem(R.id.select_all).setVisible(true)
                menu.findItem(R.id.select_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                menu.findItem(R.id.download).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                menu.findItem(R.id.upload).setVisible(true)
                menu.findItem(R.id.upload).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            } else {
                menu.findItem(R.id.rename).setVisible(false)
                menu.findItem(R.id.download).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                menu.findItem(R.id.share).setVisible(false)
                menu.findItem(R.id.unshare).setVisible(false)
                menu.findItem(R.id.delete).setVisible(true)
                menu.findItem(R.id.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                menu.findItem(R.id.global_delete).setVisible(false)
                menu.findItem(R.id.upload).setVisible(false)
            }
            actionMode = mode
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
        }

        /**
         * Recomputes the visible items from the checked rows. Each flag starts true (or equal to
         * isAdvertiserMode) and is ANDed with every checked row, so one row that fails a test
         * hides that item for the whole selection.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            val isAdvertiserMode = "advertisser_mode".equals(category)
            var singleSelection = listView.checkedItemCount == 1
            // Rename stays possible only when exactly one row is checked and AppPrefs.isAdMode()
            // is true.
            if (singleSelection && AppPrefs.isAdMode()) {
                singleSelection = true
            } else {
                singleSelection = false
            }
            PreferenceManager.getDefaultSharedPreferences(activity)

            var canDownload = true
            var canUpload = isAdvertiserMode
            var canShare = isAdvertiserMode
            var canUnshare = isAdvertiserMode

            for (i in 0 until videoAdapter.count) {
                val video = videoAdapter.getVideoAt(i)
                if (listView.isItemChecked(listView.headerViewsCount + i)) {
                    // Example: checking a type 0 row and a type 2 row gives canDownload true after
                    // the first and false after the second, so download is hidden. Live rows block
                    // every item unless this is a group list.
                    canDownload = (canDownload && (video.type == 0 || video.type == 4))
                        && (!video.isLive || videoHashes != null)
                    canUpload = (canUpload && video.type == 1 && !video.published)
                        && (!video.isLive || videoHashes != null)
                    canShare = (canShare && video.getSharedWith() == "private")
                        && (!video.isLive || videoHashes != null)
                    canUnshare = (canUnshare && video.getSharedWith() == "all")
                        && (!video.isLive || videoHashes != null)
                    singleSelection = (singleSelection && (!video.isLive || videoHashes != null))
                }
            }

            // Visibility set here overrides the defaults from onCreateActionMode each time the
            // menu is prepared.
            menu.findItem(R.id.rename).setVisible(singleSelection)
            menu.findItem(R.id.download).setVisible(canDownload)
            menu.findItem(R.id.upload).setVisible(canUpload)
            menu.findItem(R.id.share).setVisible(canShare)
            menu.findItem(R.id.unshare).setVisible(canUnshare)

            return true
        }
    }
}
