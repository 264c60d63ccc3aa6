/*
 * Runs the advertiser (business) mode screen. It shows a video list fragment and keeps the action
 * bar logo, the sharing menu checkbox and a status line in step with the AppPrefs sharing state.
 * Each options-menu item leads to a dialog, another activity or a background task. Starting
 * sharing goes through checkBatteryAndStart, which asks for connectivity access, then warns on low
 * battery, then shows stability tips whose OK listener receives the chosen sharing mode. Results
 * from access requests, the CSV export picker (code 90) and the video picker (code 500) come back
 * through onRequestPermissionsResult and onActivityResult, and exitBusinessMode resets advertiser
 * state before handing cleanup to AdvertiserExitTask.
 */
package de.talbelor.activities

import android.app.ProgressDialog
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.BatteryManager
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

import app.ui.AdvertiserChoiceClickListener
import app.ui.AdvertiserExitTask
import app.ui.AdvertiserModeClickListener
import app.ui.AdvertiserNegativeClickListener
import app.ui.AdvertiserPositiveClickListener
import app.ui.AdvertiserSettingsClickListener
import app.ui.VelmeVioExportActivity

import app.db.VidemicDatabase

import app.channels.VideoListFragment

import app.helpers.AppPrefs
import app.helpers.ConnectivityUtils
import app.helpers.VideoHash

import app.tracking.TrackingController

import app.videos.Video
import app.videos.VideoImporter

import app.videoedit.RenameVideoDialog

import velmevio.AvatarFiles
import velmevio.VideoImporter as VelmeVioHelper

import de.talbelor.R
import de.talbelor.VidemicApplication
import de.talbelor.services.VelmeVioWorker

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.URL
import java.util.Date
import java.util.concurrent.TimeUnit

import javax.net.ssl.HttpsURLConnection

class AdvertiserActivity : AppCompatActivity() {
    /**
     * Set in onCreate to the fragment already in the container after recreation, or to a new
     * instance; read by the broadcast receiver, onStart, onResume and the select and delete menu
     * items.
     */
    lateinit var videoFragment: VideoListFragment
    /**
     * Stored by onCreateOptionsMenu so the broadcast receiver can update the sharing checkbox; it
     * stays null until the menu exists, which the receiver handles with safe calls.
     */
    var optionsMenu: Menu? = null
    /**
     * Its visibility, text and click action are all set by updateStatusInfo.
     */
    lateinit var statusInfo: TextView
    private lateinit var actionBar: ActionBar
    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy, so onCreate
     * must have reached registration before onDestroy runs.
     */
    lateinit var updateReceiver: BroadcastReceiver
    /**
     * Created in onCreate; exitBusinessMode also reads it through the activity reference it is
     * given.
     */
    lateinit var channelDatabase: VidemicDatabase
    /**
     * Non-null only while the live broadcast metadata dialog is open, and cleared when it is
     * confirmed or cancelled; access results use it to choose between starting the sharing flow
     * and updating the open dialog.
     */
    var liveSession: RenameVideoDialog? = null

    /**
     * Sets up the action bar, the list fragment and the local broadcast receiver, then switches on
     * wifi and bluetooth. The window feature request has to come before setContentView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Hide-on-scroll of the action bar below works only in overlay mode.
        supportRequestWindowFeature(android.view.Window.FEATURE_ACTION_BAR_OVERLAY)
        setContentView(R.layout.activity_advertiser)
        channelDatabase = VidemicDatabase(this)
        // The theme must supply an action bar, otherwise this throws.
        actionBar = supportActionBar!!
        actionBar.subtitle = ""
        actionBar.invalidateOptionsMenu()
        actionBar.isHideOnContentScrollEnabled = true
        actionBar.setDisplayUseLogoEnabled(true)

        statusInfo = findViewById<View>(R.id.status_info) as TextView
        // The same logo choice is repeated in the receiver's invalidate_menu branch, so both
        // places must change together.
        if (AppPrefs.isSharingEnabled()) {
            actionBar.setLogo(R.drawable.ic_actionbar)
        } else {
            actionBar.setLogo(R.drawable.ic_actionbar_off)
        }

        // Manage the video list fragment
        videoFragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as VideoListFragment?
                ?: VideoListFragment.newInstance("advertisser_mode", null as String?)
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // A fragment found by id is already attached, so only a newly created one is added; the
        // transaction is committed either way.
        if (!videoFragment.isAdded) {
            fragmentTransaction.add(R.id.fragment_container, videoFragment)
        }
        fragmentTransaction.commit()

        // Refresh the video list and the action bar on local broadcasts
        val intentFilter = IntentFilter()
        intentFilter.addAction("videos_updated")
        intentFilter.addAction("invalidate_menu")
        updateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // videos_updated reloads only once the fragment's adapter exists, so broadcasts
                // that arrive before the list is set up are ignored.
                if (intent.action == "videos_updated") {
                    val fragment = videoFragment
                    if (fragment.videoAdapter != null) {
                        fragment.reloadVideos()
                    }
                } else if (intent.action == "invalidate_menu") {
                    // invalidate_menu re-reads the sharing state and updates the checkbox and the
                    // logo to match it.
                    if (AppPrefs.isSharingEnabled()) {
                        optionsMenu?.findItem(R.id.enable_p2p_sharing)?.isChecked = true
                        actionBar.setLogo(R.drawable.ic_actionbar)
                    } else {
                        optionsMenu?.findItem(R.id.enable_p2p_sharing)?.isChecked = false
                        actionBar.setLogo(R.drawable.ic_actionbar_off)
                    }
                }
            }
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter)

        // Enable wifi and bluetooth for business mode
        enableWifiAndBluetooth()
    }

    /**
     * Switches on wifi and the bluetooth adapter when the service and adapter exist and are off;
     * when a service or adapter is missing, that part is skipped. Called from onCreate and again
     * before each live broadcast.
     */
    fun enableWifiAndBluetooth() {
        // Enable wifi
        val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        if (wifi != null && !wifi.isWifiEnabled) {
            wifi.isWifiEnabled = true
        }

        // Enable bluetooth
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        if (bluetoothManager != null) {
            val bluetooth = bluetoothManager.adapter
            if (bluetooth != null && !bluetooth.isEnabled) {
                bluetooth.enable()
            }
        }
    }

    /**
     * Inflates the advertiser menu, syncs the sharing checkbox with AppPrefs and stores the menu
     * for the broadcast receiver. Both sharing items are hidden when ConnectivityUtils reports the
     * device as unsupported.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Create the menu for the advertiser mode
        menuInflater.inflate(R.menu.adv, menu)
        if (AppPrefs.isSharingEnabled()) {
            menu.findItem(R.id.enable_p2p_sharing).isChecked = true
        } else {
            menu.findItem(R.id.enable_p2p_sharing).isChecked = false
        }
        optionsMenu = menu
        if (!ConnectivityUtils.isSupported(this)) {
            optionsMenu!!.findItem(R.id.enable_p2p_sharing).isVisible = false
            optionsMenu!!.findItem(R.id.p2pdownload).isVisible = false
        }
        return true
    }

    public override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver)
    }

    /**
     * Every handled item returns true; ids not listed fall through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.delete_videos -> {
                val fragment = videoFragment
                // List positions are offset by the header count, so with 2 headers and 3 videos
                // the positions checked are 2, 3 and 4.
                for (i in 0 until fragment.videoAdapter.count) {
                    val itemId = fragment.listView.headerViewsCount + i
                    fragment.listView.setItemChecked(itemId, true)
                }
                return true
            }

            R.id.attendees -> {
                // The user picks a CSV destination document; the result returns to
                // onActivityResult under request code 90, where the metrics file is copied into
                // it.
                val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "text/csv"
                intent.putExtra(Intent.EXTRA_TITLE, "visitorcount.csv")
                startActivityForResult(intent, 90)
                return true
            }

            R.id.blacklist -> {
                val intent = Intent(this, BlackListActivity::class.java)
                startActivity(intent)
                return true
            }

            R.id.delete_channel -> {
                // Counts the videos of every channel that has a note. The delete confirmation is
                // offered only when that count is zero; otherwise a toast is shown instead.
                var videoCount = 0
                for (channel in channelDatabase.getChannels(null)) {
                    if (channel.note != null) {
                        val cursor = channelDatabase.queryVideosByTag(channel.tag, null)
                        videoCount += cursor.count
                        cursor.close()
                    }
                }
                if (videoCount > 0) {
                    val message = getString(R.string.videmic_delete_all_videos_from_channel)
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                } else {
                    val builder = AlertDialog.Builder(this).apply {
                        setTitle(R.string.videmic_delete_channel)
                        // Confirming runs DeleteChannelTask, which sends a DELETE request per
                        // noted channel and then calls exitBusinessMode.
                        setPositiveButton(R.string.delete, DeleteChannelListener(this@AdvertiserActivity))
                        setNegativeButton(android.R.string.cancel, null)
                    }
                    builder.show()
                }
                return true
            }

            R.id.logout -> {
                val builder = AlertDialog.Builder(this).apply {
                    setTitle(R.string.videmic_logout_title)
                    // Confirming logout runs exitBusinessMode directly, without contacting the
                    // server first.
                    setPositiveButton(R.string.videmic_logout, object : DialogInterface.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface, i: Int) {
                            exitBusinessMode(this@AdvertiserActivity)
                        }
                    })
                    setNegativeButton(android.R.string.cancel, null)
                }
                builder.show()
                return true
            }

            R.id.export -> {
                // The export screen opens only when requestStoragePermissions returns false.
                if (!VelmeVioExportActivity.StoragePermissions.requestStoragePermissions(
                                108, this, true)
                ) {
                    val intent = Intent(this, VideoExportActivity::class.java)
                    startActivity(intent)
                }
                return true
            }

            R.id.help -> {
                val intent = Intent(this, BusinessModeOnboardingActivity::class.java)
                intent.putExtra("onboarding_mode",
                        "onboarding_mode_info"
                )
                startActivity(intent)
                return true
            }

            R.id.lock -> {
                // Lock starts the battery check with sharing mode 3 on supported devices;
                // unsupported devices only get an explanation dialog.
                if (ConnectivityUtils.isSupported(this)) {
                    checkBatteryAndStart(3)
                } else {
                    val builder = AlertDialog.Builder(this).apply {
                        setCancelable(true)
                        setTitle(R.string.videmic_norlalor)
                        setMessage(R.string.videmic_business_mode_not_supported)
                        setPositiveButton(android.R.string.ok, null)
                    }
                    builder.show()
                }
                return true
            }

            R.id.enable_p2p_sharing -> {
                // With sharing on, confirming switches to sharing mode 1 and turns every video
                // shared with all into a private one, saving each under its existing id, then
                // broadcasts videos_updated so the list reloads. With sharing off, supported
                // devices start the battery and tips flow with mode 1.
                if (AppPrefs.isSharingEnabled()) {
                    val builder = AlertDialog.Builder(this).apply {
                        setTitle(R.string.videmic_norlalor)
                        setMessage(R.string.videmic_disable_adhoc)
                        setPositiveButton(android.R.string.yes,  object : DialogInterface.OnClickListener {
                            public override fun onClick(dialogInterface: DialogInterface, i: Int) {
                                AppPrefs.setSharingMode(1)
                                updateStatusInfo()
                                for (video in channelDatabase.readVideos(channelDatabase.queryAllVideos(), true)) {
                                    if (video.sharedWith == "all") {
                                        video.sharedWith = "private"
                                        channelDatabase.insertVideoMeta(video, channelDatabase.getVideoId(video.fingerprint, video.type))
                                    }
                                }
                                MainActivity.sendLocalBroadcast(this@AdvertiserActivity, "videos_updated")
                            }
                        })
                        setNegativeButton(android.R.string.no, null)
                        setCancelable(true)
                    }
                    builder.create().show()
                    // This runs as soon as the dialog is shown, before the user answers; the yes
                    // handler calls it again after the mode change.
                    updateStatusInfo()
                } else {
                    if (ConnectivityUtils.isSupported(this)) {
                        checkBatteryAndStart(1)
                    }
                }
                return true
            }

            R.id.p2pdownload -> {
                // activate becomes true when sharing is already on, or when access is ready so
                // sharing can start at once with mode 3. If access is missing it is only requested
                // and nothing opens.
                var activate = false
                if (!AppPrefs.isSharingEnabled()) {
                    if (ConnectivityUtils.isSupported(this)) {
                        if (!ConnectivityUtils.isReady(false, this)) {
                            ConnectivityUtils.requestAccess(1, this)
                        } else {
                            activate = true
                            AppPrefs.setSharingMode(3)
                        }
                    }
                } else {
                    activate = true
                }
                if (activate) {
                    // Before NearbyActivity opens, the ad mode delay is set to TIMEOUT_MILLIS (5
                    // minutes, 300000 ms) and the running service, if there is one, refreshes its
                    // state.
                    AppPrefs.setAdModeDelay(TIMEOUT_MILLIS)
                    val service = VidemicApplication.instance.service
                    service?.refreshState(true)

                    val intent = Intent(this, NearbyActivity::class.java)
                    startActivity(intent)
                }
                return true
            }

            R.id.live_clipping -> {
                // Passing false for both flags runs the storage check and the ending-file check.
                startLiveBroadcast(false, false)
                return true
            }

            R.id.video_import -> {
                if (!VelmeVioExportActivity.StoragePermissions.requestStoragePermissions(
                                108, this, true)
                ) {
                    // Lets the user pick several local mp4 files; the result returns under request
                    // code 500.
                    val intent = Intent(Intent.ACTION_GET_CONTENT, MediaStore.Video.Media.EXTERNAL_CONTENT_URI).apply {
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                        addCategory(Intent.CATEGORY_OPENABLE)
                        putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("video/mp4"))
                    }
                    startActivityForResult(intent, 500)
                }
                return true
            }

            R.id.select_all -> {
                videoFragment.selectAllItems()
                return true
            }

            R.id.settings -> {
                val intent = Intent(this, SettingsActivity::class.java).apply {
                    putExtra("videmic_settings_mode",
                            "videmic_settings_mode_advertiser"
                    )
                }
                startActivity(intent)
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Asks for connectivity access first and stops, so the flow restarts from the access result.
     * Next it checks battery, and it shows the stability tips only when battery is sufficient or a
     * charger is attached.
     */
    fun checkBatteryAndStart(sharingMode: Int) {
        if (!ConnectivityUtils.isReady(false, this)) {
            ConnectivityUtils.requestAccess(1, this)
            return
        }

        // Check battery status
        val batteryIntent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // EXTRA_SCALE defaults to 1 so that the percentage below does not divide by zero when the
        // extra is missing.
        val level = batteryIntent!!.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
        val scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 1)
        val batteryStatus = level * 100 / scale
        // EXTRA_PLUGGED is 0 on battery power and -1 when absent, so <= 0 means no charger. For
        // example, level 45 of scale 200 gives 22 percent, and with no charger the warning
        // appears; its Next button passes sharingMode on to AdvertiserChoiceClickListener.
        if (batteryStatus < 30 && registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))!!
                        .getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) <= 0) {
            val builder = AlertDialog.Builder(this).apply {
                setCancelable(true)
                setTitle(R.string.videmic_business_mode_battery_too_low_title)
                setMessage(R.string.videmic_business_mode_battery_too_low_text)
                setNegativeButton(R.string.back, null)
                setPositiveButton(R.string.next,
                        AdvertiserChoiceClickListener(
                                this@AdvertiserActivity,
                                sharingMode
                        )
                )
            }
            builder.create().show()
            return
        }

        // Enough battery, or a charger attached, leads straight to the tips.
        showStabilityTips(sharingMode)
    }

    fun showStabilityTips(sharingMode: Int) {
        // Not cancelable, so the flow continues only through OK, whose listener gets the sharing
        // mode.
        val builder = AlertDialog.Builder(this).apply {
            setCancelable(false)
            setTitle(R.string.videmic_norlalor)
            setMessage(R.string.videmic_business_mode_stability_tips_short)
            setPositiveButton(android.R.string.ok,
                    AdvertiserModeClickListener(this@AdvertiserActivity, sharingMode)
            )
        }
        builder.show()
    }

    /*
     * Start a broadcast
     */
    fun startLiveBroadcast(ignoreStorageWarning: Boolean,
                           forceStartWithoutEnding: Boolean
    ) {
        // Check storage
        if (!ignoreStorageWarning &&
                AvatarFiles.isStorageLow(this, 3221225472L)) {
            // Unless ignoreStorageWarning is set, low storage against the threshold given to
            // AvatarFiles.isStorageLow stops the start here. Next goes to
            // AdvertiserNegativeClickListener, and Back just closes the dialog.
            val builder = AlertDialog.Builder(this).apply {
                setCancelable(true)
                setTitle(R.string.videmic_business_mode_min_storage_title)
                setMessage(R.string.videmic_business_mode_min_storage_text)
                setNegativeButton(R.string.back, null)
                setPositiveButton(R.string.next, AdvertiserNegativeClickListener(this@AdvertiserActivity))
            }
            builder.create().show()
            return
        }

        // If there is no ending, ask the advertiser first
        if (!forceStartWithoutEnding && AppPrefs.getAdvertiserEndingFile() == null) {
            // Without an ending file, and unless forceStartWithoutEnding is set, a non-cancelable
            // dialog stops the start. OK goes to AdvertiserPositiveClickListener and the settings
            // button to AdvertiserSettingsClickListener.
            val builder = AlertDialog.Builder(this).apply {
                setCancelable(false)
                setTitle(R.string.videmic_advertiser_teaser_file)
                setMessage(R.string.videmic_business_mode_ending_missing_text)
                setPositiveButton(android.R.string.ok,
                        AdvertiserPositiveClickListener(this@AdvertiserActivity))
                setNegativeButton(R.string.action_settings,
                        AdvertiserSettingsClickListener(this@AdvertiserActivity))
            }
            builder.create().show()
            return
        }

        // Turned on again here because the radios may have been switched off since onCreate.
        enableWifiAndBluetooth()

        // Get first advertiser tag
        val tags = AppPrefs.getAdvertiserTags()
        // Uses the first element the tag set's iterator yields, or videmicLive when no tags are
        // stored.
        val advertiserTag = if (tags.size > 0) (tags.iterator().next() as String) else "videmicLive"

        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Mutes the music stream; flags 0 means no volume UI is shown.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0)

        // Create video object for the new recording
        val video = Video(
                null,
                null,
                0,
                Date(),
                null,
                null,
                "",
                advertiserTag,
                "live",
                1
        ).apply {
            // The new video starts as published and private. The dialog may change these, and its
            // edited values are the ones handed to CameraActivity.
            published = true
            sharedWith = "private"
        }

        // Display a dialog to enter specific meta data
        liveSession = RenameVideoDialog(this, 3)
        // The dialog is kept in liveSession while open so access results can reach it; both
        // callbacks clear it before anything else happens.
        liveSession!!.show2(video, object : RenameVideoDialog.RenameCallback {
            override fun onRenamed(video: Video) {
                val intent = Intent(this@AdvertiserActivity, CameraActivity::class.java)
                intent.putExtra("title", video.title)
                intent.putExtra("tag", video.tags)
                intent.putExtra("shared_with", video.sharedWith)
                intent.putExtra("category", video.category)
                intent.putExtra("upload", video.published)
                // Choosing to share with all while sharing is off stores sharing mode 3 before the
                // camera starts.
                if (video.sharedWith == "all" && !AppPrefs.isSharingEnabled()) {
                    AppPrefs.setSharingMode(3)
                }
                liveSession = null
                startActivity(intent)
            }

            override fun onCancelled() {
                liveSession = null
            }
        })
    }

    /**
     * Shows one of three states. When sharing is on, a tips line opens the full stability tips.
     * When the device is unsupported, a short notice opens the full explanation. Otherwise the
     * line is hidden.
     */
    fun updateStatusInfo() {
        if (AppPrefs.isSharingEnabled()) {
            statusInfo.visibility = View.VISIBLE
            statusInfo.setText(R.string.videmic_business_mode_stability_tips_more)
            statusInfo.setOnClickListener {
                val builder = AlertDialog.Builder(this@AdvertiserActivity).apply {
                    setCancelable(true)
                    setTitle(R.string.videmic_norlalor)
                    setMessage(R.string.videmic_business_mode_stability_tips)
                    setPositiveButton(android.R.string.ok, null)
                }
                builder.show()
            }
        } else {
            if (!ConnectivityUtils.isSupported(this)) {
                statusInfo.visibility = View.VISIBLE
                statusInfo.setText(R.string.videmic_business_mode_not_supported_short)
                statusInfo.setOnClickListener {
                    val builder = AlertDialog.Builder(this@AdvertiserActivity).apply {
                        setCancelable(true)
                        setTitle(R.string.videmic_norlalor)
                        setMessage(R.string.videmic_business_mode_not_supported)
                        setPositiveButton(android.R.string.ok, null)
                    }
                    builder.show()
                }
            } else {
                statusInfo.visibility = View.GONE
            }
        }
    }

    /**
     * When ConnectivityUtils claims the result and access is now ready, the sharing flow starts
     * with mode 1, unless a live session dialog is open. When access is still not ready, the open
     * dialog's publish choice is switched to worldwide broadcast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (ConnectivityUtils.handlePermissionResult(requestCode, grantResults, this, true)) {
            if (ConnectivityUtils.isReady(false, this)) {
                if (liveSession == null) {
                    checkBatteryAndStart(1)
                }
            } else {
                val session = liveSession
                session?.publishModeGroup?.check(R.id.worldwide_live_broadcast)
            }
        }
    }

    /**
     * Reloads the list once its adapter exists, sends the user to the consent screen until the
     * consent flag is stored, and refreshes the status line.
     */
    override fun onStart() {
        super.onStart()
        val fragment = videoFragment
        if (fragment.videoAdapter != null) {
            fragment.reloadVideos()
        }
        if (!AppPrefs.getPrefs(VidemicApplication.instance).getBoolean("videmic_advertiser_consent_given", false)) {
            val intent = Intent(this, BusinessModeConsentWifiActivity::class.java)
            startActivity(intent)
        }
        updateStatusInfo()
    }

    /**
     * Starts the app service when sharing is on. When the database holds no videos at all, it
     * shows the refresh spinner and triggers a refresh.
     */
    override fun onResume() {
        super.onResume()
        if (AppPrefs.isSharingEnabled()) {
            VidemicApplication.instance.startVidemicService()
        }
        val cursor = VidemicDatabase(this).queryAllVideos()
        if (cursor.count == 0) {
            videoFragment.swipeLayout.isRefreshing = true
            videoFragment.onRefresh()
        }
        cursor.close()
        updateStatusInfo()
    }

    /**
     * ConnectivityUtils gets the first chance to claim the request code and reacts as
     * onRequestPermissionsResult does. Code 90 is the CSV export, and code 500, handled in the
     * last branch, is the video import.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (ConnectivityUtils.handleResult(requestCode, this)) {
            if (ConnectivityUtils.isReady(false, this)) {
                if (liveSession == null) {
                    checkBatteryAndStart(1)
                }
            } else {
                val session = liveSession
                session?.publishModeGroup?.check(R.id.worldwide_live_broadcast)
            }
        } else if (requestCode == 90 && resultCode == RESULT_OK) {
            // Without a result intent there is no destination, so nothing is written.
            if (data == null) return;

            try {
                // Copies visitorcount.csv from the metrics folder into the chosen document, opened
                // in write mode.
                val path: String = AppPrefs.getMetricsFolder().toString() + "/visitorcount.csv"
                val exportFile = File(path)

                // Copy csv file to URI
                val fileOut = contentResolver.openOutputStream(data.data!!, "w")
                // Copies in 4096-byte chunks until read returns -1. use closes the input file; the
                // outer use closes the output stream.
                fileOut.use {
                    FileInputStream(exportFile).use { fileInputStream ->
                        val buffer = ByteArray(4096)
                        while (true) {
                            val read = fileInputStream.read(buffer)
                            if (read == -1) {
                                break
                            }
                            fileOut!!.write(buffer, 0, read)
                        }
                    }
                }
            }
            catch (ex: Exception) {
                // Any failure is only logged, and the user is not told.
                Log.e("AdvertiserActivity", "Failed to export attendees", ex)
            }
        } else {
            // Get first advertiser tag
            val tags = AppPrefs.getAdvertiserTags()
            // Computed before the request code is checked, the same way as in startLiveBroadcast.
            val advertiserTag = if (tags.size > 0) tags.iterator().next() as String else "videmicLive"
            if (requestCode == 500 && resultCode == RESULT_OK) {
                if (data != null) {
                    // Get URI of video to be imported
                    val clipData = data.clipData
                    // Exactly one clip item goes to VideoImporter.importVideo, just like a single
                    // data uri below. With several items, each is transcoded through its own
                    // background work request.
                    if (clipData != null && clipData.itemCount == 1) {
                        // Import single video
                        val videoInput = clipData.getItemAt(0).uri
                        VideoImporter.importVideo(this, videoInput, advertiserTag)
                    } else if (clipData != null) {
                        // Import multiple videos
                        for (index in 0 until clipData.itemCount) {
                            val videoInput = clipData.getItemAt(index).uri

                            // Items whose file path cannot be resolved are skipped.
                            val videoFilePath = ConnectivityUtils.getFilePath(this, videoInput)
                            if (videoFilePath != null) {
                                try {
                                    val originalFile = File(videoFilePath)

                                    // Collect information about video to be transcoded
                                    val hash = VideoHash.fromFile(originalFile).hash
                                    val importFolder = AppPrefs.getImportFolder()
                                    val outputVideoFile = File(importFolder, "$hash.mp4")
                                    val vi = VelmeVioHelper.loadVideoInfo(originalFile, outputVideoFile )
                                    if (vi != null) {
                                        // Schedule transcoding
                                        VideoImporter.initVideo(vi, advertiserTag)
                                        val inputData = VelmeVioHelper.buildExportData(this, vi, originalFile, outputVideoFile )
                                        if (inputData != null) {
                                            MainActivity.sendLocalBroadcast(this, "videos_updated")
                                            val workData = inputData.build()
                                            val request = OneTimeWorkRequest.Builder(VelmeVioWorker::class.java)
                                                .addTag("videmic_import_tag")
                                                .setInputData(workData)
                                                .build()
                                            val workManager = WorkManager.getInstance(this)
                                            workManager.enqueue(listOf(request))
                                        }
                                    }
                                } catch (e: Throwable) {
                                    // Videos that fail to import are skipped
                                }
                            }
                        }
                    } else if (data.data != null) {
                        // Reached when the picker returns a single uri without clip data.
                        VideoImporter.importVideo(this, data.data!!, advertiserTag)
                    }
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun exitBusinessMode(activity: AdvertiserActivity) {
            // Revert all settings effecting the sharing behaviour of the app
            AppPrefs.setAdMode(false)
            AppPrefs.setSharingMode(3)
            AppPrefs.setAdModeDelay(0)
            AppPrefs.editPrefs().remove("videmic_advertiser_tags").apply()
            AppPrefs.setAdvertiserConsent(false)

            // Clear advertiser user's id from channel list
            val channelDatabase = activity.channelDatabase
            // Only channels that have a note are changed; each is saved through updateChannelAds
            // after its note is cleared.
            for (venue in channelDatabase.getChannels(null)) {
                if (venue.note != null) {
                    venue.note = null
                    channelDatabase.updateChannelAds(venue)
                }
            }
            // The progress dialog is handed to AdvertiserExitTask together with the activity.
            val dialog =
                ProgressDialog.show(
                    activity,
                    activity.getString(R.string.videmic_logout),
                    activity.getString(R.string.videmic_business_mode_restoring_user_mode))

            // Execute task for cleanup in background
            AdvertiserExitTask(activity, dialog).execute()
        }

        const val NONE: Int = 0
        /**
         * Five minutes in milliseconds (300000); stored as the ad mode delay when the nearby
         * download screen opens.
         */
        @JvmField
        val TIMEOUT_MILLIS: Long = TimeUnit.MINUTES.toMillis(5)
    }

    /**
     * Listener for the delete-channel confirmation. It keeps the activity so the background task
     * can exit business mode on it afterwards.
     */
    class DeleteChannelListener(val activity: AdvertiserActivity) :
        DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            DeleteChannelTask(this).execute()
        }

        /**
         * Deletes every noted channel on the server off the main thread, then exits business mode
         * on the main thread.
         */
        class DeleteChannelTask(private val listener: DeleteChannelListener) :
            AsyncTask<Void, Void, Void>() {
            /**
             * For each channel with a note, sends an HTTPS DELETE for the channel tag, carrying
             * the tracking request headers and the note as the user_id header. getResponseCode is
             * what sends the request, and its value is not looked at.
             */
            override fun doInBackground(vararg params: Void?): Void? {
                val context = listener.activity
                val controller = TrackingController(context)
                val channelDatabase = VidemicDatabase(context)
                for (venue in channelDatabase.getChannels(null)) {
                    if (venue.note != null) {
                        var hconn: HttpsURLConnection? = null
                        try {
                            val url = "https://svc2.service.example/api/channel/" + venue.tag
                            val obj: URL = URL(url)

                            hconn = obj.openConnection() as HttpsURLConnection
                            TrackingController.ApiClient.applyRequestHeaders(hconn, controller.appContext)
                            hconn.setRequestProperty("user_id", venue.note)
                            hconn.setRequestMethod("DELETE")
                            hconn.doInput = true
                            hconn.doOutput = false
                            hconn.getResponseCode()
                        } catch (e: IOException) {
                            // A failure is logged and the loop moves on to the next channel.
                            Log.e(controller.logTag, "Failed to delete channel", e)
                        } catch (t: Throwable) {
                            Log.e(controller.logTag, "Unknown error while blocking video", t)
                        } finally {
                            // Each connection is disconnected whether or not its request
                            // succeeded.
                            hconn?.disconnect()
                        }
                    }
                }
                return null
            }

            /**
             * Runs after all requests finish and exits business mode whatever their outcome.
             */
            override fun onPostExecute(aVoid: Void?) {
                exitBusinessMode(listener.activity)
            }
        }
    }
}
