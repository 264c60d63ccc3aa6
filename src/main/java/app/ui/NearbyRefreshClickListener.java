/*
 * Click handler that shows the fragment's refresh indicator first and then calls onRefresh to
 * start the reload.
 */
package app.ui;

import android.view.View;

import app.channels.CategoryOnboardingFragment;

public final class NearbyRefreshClickListener implements View.OnClickListener {
    public final CategoryOnboardingFragment refresher;

    public NearbyRefreshClickListener(CategoryOnboardingFragment refresher) {
        this.refresher = refresher;
    }

    @Override
    public final void onClick(View it) {
        refresher.refreshLayout.setRefreshing(true);
        refresher.onRefresh();
    }
}
