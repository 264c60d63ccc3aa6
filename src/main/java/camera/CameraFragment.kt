/*
 * Records video through the legacy android.hardware.Camera API, showing the preview on an
 * aspect-fitted TextureView and writing MP4 clips with MediaRecorder. The camera and a fresh
 * recorder are opened in onResume or when the surface becomes available, and are released in
 * onPause. Starting a recording unlocks the camera for the recorder, and a main-thread Handler
 * ticks a one-second on-screen timer. In normal mode, tapping stop finishes the activity with the
 * file URI as result. In live clipping mode (the launching intent carries a "title" extra), the
 * clip is registered under a numbered title and an import job is enqueued, after which the camera
 * either reopens for the next clip or the activity finishes. The flash, exposure and zoom fields
 * outlive each open camera because openCamera reapplies them.
 */
package camera

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.db.VideoDatabase
import de.talbelor.R
import de.talbelor.activities.MainActivity
import de.talbelor.services.VelmeVioWorker
import de.talbelor.view.AutoFitTextureView
import app.helpers.AppPrefs
import app.helpers.ConnectivityUtils
import app.helpers.UsageTracker
import app.helpers.VideoHash
import kotlin.jvm.internal.Ref
import permissions.PermissionAwareFragment
import velmevio.AvatarFiles
import velmevio.VideoImporter
import app.videos.Video
import app.channels.CameraSizeComparator
import app.channels.DismissListener
import app.channels.PreferenceChoiceListener
import app.channels.TargetAreaComparator
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt

/**
 * Deprecation warnings are suppressed for the whole class because it relies on
 * android.hardware.Camera, PreferenceManager, Display.getSize and the no-argument Handler
 * constructor, all of which are deprecated platform APIs.
 */
@Suppress("DEPRECATION")
class CameraFragment : Fragment(), View.OnClickListener, PermissionAwareFragment,
    View.OnTouchListener, MediaRecorder.OnInfoListener {

    companion object {
        const val DEFAULT_VALUE = 0
        /**
         * Cap for normal recordings: 150 s, i.e. 150000 ms, passed to MediaRecorder.setMaxDuration
         * after toInt().
         */
        private val MAX_VIDEO_DURATION = TimeUnit.SECONDS.toMillis(150)
        /**
         * Longer 300 s (300000 ms) cap. prepareMediaRecorder chooses it when AppPrefs.isAdMode()
         * is true, not from live clipping mode.
         */
        private val MAX_LIVE_CLIPPING_DURATION = TimeUnit.SECONDS.toMillis(300)

        /**
         * Keeps only sizes whose height/width ratio equals the video size's ratio exactly, lets
         * TargetAreaComparator order them for the view's width and height, and takes the first. If
         * no size matches, it falls back to the first supported size, and an empty list throws
         * from first(). The ratios are compared as floats with ==, so for a 1280x720 video size,
         * 1920x1080 and 640x360 both compute 0.5625 and pass the filter.
         */
        fun choosePreviewSize(choices: List<Camera.Size>, width: Int, height: Int, aspectRatio: Camera.Size): Camera.Size {
            return choices.filter { (it.height / it.width.toFloat()) == (aspectRatio.height / aspectRatio.width.toFloat()) }
                .sortedWith(TargetAreaComparator(width, height))
                .firstOrNull() ?: choices.first()
        }
    }

    /**
     * Assigned in onViewCreated. openCamera hands it the preview aspect through
     * aspectWidth/aspectHeight and then requests a layout so the view can resize itself.
     */
    lateinit var textureView: AutoFitTextureView
    private lateinit var timerView: TextView
    private lateinit var videoButton: ImageButton
    private lateinit var flashButton: ImageButton
    private lateinit var settingsButton: ImageButton
    private lateinit var exposurePlusButton: ImageButton
    private lateinit var exposureNegButton: ImageButton
    /**
     * Non-null only between a successful Camera.open in openCamera and closeCamera. startPreview
     * and applyCameraParameters check for null. onTouch and the surface size callback dereference
     * it with !!, and only onTouch catches the resulting exception.
     */
    private var camera: Camera? = null
    /**
     * Null until openCamera picks a size, and startPreview returns early while it is null.
     */
    private var previewSize: Camera.Size? = null
    /**
     * Set by openCamera before any recording starts. prepareMediaRecorder passes it to
     * setVideoSize, so recording requires openCamera to have reached getVideoSize.
     */
    private lateinit var videoSize: Camera.Size
    /**
     * Created anew on every openCamera and released and nulled in closeCamera. Because
     * stopRecording closes the camera, each clip gets a new recorder.
     */
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Keeps timerRunnable rescheduling itself, and lets a tap on the video button choose between
     * stopping and starting.
     */
    private var recording: Boolean = false
    /**
     * Started in onResume and again after a live clip that continues. Stopped in onPause and at
     * the end of each recording. Only its looper is ever used.
     */
    private var backgroundThread: HandlerThread? = null
    /**
     * Target of the current recording. prepareMediaRecorder sets it, and it is cleared once the
     * result is handed on or when starting fails.
     */
    private var outputFile: File? = null
    /**
     * Timer counter in milliseconds. startRecording seeds it with 1000, so the first tick shows
     * formatSeconds(1) and each later tick adds one second before the next display.
     */
    private var elapsedMillis = 0L
    /**
     * When true, stopping a recording finishes the activity. It is cleared when the user starts
     * recording, set back to true when a live clip is stopped by tap, and forced to true when
     * AvatarFiles.isDue returns true. While it is false in live clipping mode, startPreview starts
     * recording again automatically.
     */
    private var finishAfterRecording = true
    private var flashEnabled = false
    /**
     * Requested exposure step, which can drift past the camera's range because
     * applyCameraParameters clamps only the value it sends. Example: with a range of -3..3 and a
     * field of 5, the camera receives 3, and pressing minus once gives 4, which still sends 3.
     */
    private var exposureCompensation = 0
    /**
     * Finger distance from the last pinch event. A value of 0 means no baseline yet, so the first
     * move only records the distance.
     */
    private var lastPinchDistance = 0f
    /**
     * Zoom index kept between 0 and the camera's maxZoom by onTouch, and reapplied each time
     * openCamera runs.
     */
    private var zoomLevel = 0

    /**
     * Index passed to Camera.open, toggled between 0 and 1 and kept across recreation through the
     * saved state. getVideoSize also treats id 1 as the live clipping target.
     */
    private var cameraId = 0
    private val filePrefix = "temp-"
    private lateinit var creationDate: Date
    /**
     * Checked one by one in openCamera; only the ones not yet granted are requested.
     */
    private val required_permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    /**
     * Code that onRequestPermissionsResult matches against the code requestPermissions was called
     * with.
     */
    val requestCode = 1
    /**
     * Maps the Surface.ROTATION_* values 0..3 to degrees. Both orientation calculations look up
     * this map with !!.
     */
    private val rotationCompensation = mapOf(0 to 0, 1 to 90, 2 to 180, 3 to 270)
    /**
     * Target sizes keyed by the values stored in the resolution preferences, e.g. "medium" maps to
     * 1280x720.
     */
    private val resolutionSizes = mapOf(
        "high" to (1920 to 1080),
        "medium" to (1280 to 720),
        "low" to (640 to 480)
    )
    /**
     * Target passed to CameraSizeComparator whenever cameraId is 1, whatever the mode.
     */
    private val liveClippingSize = 1280 to 960 // 4:3 aspect ratio

    /**
     * Installed by onResume only when the surface was not yet available. Once it is, the camera
     * opens at the view's size, and each size change reapplies the display orientation. Returning
     * true from onSurfaceTextureDestroyed tells the view to release the texture itself.
     */
    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
            openCamera(width, height)
        }

        override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
            camera!!.setDisplayOrientation(getCameraDisplayOrientation())
        }

        override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
            return true
        }

        override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}
    }
    /**
     * Created without a looper argument, so it binds to the thread that constructs the fragment.
     * The timer's view updates therefore run on that thread.
     */
    private val handler = Handler()

    /**
     * Reschedules itself before updating the view, so the ticks continue until recording turns
     * false or handler.removeCallbacks removes the pending post. Example: seeded at 1000 ms, it
     * shows 1 s, stores 2000, and one second later shows 2 s.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            if (recording) {
                handler.postDelayed(this, TimeUnit.SECONDS.toMillis(1))
                timerView.text = ConnectivityUtils.formatSeconds(TimeUnit.MILLISECONDS.toSeconds(elapsedMillis))
                timerView.visibility = View.VISIBLE
                elapsedMillis += TimeUnit.SECONDS.toMillis(1)
            }
        }
    }

    /**
     * Pads the control holder by the system bar sizes read from the platform dimens: top and
     * bottom in portrait, top and right in landscape, so the buttons stay clear of the bars. It
     * then wires every button to this fragment's onClick and the texture to onTouch.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val statusBarId = resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight = resources.getDimensionPixelSize(statusBarId)
        val navBarId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val navBarHeight = resources.getDimensionPixelSize(navBarId)

        val uiHolder = view.findViewById<View>(R.id.ui_holder)
        when (resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> uiHolder.setPadding(0, statusBarHeight, 0, navBarHeight)
            Configuration.ORIENTATION_LANDSCAPE -> uiHolder.setPadding(0, statusBarHeight, navBarHeight, 0)
        }

        textureView = view.findViewById(R.id.texture)
        timerView = view.findViewById(R.id.timer)
        videoButton = view.findViewById(R.id.video)
        flashButton = view.findViewById(R.id.flash)
        settingsButton = view.findViewById(R.id.settings)
        exposurePlusButton = view.findViewById(R.id.exposure_plus)
        exposureNegButton = view.findViewById(R.id.exposure_neg)
        val switchCameraButton = view.findViewById<ImageButton>(R.id.switch_camera)

        textureView.setOnTouchListener(this)
        videoButton.setOnClickListener(this)
        flashButton.setOnClickListener(this)
        settingsButton.setOnClickListener(this)
        exposurePlusButton.setOnClickListener(this)
        exposureNegButton.setOnClickListener(this)

        // The switch button stays hidden in live clipping mode and on devices with fewer than two
        // cameras.
        if (!isLiveClippingMode() && android.hardware.Camera.getNumberOfCameras() >= 2) {
            switchCameraButton.visibility = View.VISIBLE
            switchCameraButton.setOnClickListener(this)
        }
    }

    /**
     * Stores cameraId so that a recreated fragment, for example after rotation, reopens the same
     * camera.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("cameraId", cameraId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a saved state, the first camera (id 0) is used.
        cameraId = savedInstanceState?.getInt("cameraId") ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val returnView = inflater.inflate(R.layout.fragment_camera, container, false)
        return returnView
    }

    /**
     * Starts the background thread. It then opens the camera right away if the surface exists, or
     * otherwise leaves the opening to surfaceTextureListener. The live clipping flag written here
     * is reset to false in onPause.
     */
    override fun onResume() {
        super.onResume()
        backgroundThread = HandlerThread("CameraBackground").also { it.start() }

        Handler(backgroundThread!!.looper)
        if (textureView.isAvailable) {
            openCamera(textureView.width, textureView.height)
        } else {
            textureView.surfaceTextureListener = surfaceTextureListener
        }
        if (isLiveClippingMode()) {
            AppPrefs.editPrefs().putBoolean("app_liveclippingmode", true).apply()
        }
    }

    /**
     * Releases the recorder and camera first, then ends the background thread and cancels any
     * pending timer tick.
     */
    override fun onPause() {
        closeCamera()
        stopBackgroundThread()
        handler.removeCallbacks(timerRunnable)
        AppPrefs.editPrefs().putBoolean("app_liveclippingmode", false).apply()
        super.onPause()
    }

    /**
     * quitSafely lets already-queued messages run before the looper stops, and join waits for the
     * thread to end. If the join is interrupted, the field keeps the old thread.
     */
    private fun stopBackgroundThread() {
        backgroundThread?.quitSafely()
        try {
            backgroundThread?.join()
            backgroundThread = null
        } catch (e: InterruptedException) {
        }
    }

    /**
     * Live clipping reads its own key with default "low", and normal mode reads
     * "camera_resolution" with default "medium".
     */
    private fun getResolutionSetting(): String {
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())

        return if (isLiveClippingMode()) {
            preferences.getString("live_clipping_resolution", "low")!!
        } else {
            preferences.getString("camera_resolution", "medium")!!
        }
    }

    /**
     * Uses the 4:3 live clipping target for camera id 1, and otherwise the size for the current
     * resolution preference. Example: with "medium", the 16:9 candidates are ordered against
     * 1280x720. If no supported size is 16:9, the first supported size is used.
     */
    private fun getVideoSize(videoSizes: List<Camera.Size>): Camera.Size {
        val targetSize = when {
            cameraId == 1 -> liveClippingSize
            else -> resolutionSizes[getResolutionSetting()]
        }

        // Only 16:9 sizes are candidates
        return videoSizes.filter { (it.height / it.width.toFloat()) == 0.5625f }
            .sortedWith(CameraSizeComparator(targetSize))
            .firstOrNull() ?: videoSizes.first()
    }

    /**
     * Combines the sensor mount angle with the screen rotation. The front-camera result is negated
     * to undo the preview mirroring. Example: a front sensor at 270 with rotation 1 gives
     * (270+90)%360=0, then 0. A back sensor at 90 with rotation 0 gives (90-0+360)%360=90.
     */
    private fun getCameraDisplayOrientation(): Int {
        val rotation = requireActivity().windowManager.defaultDisplay.rotation
        val info = android.hardware.Camera.CameraInfo()
        android.hardware.Camera.getCameraInfo(cameraId, info)
        return if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
            val result = (info.orientation + rotationCompensation[rotation]!!) % 360
            (360 - result) % 360
        } else {
            (info.orientation - rotationCompensation[rotation]!! + 360) % 360
        }
    }

    /**
     * Opens and configures the camera at cameraId for a view of the given size, creates a recorder
     * and starts the preview. Any RuntimeException, such as Camera.open failing because the camera
     * is busy, shows a toast and finishes the activity.
     */
    fun openCamera(width: Int, height: Int) {
        val missingPermissions = mutableListOf<String>()

        for (permission in required_permissions) {
            if (ContextCompat.checkSelfPermission(requireActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission)
            }
        }

        // When any permission is missing, it explains the need in a dialog and returns without
        // opening the camera. The Allow button requests only the missing permissions.
        if (missingPermissions.isNotEmpty()) {
            val context = requireActivity()
            val builder = AlertDialog.Builder(context)
            val titleView = LayoutInflater.from(context).inflate(R.layout.dialog_permission_title, null)
            (titleView.findViewById<View>(R.id.tvTitle) as TextView).setText(R.string.permissions_record_title)
            builder.setCustomTitle(titleView)
            builder.setMessage(R.string.permissions_record_text)
            builder.setPositiveButton(R.string.allow, object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                    requestPermissions(missingPermissions.toTypedArray(), requestCode)
                }
            })
            builder.setNegativeButton(R.string.deny, DismissListener())
            val dialog = builder.create()
            dialog.show()
            // The button exists only after show(), so it is recolored afterwards.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY)
            return
        }

        // Only open the camera while attached to a running activity
        if (activity == null || requireActivity().isFinishing) {
            return
        }

        try {
            val cameraInstance = android.hardware.Camera.open(cameraId)
            camera = cameraInstance

            val params = cameraInstance.parameters

            // The video size is chosen first because choosePreviewSize keeps only preview sizes
            // with the same aspect ratio.
            videoSize = getVideoSize(params.supportedVideoSizes)
            previewSize = choosePreviewSize(params.supportedPreviewSizes, width, height, videoSize)
            params.setPreviewSize(previewSize!!.width, previewSize!!.height)

            // Continuous video autofocus is set only when the camera lists it, so the default
            // focus mode stays otherwise.
            if (params.supportedFocusModes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.focusMode = android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
            }

            // Reapplies the zoom index so pinch zoom survives a reopen or a camera switch.
            params.setZoom(zoomLevel)
            cameraInstance.parameters = params

            // Besides updating the icon, this calls applyCameraParameters, which reads the
            // parameters just set and adds the flash mode and the clamped exposure.
            setFlashEnabled(flashEnabled)

            // Camera sizes are given in sensor (landscape) terms, so portrait swaps them. Example:
            // a 1280x720 preview gives the view an aspect of 720x1280.
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                val previewWidth = previewSize!!.height
                val previewHeight = previewSize!!.width
                if (previewWidth < 0 || previewHeight < 0) {
                    throw IllegalArgumentException("Size cannot be negative.")
                }
                textureView.aspectWidth = previewWidth
                textureView.aspectHeight = previewHeight
                textureView.requestLayout()
            } else {
                val previewWidth = previewSize!!.width
                val previewHeight = previewSize!!.height
                if (previewWidth < 0 || previewHeight < 0) {
                    throw IllegalArgumentException("Size cannot be negative.")
                }
                textureView.aspectWidth = previewWidth
                textureView.aspectHeight = previewHeight
                textureView.requestLayout()
            }

            cameraInstance.setDisplayOrientation(getCameraDisplayOrientation())

            // A new recorder on each open. Its info listener routes max-duration events to onInfo.
            mediaRecorder = MediaRecorder()
            mediaRecorder!!.setOnInfoListener(this)

            startPreview()
        } catch (e: RuntimeException) {
            Toast.makeText(requireActivity(), "Cannot access the camera.", Toast.LENGTH_SHORT).show()
            requireActivity().finish()
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera opening.")
        }
    }

    /**
     * Returns quietly until camera, surface and preview size are all ready. The texture buffer is
     * sized to the preview so frames are not rescaled before display.
     */
    private fun startPreview() {
        if (camera == null || !textureView.isAvailable || previewSize == null || requireActivity().isFinishing) {
            return
        }

        val texture = textureView.surfaceTexture!!
        texture.setDefaultBufferSize(previewSize!!.width, previewSize!!.height)

        camera!!.setPreviewTexture(texture)
        camera!!.startPreview()

        // Chains live clips: after stopRecording reopens the camera with finishAfterRecording
        // false, the next recording starts as soon as the preview runs.
        if (!finishAfterRecording && isLiveClippingMode()) {
            startRecording()
        }
    }

    /**
     * Releases the recorder before the camera, because the recorder may hold the unlocked camera.
     * reconnect() takes the camera lock back from MediaRecorder before stopping the preview and
     * releasing.
     */
    fun closeCamera() {
        try {
            if (mediaRecorder != null) {
                mediaRecorder!!.release()
                mediaRecorder = null
            }

            if (camera != null) {
                camera!!.reconnect()
                camera!!.stopPreview()
                camera!!.release()
                camera = null
            }
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera closing.")
        }

    }

    /**
     * Builds the output path, then configures the recorder in the order MediaRecorder requires:
     * camera and sources, output format, file, size and encoders, limits, then prepare(). The
     * camera must already be unlocked, which startRecording does first.
     */
    private fun prepareMediaRecorder() {
        if (activity == null) {
            return
        }

        // Ten random letters or digits drawn from the printable ASCII range
        var remaining = 10
        val randomPart = StringBuilder(10)
        // Each rejected draw increments remaining again, so the loop ends only after ten accepted
        // code points. Draws fall in the range 32..122.
        while (remaining-- != 0) {
            val codePoint = kotlin.random.Random.nextInt(91) + 32
            val type = Character.getType(codePoint)
            if (type == Character.UNASSIGNED.toInt() || type == Character.PRIVATE_USE.toInt() || type == Character.SURROGATE.toInt()) {
                remaining++
                continue
            }
            val charCount = Character.charCount(codePoint)
            if (remaining == 0 && charCount > 1) {
                remaining++
                continue
            }
            if (Character.isLetter(codePoint) || Character.isDigit(codePoint)) {
                randomPart.appendCodePoint(codePoint)
                if (charCount == 2) {
                    remaining--
                }
            } else {
                remaining++
            }
        }
        val fileName = filePrefix + randomPart.toString() + ".mp4"
        val baseDir = AppPrefs.getBaseDir(false)

        // The file is named filePrefix plus the ten characters plus ".mp4", placed in
        // AppPrefs.getBaseDir(false).
        outputFile = File(baseDir, fileName)

        mediaRecorder!!.setCamera(camera)
        mediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
        mediaRecorder!!.setVideoSource(MediaRecorder.VideoSource.CAMERA)
        mediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder!!.setOutputFile(outputFile!!.absolutePath)
        mediaRecorder!!.setVideoSize(videoSize.width, videoSize.height)
        mediaRecorder!!.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        mediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mediaRecorder!!.setVideoFrameRate(30)
        mediaRecorder!!.setAudioSamplingRate(48000)
        mediaRecorder!!.setAudioChannels(2)
        mediaRecorder!!.setAudioEncodingBitRate(196608)

        // When this limit is reached, MediaRecorder reports
        // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED to onInfo, which stops the recording.
        mediaRecorder!!.setMaxDuration(
            if (AppPrefs.isAdMode()) MAX_LIVE_CLIPPING_DURATION.toInt() else MAX_VIDEO_DURATION
                .toInt()
        )

        // The video bit rate follows the resolution setting: 6.3, 2.1 or 0.7 million bits per
        // second. Any other stored value leaves the encoder's default.
        when (getResolutionSetting()) {
            "high" -> {
                mediaRecorder!!.setVideoEncodingBitRate((6.3 * 1_000_000).toInt())
            }
            "medium" -> {
                mediaRecorder!!.setVideoEncodingBitRate((2.1 * 1_000_000).toInt())
            }
            "low" -> {
                mediaRecorder!!.setVideoEncodingBitRate((0.7 * 1_000_000).toInt())
            }
        }

        val rotation = requireActivity().windowManager.defaultDisplay.rotation
        val info = android.hardware.Camera.CameraInfo()
        android.hardware.Camera.getCameraInfo(cameraId, info)
        // The hint rotates the stored video. The front camera therefore uses the unmirrored sum,
        // e.g. a sensor at 270 with rotation 0 gives 270, while the back camera uses the same
        // angle as the preview.
        mediaRecorder!!.setOrientationHint(
            if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
                (info.orientation + rotationCompensation[rotation]!!) % 360
            } else {
                getCameraDisplayOrientation()
            }
        )
        // prepare() can throw. startRecording catches IllegalStateException and restores the idle
        // UI.
        mediaRecorder!!.prepare()
    }

    /**
     * Updates the field and the icon even when no camera is open. The camera receives the value on
     * the next applyCameraParameters, which openCamera triggers.
     */
    private fun setFlashEnabled(enabled: Boolean) {
        flashEnabled = enabled

        if (flashEnabled) {
            flashButton.setImageResource(R.drawable.ic_flash_on)
        } else {
            flashButton.setImageResource(R.drawable.ic_flash_off)
        }

        applyCameraParameters()
    }

    /**
     * Sends the torch or off flash mode and the exposure, clamped to the camera's min..max range.
     * It does nothing while no camera is open.
     */
    private fun applyCameraParameters() {
        val cameraChecked = camera ?: return

        val parameters = cameraChecked.parameters

        parameters.flashMode = if (flashEnabled) {
            "torch"
        } else {
            "off"
        }

        if (exposureCompensation > parameters.maxExposureCompensation) {
            parameters.exposureCompensation = parameters.maxExposureCompensation
        } else if (exposureCompensation < parameters.minExposureCompensation) {
            parameters.exposureCompensation = parameters.minExposureCompensation
        } else {
            parameters.exposureCompensation = exposureCompensation
        }

        // A rejected setParameters is ignored, and the fields keep their requested values.
        try {
            camera!!.parameters = parameters
        } catch (e: RuntimeException) {
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.exposure_neg -> {
                exposureCompensation--
                applyCameraParameters()
            }
            R.id.exposure_plus -> {
                exposureCompensation++
                applyCameraParameters()
            }
            R.id.flash -> {
                setFlashEnabled(!flashEnabled)
            }
            // Shows a single-choice dialog for the mode's resolution key. The map turns stored
            // values into list positions, so the entry arrays must list "medium","low" (live
            // clipping) or "high","medium","low" in that order. A stored value missing from the
            // map throws at !!.
            R.id.settings -> {
                val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
                val selectedPreference = Ref.ObjectRef<String>()
                selectedPreference.element = ""
                val resources: Map<String, Int>
                val titleRes: Int
                val entriesRes: Int
                var defaultResolutionValue = "medium"

                if (isLiveClippingMode()) {
                    selectedPreference.element = "live_clipping_resolution"
                    resources = mapOf("medium" to 0, "low" to 1)
                    titleRes = R.string.live_clipping_resolution
                    entriesRes = R.array.camera_resolution_entries_live_clipping
                    defaultResolutionValue = "low"
                } else {
                    selectedPreference.element = "camera_resolution"
                    resources = mapOf("high" to 0, "medium" to 1, "low" to 2)
                    titleRes = R.string.camera_resolution
                    entriesRes = R.array.camera_resolution_entries
                    defaultResolutionValue = "medium"
                }

                val currentResolutionValue = preferences.getString(selectedPreference.element, defaultResolutionValue)!!
                val currentResolutionIndex = resources[currentResolutionValue]!!

                val builder = AlertDialog.Builder(requireActivity())

                builder.setTitle(titleRes)

                builder.setSingleChoiceItems(
                    entriesRes,
                    currentResolutionIndex,
                    PreferenceChoiceListener(resources, preferences, selectedPreference, this)
                )

                builder.setNegativeButton(android.R.string.cancel, null).show()
            }
            // Releases the current camera and recorder before opening the other id, at the current
            // view size.
            R.id.switch_camera -> {
                closeCamera()
                cameraId = if (cameraId == 0) 1 else 0

                openCamera(textureView.width, textureView.height)
            }
            R.id.video -> {
                if (recording) {
                    // Detaching the click listener ignores further taps while stopping.
                    videoButton.setOnClickListener(null)

                    // A live clip stopped by tap goes through stopRecording and finishes the
                    // activity afterwards.
                    if (isLiveClippingMode()) {
                        finishAfterRecording = true
                        stopRecording()
                        return
                    }

                    // Normal mode: the recording ends by closing the camera and recorder, and the
                    // file URI is returned to the caller as the activity result.
                    handler.removeCallbacks(timerRunnable)
                    recording = false
                    closeCamera()
                    stopBackgroundThread()

                    UsageTracker(requireActivity()).recordActivity(0)

                    requireActivity().setResult(Activity.RESULT_OK, Intent(null, Uri.fromFile(outputFile!!)))
                    outputFile = null
                    timerView.visibility = View.GONE
                    requireActivity().finish()
                } else {
                    // Cleared so that a later stop reopens the camera instead of finishing.
                    finishAfterRecording = false
                    startRecording()
                }
            }
        }
    }

    /**
     * Locks the activity to its current orientation so that rotating the device cannot recreate
     * the fragment mid-recording. It then unlocks the camera, prepares and starts the recorder,
     * and starts the timer. Example: ROTATION_90 on a screen wider than tall requests LANDSCAPE,
     * while a taller-than-wide screen at ROTATION_90 requests REVERSE_PORTRAIT.
     */
    private fun startRecording() {
        val display = requireActivity().windowManager.defaultDisplay
        val rotation = display.rotation
        val size = Point()
        display.getSize(size)
        val width = size.x
        val height = size.y
        val displayPortrait = width <= height
        val orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        when (rotation) {
            Surface.ROTATION_0 -> {
                requireActivity().requestedOrientation = if (displayPortrait) { orientation } else { ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE }
            }
            Surface.ROTATION_90 -> {
                requireActivity().requestedOrientation = if (displayPortrait) { ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT } else { ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE }
            }
            Surface.ROTATION_180 -> {
                requireActivity().requestedOrientation = if (displayPortrait) { ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT } else { ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE }
            }
            Surface.ROTATION_270 -> {
                requireActivity().requestedOrientation = if (displayPortrait) { orientation } else { ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE }
            }
        }

        // The UI switches to the recording state before the camera is checked, and the catch below
        // reverts it if the start fails.
        videoButton.setImageResource(R.drawable.ic_video_stop)
        recording = true
        settingsButton.visibility = View.GONE

        if (camera != null) {
            try {
                // unlock() lets MediaRecorder take over the camera in prepareMediaRecorder.
                camera?.unlock()
                prepareMediaRecorder()
                mediaRecorder!!.start()
                elapsedMillis = TimeUnit.SECONDS.toMillis(1)
                timerRunnable.run()
            } catch (e: IllegalStateException) {
                // reset() returns the recorder to its idle state, so a later prepareMediaRecorder
                // can configure it again.
                mediaRecorder?.reset()
                recording = false
                outputFile = null
                videoButton.setImageResource(R.drawable.ic_video_start)
                settingsButton.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Handles only the max-duration event. Outside live clipping a toast reports it, and then
     * stopRecording either finishes or reopens depending on finishAfterRecording.
     */
    override fun onInfo(mr: MediaRecorder, what: Int, extra: Int) {
        when (what) {
            MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED -> {
                if (!isLiveClippingMode()) {
                    Toast.makeText(requireActivity(), "Maximum video length reached", Toast.LENGTH_SHORT).show()
                }

                stopRecording()
            }
        }
    }

    /**
     * Ends the recording by releasing camera, recorder and thread. In live clipping, it then
     * stores the clip under a numbered title and enqueues its import. Finally it either finishes
     * the activity or restarts the thread and reopens the camera. outputFile must be set, or the
     * !! throws.
     */
    private fun stopRecording() {
        handler.removeCallbacks(timerRunnable)
        recording = false
        videoButton.setImageResource(R.drawable.ic_video_start)
        settingsButton.visibility = View.VISIBLE
        closeCamera()
        stopBackgroundThread()

        UsageTracker(requireActivity()).recordActivity(0)

        val videoFile = outputFile!!

        val activity = activity
        if (activity != null) {
            val intent = activity.intent!!
            val routeTitle = intent.getStringExtra("title")
            val routeTag = intent.getStringExtra("tag")
            val routeCategory = intent.getStringExtra("category")
            val sharedWith = intent.getStringExtra("shared_with")
            val database = VideoDatabase(activity)

            creationDate = Date()

            val hash = VideoHash.fromFile(videoFile)
            val duration = Date(0)
            val date = creationDate
            val owner = AppPrefs.getDisplayName()
            val tagName = AppPrefs.getTagName()

            // Finds titles starting with the route title and continues their numbering. Example:
            // "Run  1" and "Run  2" leave "1" and "2" after the title is removed and trimmed, so
            // titleNum becomes 3 and the new title is "Run  3".
            val query = database.helper.readableDatabase.query("videos", arrayOf("title"), "title LIKE ?", arrayOf("$routeTitle%"), null, null, null)

            var titleNum = 1

            while (query.moveToNext()) {
                val title = query.getString(query.getColumnIndex("title")).replace(routeTitle!!, "").trim()

                if (title.matches("^\\d+$".toRegex())) {
                    val foundNum = title.toInt() + 1
                    if (foundNum > titleNum)
                        titleNum = foundNum
                }
            }

            query.close()

            // Numbers below 10 get two spaces and higher ones a single space. The trim above makes
            // both forms parse.
            val newTitle = if (titleNum < 10) "$routeTitle  $titleNum" else "$routeTitle $titleNum"
            val video = Video(hash, duration, 0, date, owner, tagName, newTitle, routeTag, routeCategory, 0)
            video.setSharedWith(sharedWith)
            // If buildExportData returns null, no broadcast is sent and no work is enqueued.
            val importData = VideoImporter.buildExportData(activity, video, videoFile, videoFile)

            if (importData != null) {
                // Posts a "videos_updated" broadcast, then enqueues one WorkManager job tagged
                // "videmic_import_tag" whose input also carries source "camera" and the intent's
                // "upload" flag.
                MainActivity.sendLocalBroadcast(requireContext(), "videos_updated")

                importData.putString("source", "camera")
                importData.putBoolean("upload", requireActivity().intent!!.getBooleanExtra("upload", false))

                val context = requireContext()
                val inputData = importData.build()
                val workRequest = OneTimeWorkRequest.Builder(VelmeVioWorker::class.java)
                    .addTag("videmic_import_tag")
                    .setInputData(inputData)
                    .build()
                WorkManager.getInstance(context).enqueue(workRequest)
            }

            // When AvatarFiles.isDue returns true, the activity finishes instead of reopening for
            // another clip.
            if (AvatarFiles.isDue(activity, 0L)) {
                finishAfterRecording = true
            }
        }

        outputFile = null
        timerView.visibility = View.GONE
        if (finishAfterRecording) {
            requireActivity().finish()
        } else {
            // Continuing restarts the thread and reopens the camera, and startPreview then starts
            // the next clip because finishAfterRecording is false.
            backgroundThread = HandlerThread("CameraBackground").also { it.start() }

            Handler(backgroundThread!!.looper)
            openCamera(textureView.width, textureView.height)
        }
    }

    /**
     * Maps a two-finger pinch to zoom, one step per move event: spreading raises the level and
     * pinching lowers it, bounded by 0 and maxZoom. Every event is consumed by returning true.
     */
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        try {
            val parameters = camera!!.parameters
            val maxZoom = parameters.maxZoom

            when (motionEvent.pointerCount) {
                2 -> {
                    val x = motionEvent.getX(0) - motionEvent.getX(1)
                    val y = motionEvent.getY(0) - motionEvent.getY(1)
                    // Euclidean distance between the two pointers.
                    val newDistance = sqrt((y * y + x * x).toDouble()).toFloat()

                    when (motionEvent.actionMasked) {
                        MotionEvent.ACTION_POINTER_DOWN -> {
                            lastPinchDistance = newDistance
                        }
                        MotionEvent.ACTION_MOVE -> {
                            // Zoom one step per move event while pinching
                            if (lastPinchDistance != 0f) {
                                if (newDistance > lastPinchDistance && maxZoom > zoomLevel) {
                                    zoomLevel++
                                } else if (newDistance < lastPinchDistance && zoomLevel > 0) {
                                    zoomLevel--
                                }
                            }

                            parameters.zoom = zoomLevel
                            camera!!.parameters = parameters
                            lastPinchDistance = newDistance
                        }
                    }
                }
                in 0..1 -> {
                    // Clearing the baseline makes the next pinch start fresh instead of comparing
                    // against an old distance.
                    if (motionEvent.actionMasked == MotionEvent.ACTION_POINTER_UP) {
                        lastPinchDistance = 0f
                    }
                }
            }
        }
        catch (e: Exception) {
            Log.e("CameraFragmentLegacy", "Unknown exeption: could not set zoom.")
        }

        return true
    }

    /**
     * Live clipping mode is defined by a "title" extra on the launching intent. This requires the
     * fragment to be attached.
     */
    private fun isLiveClippingMode(): Boolean {
        return requireActivity().intent!!.hasExtra("title")
    }

    /**
     * Reports a denial with a toast, including a result that is empty or whose length differs from
     * the request. A full grant triggers nothing in this method.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == this.requestCode) {
            if (grantResults.isNotEmpty() && grantResults.size == permissions.size) {
                for (result in grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(requireActivity(), "This sample needs permission for camera and audio recording.", Toast.LENGTH_LONG).show()
                        return
                    }
                }
            } else {
                Toast.makeText(activity, "This sample needs permission for camera and audio recording.", Toast.LENGTH_LONG).show()
            }
        }
    }
}
