package de.talbelor.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import app.channels.ChannelSubscriptions;
import app.ui.CheckBoxToggleListener;
import app.ui.VelmeVioExportActivity;
import app.videoedit.VideoEditAdapter;
import app.videos.Video;

import de.talbelor.R;

import java.util.ArrayList;

/**
 * Lists the stored videos; the checked ones are deleted with their files.
 */
public class VideoDeleteActivity extends VelmeVioExportActivity {
    public DeleteAdapter adapter;

    @Override
    public final BaseAdapter createAdapter() {
        // One adapter for the activity's life, so checked positions always index the same list.
        if (adapter == null) {
            VideoDeleteActivity context = this;
            ArrayList<Video> videos = getRepository().readVideos(getRepository().queryOfflineVideos(), true);
            adapter = new DeleteAdapter(context, videos);
        }
        return adapter;
    }

    @Override
    public final int getButtonTextResId() {
        return R.string.delete;
    }

    @Override
    public final void performImportExport() {
        for (int position : getCheckedItems()) {
            Video video = (Video) adapter.getItem(position);
            ChannelSubscriptions.deleteVideo(this, video.fingerprint, false);
        }
        MainActivity.sendLocalBroadcast(this, "videos_updated");
        finish();
    }

    public final class DeleteAdapter extends VideoEditAdapter {
        public DeleteAdapter(VideoDeleteActivity context, ArrayList<Video> videos) {
            super(context, videos);
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            view = super.getView(position, view, parent);
            CheckBox checkBox = view.findViewById(R.id.checkbox);
            // Rows are recycled, so the box is set from the list's checked state on every bind.
            checkBox.setChecked(getListView().isItemChecked(position));
            CheckBoxToggleListener listener = new CheckBoxToggleListener(VideoDeleteActivity.this, position, checkBox);
            view.setOnClickListener(listener);
            return view;
        }
    }
}
