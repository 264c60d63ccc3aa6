/*
 * Shows the user's profile: on each resume it loads a saved profile picture and, once a stored
 * flag marks the user verified, shows the nickname and real-name fields and hides the register
 * button. Views are looked up through findViewCached, which keeps findViewById results per id
 * until onDestroyView clears them. onViewCreated wires the register button to
 * RegisterWithTicketClickListener and the swipe gesture to this fragment. onRefresh then calls
 * upgradeFcmToken on a background coroutine and posts SwipeRefreshRunnable back to the UI thread.
 */
package app.channels

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.db.VidemicDatabase
import app.helpers.AppPrefs
import app.tracking.TrackingController
import com.google.android.material.button.MaterialButton
import de.talbelor.VidemicApplication
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.LinkedHashMap

// the resource class is written out in full because Fragment has a member named R
class ProfileFragment : Fragment(de.talbelor.R.layout.fragment_contact_tracing), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Runs after the layout is inflated, so getView() is set and findViewCached can resolve the
     * button and swipe layout here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        VidemicDatabase(activity)
        requireContext()
        contactListLayoutManager = LinearLayoutManager(requireContext())
        val button = findViewCached(de.talbelor.R.id.button_register) as MaterialButton
        button.setOnClickListener(RegisterWithTicketClickListener(this))
        val swiperRefresh = findViewCached(de.talbelor.R.id.swiperefresh) as SwipeRefreshLayout
        swiperRefresh.setOnRefreshListener(this)
    }

    /**
     * Maps view ids to found views; only non-null lookups are stored, so a miss is looked up again
     * on the next call.
     */
    private val viewCache = LinkedHashMap<Int, View?>()

    /**
     * Returns the stored view for id, or looks it up in the current hierarchy; with no view yet or
     * an absent id it returns null, and the callers' non-null casts then throw.
     */
    fun findViewCached(id: Int): View? {
        val cached = viewCache[id]
        if (cached != null) return cached
        val view = getView()?.findViewById<View?>(id)
        if (view != null) viewCache[id] = view
        return view
    }

    /**
     * The stored views belong to the destroyed hierarchy, so they are dropped here; otherwise a
     * recreated view would get old views back from findViewCached.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        viewCache.clear()
    }

    /**
     * The token upgrade runs off the main thread; if the fragment has no activity, the coroutine
     * returns before touching the UI.
     */
    override fun onRefresh() {
        GlobalScope.launch {
            val activity = activity ?: return@launch
            TrackingController(activity).upgradeFcmToken()
            // View work must happen on the UI thread, so the runnable is posted back through the
            // activity.
            activity.runOnUiThread(SwipeRefreshRunnable(this@ProfileFragment))
        }
    }

    private lateinit var contactListLayoutManager: LinearLayoutManager

    /**
     * Reads the picture file and the verified flag from AppPrefs on each call, so calling it again
     * only reapplies the current state; fields shown once are not hidden again here.
     */
    fun updateProfile() {
        // Nothing is updated while context returns null.
        if (context == null) return
        if (AppPrefs.getProfileImageFile().exists()) {
            (findViewCached(de.talbelor.R.id.profile_picture) as ImageView).setImageURI(Uri.fromFile(AppPrefs.getProfileImageFile()))
            // The picture is fixed at 500 by 500 pixels by editing its layout params and assigning
            // them back, which makes the view request a new layout.
            val layoutParam: ViewGroup.LayoutParams = (findViewCached(de.talbelor.R.id.profile_picture) as ImageView).layoutParams
            layoutParam.width = 500
            layoutParam.height = 500;
            (findViewCached(de.talbelor.R.id.profile_picture) as ImageView).layoutParams = layoutParam
        }
        // The flag defaults to false, so a missing key keeps the unverified layout with the
        // register button visible.
        if (AppPrefs.getPrefs(VidemicApplication.instance).getBoolean("videmic_user_verified", false)) {
            (findViewCached(de.talbelor.R.id.profile_nickname) as TextView).visibility = View.VISIBLE
            (findViewCached(de.talbelor.R.id.profile_realname) as TextView).visibility = View.VISIBLE

            (findViewCached(de.talbelor.R.id.button_register) as MaterialButton).visibility = View.GONE
            (findViewCached(de.talbelor.R.id.info) as TextView).visibility = View.VISIBLE

            (findViewCached(de.talbelor.R.id.profile_nickname) as TextView).text = resources.getString(de.talbelor.R.string.videmic_ticket_number, AppPrefs.getDisplayName())
            (findViewCached(de.talbelor.R.id.profile_realname) as TextView).text = AppPrefs.getPrefs(VidemicApplication.instance).getString("userName", "")
        }
    }

    override fun onResume() {
        super.onResume()
        // The profile is refreshed on every onResume() call, picking up a changed picture or
        // verification.
        updateProfile()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {
        const val initialTagIndex = 0
    }

    private val DATE_TIME_FORMAT = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT)
    private val DATE_FORMAT = DateFormat.getDateInstance(DateFormat.LONG)

}
