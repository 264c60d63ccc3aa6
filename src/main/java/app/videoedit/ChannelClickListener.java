/*
 * Opens ChannelActivity for the channel at a fixed list position. It passes that channel's tag as
 * the "extra_channel" extra and starts the activity from the adapter's activity.
 */
package app.videoedit;

import android.content.Intent;
import android.view.View;

import de.talbelor.activities.ChannelActivity;

final public class ChannelClickListener implements View.OnClickListener {
  @Override
  public void onClick(View v) {
    Intent intent = new Intent(adapter.fragment, ChannelActivity.class);
    intent.putExtra("extra_channel", adapter.channels.get(position).tag);
    adapter.fragment.startActivity(intent);
  }

  public final ChannelListAdapter adapter;
  public final int position;

  public ChannelClickListener(ChannelListAdapter adapter, int position) {
    this.adapter = adapter;
    this.position = position;
  }
}
