/*
 * Downloads one video over a connection the caller has prepared but not yet connected, writing a
 * ".part" file in the base directory, handing it to Video.transferFrom and checking playability
 * with VelmeVioWorker.Companion.createThumbnails. Progress flows through publishProgress to
 * onProgressUpdate, which refreshes notification 100 and, for non-p2p downloads, the progress bars
 * registered in P2pSyncManager.downloadStates. doInBackground reports through downloadedCount,
 * unsupported and lastException rather than its return value, which is null on every path.
 * onPostExecute cancels the progress notification, posts a per-video finish notification or an
 * unsupported toast, and broadcasts "blink_icon".
 */
package app.rest;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import de.norlalor.VidemicService;
import de.talbelor.R;
import de.talbelor.VidemicApplication;
import de.talbelor.activities.MainActivity;
import de.talbelor.activities.VideoPlayerActivity;
import de.talbelor.services.VelmeVioWorker;

import app.db.VidemicDatabase;
import app.db.Venue;
import app.helpers.AppPrefs;
import app.helpers.ConnectivityUtils;
import app.helpers.NotificationHelper;
import app.videos.Video;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class VideoDownloadTask extends AsyncTask<Void, Long, String>
{

	/**
	 * Declares no methods, so the listener passed to the constructor carries no callbacks in this
	 * class.
	 */
	public interface VideoDownloadListener
	{
	}

	/**
	 * One core and one maximum thread, so downloads run strictly one after another; with one
	 * running and 128 waiting, ThreadPoolExecutor's default policy throws
	 * RejectedExecutionException on the next execute. The one-second keep-alive applies only to
	 * threads above the core size, of which there are none.
	 */
	public static final ThreadPoolExecutor executor;
	static
	{
		ThreadFactory sThreadFactory = new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable r)
            {
                return new Thread(r, "DownloadVideosTask");
            }
        };
		executor = new ThreadPoolExecutor(1, 1,
			1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<>(128), sThreadFactory);
	}

	public Context context;
    public VideoDownloadListener listener;
    public Video video;
    /**
     * Must arrive unconnected: doInBackground still adds a header, timeouts and the method, which
     * HttpURLConnection refuses once connected.
     */
    public HttpURLConnection connection;
    public VidemicDatabase database;
    public AppPrefs prefs;
    /**
     * Counted only after a video passes the support check; onPostExecute treats a value above zero
     * as success.
     */
    public int downloadedCount = 0;
    public NotificationManager notificationManager;
    public boolean fromServer;
    public String senderName;
    public boolean isP2p;
    public IOException lastException;
    public boolean showToast = false;

    public VideoDownloadTask(Context context, Video video, HttpURLConnection connection, String senderName, boolean isp2p, final boolean showToast, final VideoDownloadListener notificationListener)
    {
        this.context = context;
        this.listener = notificationListener;
        this.video = video;
        this.connection = connection;
        this.database = new VidemicDatabase(context);
        this.prefs = AppPrefs.INSTANCE;
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        this.notificationManager = (NotificationManager)this.context.getSystemService("notification");
        // True when the URL contains the backend host name; it selects the server-specific titles
        // in both notifications.
        this.fromServer = connection.getURL().toString().contains("api.backend.example");
        this.senderName = senderName;
        this.isP2p = isp2p;
        this.showToast = showToast;
    }

	@Override
	public final String doInBackground(final Void... params)
	{
		final AppPrefs prefs = this.prefs;
		this.lastException = null;

		// When the database already holds this video, the download is skipped and onPostExecute
		// sees downloadedCount 0.
		boolean videoExists = this.database.videoExists(this.video.fingerprint, true, 1);
		if (!videoExists)
		{
			String finger = this.video.fingerprint.hash;
			String connectionDescription = Objects.toString(this.connection);
			this.connection.addRequestProperty("user_id", AppPrefs.INSTANCE.getTagName());
			this.connection.setConnectTimeout(10000);
			this.connection.setReadTimeout(10000);
			int i = 0;
			// Loops again only after a FileNotFoundException, for at most five attempts; every
			// other path returns out of the loop.
			while(true)
			{
				File completedFile = null;
				FileOutputStream fileout = null;
				try
				{
					final String fileName = this.video.getFileName()+".part";
					// On a retry the connection is already connected, so connect() is ignored and
					// the method cannot be set again; the same response is read once more.
					if (i == 0) this.connection.setRequestMethod("GET");
					this.connection.connect();

					// FileOutputStream truncates any leftover part file of the same name, and it
					// is created before the status check, so a non-200 reply still leaves a file
					// for the IOException handler to delete.
					completedFile = new File(prefs.getBaseDir(false), fileName);
					fileout = new FileOutputStream(completedFile);
					if (this.connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					{
						throw new IOException("Failed to download video: " + this.connection.getResponseMessage());
					}

					InputStream inputstream = this.connection.getInputStream();
					// getContentLength returns -1 when the length is unknown; then progress is
					// negative, never passes the threshold, and no progress is published.
					long l = this.connection.getContentLength();
					byte[] bytebuffer = new byte[1024 * 16];
					int previousProgress = -1;
					int bytes_read = 0;
					int bytes_written = 0;
					while ((bytes_read = inputstream.read(bytebuffer)) > 0)
					{
						fileout.write(bytebuffer, 0, bytes_read);
						bytes_written += bytes_read;

						// Abort when the video has been marked in the sync manager
						if (P2pSyncManager.INSTANCE.retryCounts.containsKey(video.fingerprint.hash))
						{
							VidemicService service = VidemicApplication.instance.service;
							if (service != null)
							{
								service.isWifiApActive();
								VidemicApplication.instance.metrics.logVideoDebug(this.video);
							} else {
								VidemicApplication.instance.metrics.logVideoDebug(this.video);
							}
							throw new IOException("download canceled");
						}

						// Starting from -1, an update fires once progress exceeds the previous
						// value plus 2: e.g. at 2, 5, 8, … percent, each sending the percentage
						// and the total length.
						int progress = (int) ((bytes_written * 100.0) / l);
						if (previousProgress + 2 < progress) // update every 2 %
						{
							previousProgress = progress;
							this.publishProgress(Long.valueOf(progress), l);
						}
					}
					// Closing first makes sure every byte is in the file before it is handed to
					// the video.
					fileout.close();
					this.video.transferFrom(completedFile, true);

					// check video format compatibility
					boolean videoSupported = VelmeVioWorker.Companion.createThumbnails(this.context, this.video.getVideoFile(true), this.video);
					if (videoSupported)
					{
						this.downloadedCount++;
					} else {
						// Set before throwing so onPostExecute can show the unsupported toast; the
						// video is removed and blacklisted, then the IOException handler deletes
						// its files.
						this.unsupported = true;
						this.database.deleteVideo(this.video.fingerprint);
						this.database.insertBlacklist(this.video);
						throw new IOException("Video with title " + this.video.title + " is not supported on this phone (wrong codec, resolution");
					}
					return null;
				}
				catch (FileNotFoundException e) {
					Log.e("DownloadVideosTask", "FileNotFound error with errorcnt "+ i);
					if (++i < 5)
					{
						try
						{
							// retry in 500ms
							Thread.sleep(500);
						}
						catch(InterruptedException ee) {}
						continue;
					}
					this.lastException = e;
					return null;
				}
				catch (IOException e) {
					Log.e("DownloadVideosTask", "setting lastexception", e);
					if (fileout != null) try { fileout.close(); } catch (IOException ce) {}
					this.lastException = e;
					final String fileName = this.video.getFileName()+".part";
					File videoFile = this.video.getVideoFile(true);
					completedFile = new File(prefs.getBaseDir(false), fileName);

					this.video.getCacheThumbnailFile();
					// Both the part file and any already transferred video file are removed, so a
					// failed or cancelled download leaves no file behind.
					if (completedFile.exists()) completedFile.delete();
					if (videoFile.exists()) videoFile.delete();
				}
				// Reached only after the IOException handler, ending the task without another
				// attempt.
				return null;
			}
		}
		String finger = this.video.fingerprint.hash;
		String connectionDescription = Objects.toString(this.connection);
		return null;
	}

    @Override
    public final void onProgressUpdate(Long[] values)
    {
		// Only remote-type videos get a progress notification or progress-bar updates.
		if (this.video.isRemoteType())
		{
			// values[1] is the total length in bytes: 5,242,880 gives 5 MB, and 300,000 gives
			// 0.29, which Math.max lifts to 1.
			int mbytes = (int)Math.max(1, values[1].longValue() /1024.0f/1024.0f);
			String title = (this.fromServer ?
				context.getString(R.string.video_download_title_server) :
				context.getString(R.string.video_download_title));

			Notification.Builder builder = new Notification.Builder(context)
				.setContentTitle(title)
				.setSmallIcon(R.drawable.ic_videmic_white)
				.setProgress(100, (int)values[0].longValue(), false)
				.setContentText(context.getString(R.string.video_download_text, this.video.title, "#".concat(this.video.tags), mbytes))
				.setStyle(new Notification.BigTextStyle().bigText(context.getString(R.string.video_download_text, this.video.title, "#".concat(this.video.tags), mbytes)));
			NotificationHelper.applyStyle(builder, 3);
			// A fixed id makes each update replace the previous one, and onPostExecute cancels the
			// same id.
			this.notificationManager.notify(100, builder.build());
			if (!this.isP2p)
			{
				// progress bars only for non-p2p downloads
				P2pSyncManager syncManager = P2pSyncManager.INSTANCE;
				// Bars tagged with this video's hash are updated and shown; every other bar in the
				// map is hidden.
				P2pSyncManager.DownloadProgress progress = syncManager.downloadStates.get(this.video.fingerprint.hash);
				if (progress != null)
				{
					progress.progress = values[0];
					for(ProgressBar progressBar: progress.bars.keySet())
					{
						if (video.fingerprint.hash.equals(progressBar.getTag()))
						{
							progressBar.setProgress(values[0].intValue(), true);
							progressBar.setVisibility(View.VISIBLE);
						} else {
							progressBar.setVisibility(View.GONE);
						}
					}
				}
			}
		}
    }

	@Override
	public final void onPostExecute(String video_id)
	{
		// Cancelled on every outcome, including skipped, failed and unsupported downloads.
		this.notificationManager.cancel(100);
		if (this.downloadedCount > 0)
		{
			if (this.downloadedCount >= 1 && this.video.isRemoteType())
			{
				String title;
				String smallText;
				String category;

				if (this.fromServer)
				{
					title = context.getString(R.string.new_videos_available_server);
				} else {
					title = context.getString(R.string.new_videos_available);
				}

				Venue channel = this.database.getChannelByTag(this.video.tags);


				if (!this.isP2p)
				{
					category = (channel != null ? channel.title : this.video.category);
					smallText = context.getString(R.string.video_download_text_finished_download2g,
						this.video.title,
						ConnectivityUtils.getCategoryLabel(context, category));
				} else {
					category = "p2p_videos";
					// Falls back to the video's owner when no sender name, or an empty one, was
					// given.
					String owner = this.senderName == null || this.senderName.isEmpty() ? this.video.owner : this.senderName;
					smallText = context.getString(R.string.video_download_text_finished_p2p, this.video.title, owner);
				}

				Notification.Builder builder = new Notification.Builder(context)
					.setContentTitle(title)
					.setContentText(smallText)
					.setSmallIcon(R.drawable.ic_videmic_white);
				Intent notification = new Intent(context, VideoPlayerActivity.class);
				notification.putExtra("fingerprint", this.video.fingerprint.hash);
				// A random request code keeps each PendingIntent distinct, since intents differing
				// only in extras would otherwise share one and carry the first fingerprint.
				int i = new Random().nextInt(Integer.MAX_VALUE);
				PendingIntent pendingIntent = PendingIntent.getActivity(context, i, notification, PendingIntent.FLAG_IMMUTABLE);
				builder.setContentIntent(pendingIntent)
					.setAutoCancel(true)
					.setStyle(new Notification.BigTextStyle().bigText(smallText));

				P2pSyncManager syncManager = P2pSyncManager.INSTANCE;

				// sound, vibration and lights only if at most one download is active and no toast is shown
				if (syncManager.getActiveDownloads() <= 1 && !showToast)
				{
					builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
					NotificationHelper.applyStyle(builder, 1);
				} else {
					builder.setDefaults(0);
					NotificationHelper.applyStyle(builder, 3);
				}

				// Tagged by fingerprint hash with id 90, so each video has its own finish
				// notification and a repeated download replaces it.
				this.notificationManager.notify(this.video.fingerprint.hash, 90, builder.build());

				if (showToast)
				{
					// display the result as toast when requested
					Toast toast = Toast.makeText(context.getApplicationContext(), smallText, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		} else if (this.unsupported) {
			Toast.makeText(context, R.string.file_not_supported, Toast.LENGTH_LONG).show();
		}

		// Sent after every run, whether the video downloaded, was skipped or failed.
		MainActivity.sendLocalBroadcast(this.context, "blink_icon");
	}

	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask makes writes from the
	 * background step visible to onPostExecute.
	 */
	public boolean unsupported = false;
}
