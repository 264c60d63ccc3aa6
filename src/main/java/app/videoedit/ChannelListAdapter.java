/*
 * Shows channels in a RecyclerView, each row holding the channel's icon file and title; tapping
 * the icon opens that channel through ChannelClickListener. loadChannels reads the channels from
 * the database and keeps those that have at least one counted video or are featured. It then sorts
 * them and notifies the view. It runs from the constructor and can be called again to refresh,
 * since it clears the list first.
 */
package app.videoedit;

import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import de.talbelor.R;

import app.db.VidemicDatabase;
import app.db.Venue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public final class ChannelListAdapter extends RecyclerView.Adapter<ChannelListAdapter.ChannelViewHolder> {
  /**
   * Category keys also used by RenameVideoDialog, which turns each into a spinner label.
   */
  public final static List<String> categories = Arrays.asList("live", "music", "games", "tv_movies", "diy", "others", "sports", "news", "style_fashion", "animals", "art", "food", "clubbing", "friends", "science", "family", "travel", "my_videos");

  public ChannelListAdapter(FragmentActivity fragment) {
    // Both fields are assigned before loadChannels runs, because loadChannels reads database.
    database = new VidemicDatabase(this.fragment = fragment);
    loadChannels();
  }

  @Override
  public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int type) {
    LinearLayout v = (LinearLayout) LayoutInflater.from(fragment).inflate(R.layout.list_item_channel, parent, false);
    return new ChannelViewHolder(v);
  }

  @Override
  public void onBindViewHolder(ChannelViewHolder holder, int position) {
    // The icon is loaded straight from the file returned by getIconFile, turned into a file URI.
    Uri channelImage = Uri.fromFile(channels.get(position).getIconFile());
    holder.thumbnail.setImageURI(channelImage);

    String channelTag = channels.get(position).title;
    holder.titleView.setText(channelTag);
    // A new listener is made on each bind and captures this position, so it indexes the channel
    // currently shown in the row.
    holder.thumbnail.setOnClickListener(new ChannelClickListener(this, position));
  }

  @Override
  public int getItemCount() {
    return channels.size();
  }

  /**
   * Orders channels newest start time first, with a missing start treated as the epoch and so
   * sorted last. Ties go to more videos, then to title ascending; for example, equal starts with 5
   * and 2 videos put the 5 first.
   */
  public final class ChannelComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
      Venue a = (Venue) o1;
      Venue b = (Venue) o2;
      // Comparing b's time against a's, rather than a's against b's, is what makes the start time
      // order descending.
      Date timeA = b.startTime != null ? b.startTime : new Date(0);
      Date timeB = a.startTime != null ? a.startTime : new Date(0);
      int result = timeA.compareTo(timeB);
      if(result == 0) {
        result = b.videoCount - a.videoCount;
        if(result == 0) {
          result = a.title.compareTo(b.title);
        }
      }

      return result;
    }
  }

  public final void loadChannels() {
    channels.clear();
    for (Venue channel : database.getChannels(null)) {
      String tag = channel.tag;
      // Runs one count query per channel, counting videos linked to this tag through video_tags2
      // that are offline and not in the confirm queue.
      Cursor cursor = database.helper.getReadableDatabase().rawQuery("SELECT count(*) AS count FROM videos v, video_tags2 vt " +
                                                                     " WHERE v._id = vt.video_id AND vt.tag=? " +
                                                                     " AND v.in_confirm_queue=0 AND v.is_offline = 1", new String[]{tag});
      cursor.moveToFirst();
      int count = cursor.getInt(cursor.getColumnIndex("count"));
      cursor.close();

      // A featured channel is listed even with a count of 0.
      if(count > 0 || channel.featured) {
        channels.add(channel);
      }
    }

    // Sorting happens once after filtering, and notifyDataSetChanged then redraws every row.
    Collections.sort(channels, new ChannelComparator());
    notifyDataSetChanged();
  }

  public final ArrayList<Venue> channels = new ArrayList<>();
  public final VidemicDatabase database;
  public final FragmentActivity fragment;

  public static final class ChannelViewHolder extends RecyclerView.ViewHolder {
    public final ImageView thumbnail;
    public final TextView titleView;

    public ChannelViewHolder(LinearLayout v) {
      super(v);
      thumbnail = (ImageView) v.findViewById(R.id.channel_image);
      titleView = (TextView) v.findViewById(R.id.channel_title);
    }
  }
}
