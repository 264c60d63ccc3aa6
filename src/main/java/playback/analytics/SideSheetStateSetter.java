package playback.analytics;

import android.view.View;
import android.view.ViewParent;

import com.google.android.material.sidesheet.SideSheetBehavior;

import java.lang.ref.Reference;
import java.util.WeakHashMap;

import p0.z1_2;

/**
 * Applies a fixed state to a SideSheetBehavior when invoked with a view; it always returns true.
 */
public final class SideSheetStateSetter implements c6.s_2.a_2, q0.q_2 {

    public final Object target;
    public final int state;

    public SideSheetStateSetter(int state, Object target) {
        this.target = target;
        this.state = state;
    }

    @Override
    public final boolean a(View view) {
        SideSheetBehavior behavior = (SideSheetBehavior) target;
        behavior.getClass();
        int target = state;
        // States 1 and 2 are transitional and rejected with IllegalArgumentException.
        if (target == 1 || target == 2) {
            throw new IllegalArgumentException(i9.u_2.a(
                    new StringBuilder("STATE_"),
                    target == 1 ? "DRAGGING" : "SETTLING",
                    " should not be set externally."));
        }

        Reference ref = behavior.o;
        // With no referenced view yet, the state is applied immediately.
        if (ref == null || ref.get() == null) {
            behavior.s(target);
            return true;
        }

        View obj = (View) behavior.o.get();
        q8.d_2 runnable = new q8.d_2(behavior, target);
        ViewParent parent = obj.getParent();
        // Defer to the next frame while a layout is pending on an attached view
        boolean direct = parent != null && parent.isLayoutRequested();
        if (direct) {
            WeakHashMap<View, z1_2> map = p0.m0_2.a;
            direct = p0.m0_2.g_2.b(obj);
        }
        // Posting runs the change after the pending layout; otherwise it runs right away.
        if (direct) {
            obj.post(runnable);
        } else {
            runnable.run();
        }
        return true;
    }

    @Override
    public final void b(Object listener) {
        ((AnalyticsListener) listener).getClass();
    }
}
