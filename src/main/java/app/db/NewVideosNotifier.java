/*
 * Runnable that announces new videos through local broadcasts on the database's context. Each
 * video in the list triggers one "show_new_hot_video" broadcast carrying its fingerprint hash. A
 * final "videos_updated" broadcast follows once the loop ends, even when the list is empty.
 */
package app.db;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.videos.Video;

import de.talbelor.activities.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class NewVideosNotifier implements Runnable {
    public final VidemicDatabase database;
    public final List videos;

    public NewVideosNotifier(VidemicDatabase database, ArrayList videos) {
        super();
        this.database = database;
        this.videos = videos;
    }

    @Override
    public void run() {
        // List elements are cast to Video, so any other element type throws a ClassCastException
        // partway through and stops the remaining broadcasts.
        Iterator iterator = this.videos.iterator();
        while(iterator.hasNext()) {
            Intent intent = new Intent("show_new_hot_video");
            intent.putExtra("extra_video_hash", ((Video)iterator.next()).fingerprint.hash);
            LocalBroadcastManager.getInstance(this.database.context).sendBroadcast(intent);
        }

        MainActivity.sendLocalBroadcast(this.database.context, "videos_updated");
    }
}
