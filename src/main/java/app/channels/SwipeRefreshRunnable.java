/*
 * Runnable that reloads the profile data through the given fragment and then hides its
 * pull-to-refresh spinner.
 */
package app.channels;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.talbelor.R;

public final class SwipeRefreshRunnable implements Runnable {
    public final ProfileFragment fragment;

    public SwipeRefreshRunnable(ProfileFragment profileFragment) {
        this.fragment = profileFragment;
    }

    @Override
    public final void run() {
        int i = ProfileFragment.initialTagIndex;
        ProfileFragment profileFragment = this.fragment;
        profileFragment.updateProfile();
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) profileFragment.findViewCached(R.id.swiperefresh);
        // When the cached lookup yields null, only the profile update happens and no spinner state
        // changes.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
