/*
 * Wraps the list view of a ListFragment in a SwipeRefreshLayout subclass, so the list supports
 * pull-to-refresh. The wrapper decides whether a pull starts a refresh by asking the fragment's
 * list whether it can still scroll up.
 */
package app.channels;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class SwipeWrapperFragment extends ListFragment {
    public ScrollableSwipeLayout swipeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is created, and neither is the swipe layout.
        if (container == null) return null;

        View view = super.onCreateView(inflater, container, savedInstanceState);
        swipeLayout = new ScrollableSwipeLayout(container.getContext());

        // The list fills the wrapper in both directions, and the wrapper in turn fills its parent.
        swipeLayout.addView(view,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );

        swipeLayout.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
        return swipeLayout;
    }

    /**
     * Not static, so it can reach the list of the fragment that created it.
     */
    public final class ScrollableSwipeLayout extends SwipeRefreshLayout {

        public ScrollableSwipeLayout(Context context) {
            super(context, null);
        }

        // Lets the swipe gesture through only when the list cannot scroll up any further
        @Override
        public final boolean canChildScrollUp() {
            SwipeWrapperFragment fragment = SwipeWrapperFragment.this;
            View listElement = fragment.getListView();

            // A hidden list counts as being at the top, so the pull gesture is always allowed; a
            // visible list blocks the pull while it can still scroll toward its start.
            return (listElement.getVisibility() != View.VISIBLE ) ? false : listElement.canScrollVertically(-1);
        }
    }
}
