package app.helpers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import app.collections.Intrinsics;
import app.db.VidemicDatabase;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import de.talbelor.activities.MainActivity;
import de.talbelor.activities.VideoPlayerActivity;

/**
 * Opens the first queued video in the video player.
 */
public final class OpenVideoClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    /**
     * Accepts only a MainActivity, but stores it as a plain Activity.
     */
    public OpenVideoClickListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * This method will be invoked when a button of the dialog is clicked.
     *
     * @param dialog The dialog that received the click.
     * @param which  The button that was clicked or the position of the item clicked.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is dismissed at the end, so it must not be null.
        Intrinsics.checkNotNullParameter("dialog", dialog);
        Activity activity = this.activity;
        // This broadcast is sent before the query, whether or not a queued video exists.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("open_tab_new"));
        Cursor c = new VidemicDatabase(activity).queryConfirmQueueVideos();
        // Only the first row of the confirm queue is opened. An empty result skips the player but
        // still closes the cursor and dismisses the dialog.
        if (c.moveToFirst()) {
            String fingerprint = c.getString(c.getColumnIndex("fingerprint"));
            Intrinsics.checkNotNullExpressionValue("c.getString(c.getColumnIndex(\"fingerprint\"))", fingerprint);
            Intrinsics.checkNotNullParameter("activity", activity);
            Intent i = new Intent(activity, VideoPlayerActivity.class);
            i.putExtra("fingerprint", fingerprint);
            activity.startActivity(i);
        }
        // The cursor is closed on both paths before the dialog goes away.
        c.close();
        dialog.dismiss();
    }
}
