/*
 * Opens the video's external page from the watch-on control with an ACTION_VIEW intent. The stored
 * Uri is turned into a string and parsed again. Unlike AdVisitClickListener, nothing is counted or
 * replayed first.
 */
package app.channels;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;

public final class WatchOnClickListener implements View.OnClickListener {

    public final Uri uri;

    public final VideoInfoFragment fragment;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Fragment this$0 = this.fragment;
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(this.uri.toString()));
        this$0.startActivity(intent);
    }

    public WatchOnClickListener(Uri uri, VideoInfoFragment fragment) {
        this.uri = uri;
        this.fragment = fragment;
    }
}
