/*
 * Supplies the tab pages of ChannelActivity: the channel video list first, then either a program
 * page or an info page, and an info page third when the program page is shown. The page set
 * depends on the channel's status and hasProgram flag, which getCount, getItem and getPageTitle
 * each test. The video list reads its tag from the shared channelVariableKey holder when the page
 * is built, while the other pages take channel.tag.
 */
package de.talbelor.activities;

import kotlin.jvm.internal.Ref;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.db.Venue;

import de.talbelor.R;

import app.channels.ChannelInfoFragment;
import app.channels.ChannelProgramFragment;
import app.channels.VideoListFragment;

public final class ChannelPagerAdapter extends FragmentPagerAdapter {
    public final Venue channel;

    /**
     * Shared with ChannelActivity; its element is read each time the video page is built.
     */
    public final Ref.ObjectRef<String> channelVariableKey;

    public final ChannelActivity activity;

    public ChannelPagerAdapter(Venue channel, Ref.ObjectRef<String> channelVariableKey, ChannelActivity activity, FragmentManager fm) {
        super(fm);
        this.channel = channel;
        this.channelVariableKey = channelVariableKey;
        this.activity = activity;
    }

    @Override
    public final int getCount() {
        // Returns 3 for status 1 with a program, otherwise 2. Case 1 in getItem and in getPageTitle tests the same
        // condition, so all three must change together.
        return (channel.status == 1 && channel.hasProgram) ? 3 : 2;
    }

    @Override
    public final Fragment getItem(int position) {
        Fragment fragment;

        // Example: status 1 with a program gives video, program and info at positions 0, 1 and 2;
        // any other channel gives video and info at 0 and 1.
        switch (position) {
            case 0:
                // newInstance gets null as its first argument and the tag resolved by
                // ChannelActivity, which can be a deep-link id rather than channel.tag.
                VideoListFragment videoListFragment = VideoListFragment.newInstance(null, channelVariableKey.element);
                fragment = videoListFragment;

                videoListFragment.ticketButtonHidden = true;
                videoListFragment.showSortHeader = true;
                // Kept in the arguments too, for the page that Android re-creates without these fields.
                videoListFragment.requireArguments().putBoolean("channel_videos", true);

                break;
            case 1:
                if (channel.status == 1 && channel.hasProgram) {
                    int programIndex = ChannelProgramFragment.UNUSED_INDEX;
                    fragment = new ChannelProgramFragment();
                    Bundle arguments = new Bundle();
                    // The program and info pages find their channel through the extra_channel
                    // argument, which Android keeps in the fragment's Bundle.
                    arguments.putString("extra_channel", channel.tag);
                    fragment.setArguments(arguments);
                } else {
                    int infoIndex = ChannelInfoFragment.UNUSED_INDEX;
                    fragment = new ChannelInfoFragment();
                    Bundle arguments = new Bundle();
                    arguments.putString("extra_channel", channel.tag);
                    fragment.setArguments(arguments);
                }

                break;
            case 2:
                int infoIndex = ChannelInfoFragment.UNUSED_INDEX;
                fragment = new ChannelInfoFragment();
                Bundle arguments = new Bundle();
                arguments.putString("extra_channel", channel.tag);
                fragment.setArguments(arguments);

                break;
            // Any other position yields a blank Fragment.
            default:
                fragment = new Fragment();
        }

        return fragment;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        CharSequence title;

        switch (position) {
            case 0:
                title = activity.getString(R.string.videmic_videos);

                return title;
            case 1:
                if (channel.status == 1 && channel.hasProgram) {
                    title = activity.getString(R.string.videmic_event_program);
                } else {
                    title = activity.getString(R.string.videmic_channel_info);
                }

                return title;
            case 2:
                title = activity.getString(R.string.videmic_channel_info);

                return title;
        }

        // Positions outside 0 to 2 get a null title.
        title = null;

        return title;
    }
}
