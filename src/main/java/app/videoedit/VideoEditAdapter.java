package app.videoedit;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import app.videos.Video;
import de.talbelor.R;

/**
 * Rows of videos to pick for a batch action: thumbnail, title, hashtag and a check box
 * (R.id.checkbox) whose state the subclass binds.
 */
public class VideoEditAdapter extends BaseAdapter {
    protected final Context context;
    protected final ArrayList<Video> videos;

    public VideoEditAdapter(Context context, ArrayList<Video> videos) {
        this.context = context;
        this.videos = videos;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Video getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_video_edit, parent, false);
        }
        Video video = getItem(position);
        ((TextView) view.findViewById(R.id.title)).setText(video.title);
        ((TextView) view.findViewById(R.id.tags)).setText("#" + video.tags);
        ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        File file = video.getCacheThumbnailFile();
        if (!file.exists()) {
            file = video.getThumbnailFile();
        }
        if (file.exists()) {
            thumbnail.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        } else {
            thumbnail.setImageDrawable(null);
        }
        return view;
    }
}
