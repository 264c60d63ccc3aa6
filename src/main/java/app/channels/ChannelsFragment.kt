/*
 * Shows the venues stored in the local database as a swipe-to-refresh list grouped into titled
 * sections. A refresh runs a chain of sync calls on a background coroutine, then rebuilds the list
 * on the UI thread, which also stops the spinner. populateChannels sorts the venues
 * case-insensitively by title and splits them into up to three sections by status and recency. It
 * then sorts each section with its own comparator chain and drops the first section when it is
 * empty. The adapter flattens the sections into positions, where each section gives one header row
 * followed by its venues.
 */
package app.channels

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.db.Venue
import app.db.VidemicDatabase
import app.helpers.AppPrefs
import app.tracking.ApplianceCacheUploader
import app.tracking.TrackingController
import de.talbelor.R
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ChannelsFragment : Fragment(R.layout.fragment_channels), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Created on first access; it needs the fragment's context, so it cannot be used before the
     * fragment is attached.
     */
    val channelRepository by lazy { VidemicDatabase(context) }

    /**
     * Holds every venue sorted by title; while it stays empty, each onResume starts a new refresh.
     */
    private val channels = ArrayList<Venue>()
    @JvmField val adapter = ChannelAdapter()

    /**
     * Delegates to the given string comparator on titles; with CASE_INSENSITIVE_ORDER, "apple"
     * sorts before "Banana".
     */
    class NameComparator(private val comparator: Comparator<String>) : Comparator<Venue> {
        override fun compare(o1: Venue, o2: Venue): Int {
            return comparator.compare(o1.title, o2.title)
        }
    }

    override fun onResume() {
        super.onResume()

        // A refresh started from code does not show the spinner on its own, so it is switched on
        // here before calling onRefresh.
        if (channels.isEmpty()) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh).isRefreshing = true
            onRefresh()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Fills the list from whatever the database already holds, before any sync has run.
        populateChannels()
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh).setOnRefreshListener(this)
        requireView().findViewById<ListView>(R.id.list).onItemClickListener =
            ChannelItemClickListener(this)
    }

    fun updateSubscribeButton(subscribeButton: TextView, venue: Venue) {
        // A featured venue gets the unsubscribe label in gray; any other venue gets the subscribe
        // label in light blue.
        if (venue.featured) {
            subscribeButton.setText(R.string.videmic_unsubscribe)
            subscribeButton.setTextColor(Color.GRAY)
        } else {
            subscribeButton.setText(R.string.videmic_subscribe)
            subscribeButton.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.light_blue
                )
            )
        }
    }

    private fun populateChannels() {
        // This method also runs after a background sync, when the fragment may already be detached
        // or its view destroyed, so it returns early in that case.
        if (activity == null || view?.findViewById<ListView>(R.id.list) == null) {
            return
        }
        channels.clear()
        channels.addAll(
            channelRepository.getChannels(null).sortedWith(
                NameComparator(String.CASE_INSENSITIVE_ORDER)
            )
        )

        if (activity != null) {
            // Each section's venue list is emptied before the sections themselves are dropped, so
            // the adapter never holds stale rows.
            for (section in adapter.sections) section.channelList.clear()
            adapter.sections.clear()

            // the first section is removed below when it stays empty
            adapter.sections.add(adapter.Section(getString(R.string.videmic_channel_section_current)))
            adapter.sections.add(adapter.Section(getString(R.string.videmic_channel_section_further)))
            adapter.sections.add(adapter.Section(getString(R.string.videmic_channel_section_other)))
            for (channel in channels) {
                // Status 1 goes to the first or second section depending on isRecent; status 0
                // goes to the third; a venue with any other status appears in no section.
                when (channel.status) {
                    1 -> if (channel.isRecent) adapter.sections[0].channelList.add(
                        channel
                    )
                    else adapter.sections[1].channelList.add(channel)
                    0 -> adapter.sections[2].channelList.add(channel)
                }
            }
            // sortedWith is stable, so venues that compare equal keep the case-insensitive title
            // order they were given above.
            var list = adapter.sections[0].channelList.sortedWith(
                ChainedComparatorByA<Venue>(
                    ChainedComparatorByN<Venue>(
                        DescendingOComparator<Venue>()
                    )
                )
            )
            // sortedWith returns a new list, so the result is copied back into the section's own
            // list.
            adapter.sections[0].channelList.clear()
            adapter.sections[0].channelList.addAll(list)

            list = adapter.sections[1].channelList.sortedWith(
                ChainedComparatorByH<Venue>(
                    DescendingNComparator<Venue>()
                )
            )
            adapter.sections[1].channelList.clear()
            adapter.sections[1].channelList.addAll(list)

            // This comparator chain is the only one in this method that also receives the
            // fragment.
            list = adapter.sections[2].channelList.sortedWith(
                ChainedComparatorByTag<Venue>(
                    AscendingNComparator<Venue>(), this
                )
            )
            adapter.sections[2].channelList.clear()
            adapter.sections[2].channelList.addAll(list)

            // The empty-section removal waits until after all three sorts so that indices 0 to 2
            // stay valid; after it, the second section becomes index 0.
            if (adapter.sections[0].channelList.isEmpty()) adapter.sections.removeAt(0)
        }

        requireView().findViewById<ListView>(R.id.list).adapter = adapter
        // The headerViewsCount check keeps the header from being added again on each refresh.
        if (!adapter.isEmpty
            && requireView().findViewById<ListView>(R.id.list).headerViewsCount == 0
        ) {
            requireView().findViewById<ListView>(R.id.list).addHeaderView(
                layoutInflater.inflate(
                    R.layout.list_footer_pick_youtubers,
                    null
                )
            )
        }
        // The list is filled: a refresh's spinner stops.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh).isRefreshing = false
    }

    override fun onRefresh() {
        // The coroutine runs on GlobalScope and is not tied to the fragment's lifecycle, so the
        // activity is read once and checked for null.
        GlobalScope.launch {
            TrackingController.likeSyncPending = true
            val self: android.app.Activity? = activity
            if (self == null) return@launch
            TrackingController(self).apply {
                syncLikeAndPlay()
                syncVideoServices()
                syncChannels()
                syncSponsors()
                syncGlobalScheduleState()
                postDeferredSync()
                // Ad mode syncs channel videos and posts a cache upload on the controller's
                // handler; otherwise the blacklist is synced and videos are fetched by tag.
                if (AppPrefs.isAdMode()) {
                    syncChannelVideos()
                    handler.post(ApplianceCacheUploader(this))
                } else {
                    syncBlacklist()
                    fetchVideosByTag()
                }
                // The list is rebuilt on the UI thread because populateChannels touches views.
                self.runOnUiThread { populateChannels() }
            }
        }
    }

    inner class ChannelAdapter : BaseAdapter() {
        /**
         * List order is display order; the adapter positions are derived from it.
         */
        val sections: MutableList<Section> = ArrayList()

        inner class Section(val title: String) {
            val channelList: MutableList<Venue> = ArrayList()
        }

        /**
         * Maps an adapter position to the section index and the position within that
         * section, where 0 stands for the section header.
         */
        fun findSectionPosition(position: Int): Pair<Int, Int> {
            var position = position
            var sectionIndex = 0
            // Example with section sizes 2 and 3: position 2 gives (0, 2), the second venue;
            // position 3 is more than 2, so 3 is subtracted, giving (1, 0), the header of the
            // second section. A position past the last row leaves sectionIndex equal to
            // sections.size.
            while (sectionIndex < sections.size) {
                if (position <= sections[sectionIndex].channelList.size) break
                position -= sections[sectionIndex].channelList.size + 1
                sectionIndex++
            }
            return Pair(sectionIndex, position)
        }

        override fun getCount(): Int {
            // One header row per section plus every venue, so section sizes 2 and 3 give 2 + 5 =
            // 7.
            return sections.size + sections.fold(0) { acc, it -> acc + it.channelList.size }
        }

        override fun getItem(position: Int): Any {
            val (sectionIndex, channelIndex) = findSectionPosition(position)
            // Header rows return the section title as a String, and venue rows return the Venue,
            // so callers must check the type.
            if (channelIndex == 0) return sections[sectionIndex].title
            return sections[sectionIndex].channelList[channelIndex - 1]
        }

        override fun getItemId(position: Int): Long {
            val (sectionIndex, channelIndex) = findSectionPosition(position)

            // Ids come from hash codes, so two venues with equal tags get the same id.
            if (channelIndex == 0) return sections[sectionIndex].title.hashCode().toLong()
            return sections[sectionIndex].channelList[channelIndex - 1].tag.hashCode().toLong()
        }

        /**
         * oldView is not reused; a fresh row is inflated on every call.
         */
        override fun getView(position: Int, oldView: View?, parent: ViewGroup?): View {
            val (sectionIndex, channelIndex) = findSectionPosition(position)
            if (channelIndex > 0) {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.list_item_pick_youtubers,
                    parent,
                    false
                )
                val viewHolder = PickChannelsListViewHolder(
                    icon = view.findViewById<ImageView>(R.id.icon),
                    name = view.findViewById<TextView>(R.id.name),
                    category = view.findViewById<TextView>(R.id.category),
                    subscribeButton = view.findViewById<TextView>(R.id.subscribe),
                    subscriberStats = view.findViewById<TextView>(R.id.subscribe_stats),
                    stats = view.findViewById<TextView>(R.id.stats)
                )
                view.tag = viewHolder

                // getItem resolves the position again and is expected to yield a Venue here, since
                // channelIndex is above 0.
                val venue: Venue = getItem(position) as Venue

                viewHolder.icon.setImageURI(Uri.fromFile(venue.getIconFile()))
                viewHolder.name.setText(venue.title)

                // The first place, or an empty string when there is none, is followed by a bullet
                // and the formatted categories.
                viewHolder.category.setText(
                    (venue.places.firstOrNull() ?: "") + " • "
                            + Venue.CategoryFormatter.formatCategories(context!!, venue)
                )
                // The social string is joined with the formatted video count.
                viewHolder.subscriberStats.setText(
                    venue.getSocialString(context!!, 2)
                            + ", " + resources.getString(R.string.videmic_video_group, venue.countVideos())
                )
                viewHolder.stats.setText(
                    venue.getSocialString(context!!, 1)
                )
                updateSubscribeButton(viewHolder.subscribeButton, venue)

                // A new listener is created for each bound row and holds the venue and its holder,
                // so it can update this row's button.
                viewHolder.subscribeButton.setOnClickListener(
                    ToggleChannelClickListener(
                        venue,
                        this@ChannelsFragment,
                        viewHolder
                    )
                )
                return view
            } else {
                val header = LayoutInflater.from(context).inflate(
                    R.layout.list_item_pick_youtubers_header,
                    parent,
                    false
                )
                val name = header.findViewById<TextView>(R.id.name)
                name.setText(sections[sectionIndex].title)
                return header
            }
        }
    }

    /**
     * Stored as the row view's tag to give access to the row's widgets.
     */
    data class PickChannelsListViewHolder(
        val icon: ImageView,
        val name: TextView,
        val category: TextView,
        val subscribeButton: TextView,
        val subscriberStats: TextView,
        val stats: TextView
    )

    companion object {
        const val DEFAULT_INDEX: Int = 0
    }
}
