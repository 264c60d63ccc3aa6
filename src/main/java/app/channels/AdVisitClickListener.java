/*
 * Handles a tap on the ad's visit link by counting the click, replaying the video and then opening
 * the link. The click count is kept in the ad video's videoHeight field. That field is incremented
 * in memory, and the new value is written to the ad_url_clicked column of the videos row whose
 * fingerprint matches.
 */
package app.channels;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.db.VidemicDatabase;
import app.videos.Video;
import de.talbelor.activities.VideoPlayerActivity;

public final class AdVisitClickListener implements View.OnClickListener {

    public final VideoInfoFragment fragment;

    public final Uri uri;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        VideoInfoFragment this$0 = this.fragment;
        Video video = this$0.adVideo;
        video.videoHeight++;
        VidemicDatabase videemicDatabase = this$0.database;
        Video video2 = this$0.adVideo;
        ContentValues values = new ContentValues();
        values.put("ad_url_clicked", Integer.valueOf(video2.videoHeight));
        videemicDatabase.helper.getWritableDatabase().update("videos", values, "fingerprint=?", new String[]{video2.fingerprint.hash});
        ((VideoPlayerActivity) this$0.requireActivity()).replayVideo();
        // The link opens only after replayVideo, so the host activity must be a
        // VideoPlayerActivity or the cast above throws first.
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(this.uri.toString()));
        this$0.startActivity(intent);
    }

    public AdVisitClickListener(Uri uri, VideoInfoFragment fragment) {
        this.fragment = fragment;
        this.uri = uri;
    }
}
