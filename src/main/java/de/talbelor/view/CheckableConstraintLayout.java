/*
 * A ConstraintLayout row that can be checked and exposes its checked flag through the drawable
 * state, so a state-aware background can react. Only the single-argument constructor inflates the
 * video import item layout and sets list_item_background; the attribute constructor does neither.
 * Both setChecked and toggle refresh the drawable state, which calls back into
 * onCreateDrawableState.
 */
package de.talbelor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Checkable;

import androidx.constraintlayout.widget.ConstraintLayout;

import de.talbelor.R;

public class CheckableConstraintLayout extends ConstraintLayout implements Checkable {

    public CheckableConstraintLayout(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_item_video_import, this);
        setBackgroundResource(R.drawable.list_item_background);
    }

    /**
     * Callback for changes of the checked state.
     */
    public static interface OnCheckedChangeListener {
    }

    public boolean checked;
    public static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    public CheckableConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so the checked state can be merged into the array without
        // running out of room.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }

        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Without this refresh, the background would keep showing the old checked state until some
        // other state change.
        refreshDrawableState();
    }

    @Override
    public final boolean isChecked() {
        return checked;
    }

    @Override
    public final void toggle() {
        checked = !checked;
        refreshDrawableState();
    }

    public void setOnCheckedChangeListener(CheckableConstraintLayout.OnCheckedChangeListener listener) {
    }
}
