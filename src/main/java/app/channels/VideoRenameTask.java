/*
 * Sends a video's current title, hash, tag and category to the rename endpoint from a background
 * thread. It looks up the venue that matches the video's tags in the host fragment's database and
 * goes on only when that venue has a note, which is sent as the user_id header. The POST runs
 * synchronously with OkHttp, and failures are only logged under the tracking controller's tag.
 */
package app.channels;

import android.os.AsyncTask;
import android.util.Log;

import app.collections.Intrinsics;
import app.db.Venue;
import app.db.VidemicDatabase;
import app.tracking.TrackingController;
import app.videos.Video;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public final class VideoRenameTask extends AsyncTask<Void, Object, Object> {
    public static final String RENAME_URL = "https://api.service.example/api/video/rename";

    public final VideoListFragment host;
    public final Video video;

    public VideoRenameTask(VideoListFragment videoListFragment, Video video) {
        this.host = videoListFragment;
        this.video = video;
    }

    @Override
    public final Object doInBackground(Void[] params) {
        VideoListFragment host = this.host;
        VidemicDatabase db = host.database;
        Video video = this.video;
        Venue venue = db.getChannelByTag(video.tags);
        // With no matching venue, or no note, no request is made.
        if (venue != null && venue.note != null) {
            TrackingController trackingController = new TrackingController(host.getContext());
            String channelSecret = venue.note;
            String logTag = trackingController.getLogTag();
            Intrinsics.checkNotNullParameter("channelSecret", channelSecret);
            try {
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                // The client retries on connection failure and allows a full minute to read the
                // response.
                clientBuilder.retryOnConnectionFailure(true);
                clientBuilder.readTimeout(1, TimeUnit.MINUTES);
                OkHttpClient client = clientBuilder.build();
                MultipartBody.Builder fb = new MultipartBody.Builder();
                String title = video.title;
                Intrinsics.checkNotNullExpressionValue("video.title", title);
                fb.addFormDataPart("title", title);
                String hash = video.fingerprint.hash;
                Intrinsics.checkNotNullExpressionValue("video.hash.fingerprint()", hash);
                fb.addFormDataPart("hash", hash);
                String tag = video.tags;
                Intrinsics.checkNotNullExpressionValue("video.tag", tag);
                fb.addFormDataPart("tag", tag);
                String category = video.category;
                Intrinsics.checkNotNullExpressionValue("video.category", category);
                fb.addFormDataPart("category", category);
                // FORM sets the multipart/form-data content type.
                fb.setType(MultipartBody.FORM);
                MultipartBody formBody = fb.build();
                Request.Builder builder = new Request.Builder();
                builder.url(RENAME_URL);
                builder.header("user_id", channelSecret);
                builder.method("POST", formBody);
                // The request must be built after addAuthHeader so that its header is included.
                TrackingController.ApiClient.addAuthHeader(builder);
                Request request = builder.build();
                // execute blocks this background thread until a response arrives or the read
                // timeout runs out.
                Response response = client.newCall(request).execute();
                int i = response.code();
                // Any 2xx code counts as success; other codes log the server's reason phrase.
                boolean success = 200 <= i && i < 300;
                if (!success) {
                    Log.e(logTag, "Failed to rename video: " + response.message());
                }
                // The response is closed on both outcomes; when execute throws, control never
                // reaches this line.
                response.close();
            } catch (IOException e) {
                Log.e(logTag, "Failed to rename video", e);
            } catch (Throwable th) {
                Log.e(logTag, "Unknown error while renaming video", th);
            }
        }
        // Always null; the task has no result to hand to onPostExecute.
        return null;
    }
}
