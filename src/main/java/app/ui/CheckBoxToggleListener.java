package app.ui;

import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;

import app.collections.Intrinsics;
import de.talbelor.activities.VideoDeleteActivity;

/**
 * Toggles a row's check box and mirrors its state in the list.
 */
public final class CheckBoxToggleListener implements View.OnClickListener {

    /**
     * The activity.
     */
    public final VideoDeleteActivity activity;

    /**
     * The position.
     */
    public final int position;

    /**
     * The check box.
     */
    public final CheckBox checkBox;

    /**
     * Instantiates a new check box toggle listener.
     *
     * @param activity the activity
     * @param position the position
     * @param checkBox the check box
     */
    public CheckBoxToggleListener(VideoDeleteActivity activity, int position, CheckBox checkBox) {
        this.activity = activity;
        this.position = position;
        this.checkBox = checkBox;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // position must be a valid row index in the activity's list.
        VideoDeleteActivity activity = this.activity;
        int i2 = this.position;
        CheckBox checkBox = this.checkBox;
        Intrinsics.checkNotNullParameter("this$0", activity);
        Intrinsics.checkNotNullParameter("$checkBox", checkBox);

        // The box is toggled first, so isChecked returns the new state. The list's checked state
        // for the row then mirrors it.
        checkBox.toggle();
        AbsListView list = activity.getListView();
        boolean checked = checkBox.isChecked();
        list.setItemChecked(i2, checked);
    }
}
