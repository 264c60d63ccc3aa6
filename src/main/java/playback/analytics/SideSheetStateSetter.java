/*
 * Accessibility command that moves a side sheet to a state fixed at construction; as a
 * listener-set event its invoke only casts the listener to AnalyticsListener.
 */
package playback.analytics;

import android.view.View;
import android.view.ViewParent;

import com.google.android.material.sidesheet.SideSheetBehavior;

import java.lang.ref.Reference;
import java.util.WeakHashMap;

import androidx.core.view.accessibility.AccessibilityViewCommand;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.util.ListenerSet;

public final class SideSheetStateSetter implements ListenerSet.Event, AccessibilityViewCommand {

    /**
     * Cast to SideSheetBehavior only when perform runs, so a wrong type fails then, not at
     * construction.
     */
    public final Object target;
    public final int state;

    public SideSheetStateSetter(int state, Object target) {
        this.target = target;
        this.state = state;
    }

    @Override
    public final boolean perform(View view, AccessibilityViewCommand.CommandArguments arguments) {
        SideSheetBehavior behavior = (SideSheetBehavior) target;
        behavior.getClass();
        int target = state;
        // States 1 and 2 are dragging and settling, which the message forbids setting from
        // outside; e.g. state 2 throws "STATE_SETTLING should not be set externally."
        if (target == 1 || target == 2) {
            throw new IllegalArgumentException("STATE_"
                    + (target == 1 ? "DRAGGING" : "SETTLING")
                    + " should not be set externally.");
        }

        // Any other state, e.g. 3, goes to setState and the command reports it handled.
        behavior.setState(target);
        return true;
    }

    @Override
    public final void invoke(Object listener) {
        ((AnalyticsListener) listener).getClass();
    }
}
