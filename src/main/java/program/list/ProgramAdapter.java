/*
 * Binds one program group's entries to list rows: text, a favorite star backed by the
 * "program_favorites" table, an optional map button, a live marker and a thumbnail loaded off the
 * UI thread. Favorite state is read from the database on every bind. Toggling a favorite sends a
 * local "videmic_program_update" broadcast so that open lists rebind. Each thumbnail view is
 * tagged with its video hash, so a recycled row only accepts the bitmap meant for its current
 * entry.
 */
package program.list;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.db.VidemicDatabase;
import de.talbelor.R;
import de.talbelor.activities.MainActivity;
import app.helpers.VideoHash;
import app.rest.P2pSyncManager;
import app.videos.Video;

import java.io.File;

public final class ProgramAdapter extends ArrayAdapter<ProgramEntry> {

    public final Context context;
    public final VidemicDatabase repository;

    public ProgramAdapter(ProgramGroup group, FragmentActivity fragment) {
        // The group's entries list backs the adapter, so positions index straight into
        // group.entries.
        super(fragment, R.layout.list_item_program_entry, group.entries);
        this.context = fragment;

        repository = new VidemicDatabase(context);
    }

    @Override
    public final boolean isEnabled(int position) {
        return true;
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    @Override
    public final long getItemId(int position) {
        // Ids come from the hash of entryId, which is what hasStableIds promises. Positions past
        // the end give 0.
        if (position < getCount())
            return getItem(position).entryId.hashCode();

        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A recycled row is reused as is, so every view below must be reset on each bind.
        if (view == null) {
            view = View.inflate(getContext(), R.layout.list_item_program_entry, null);
        }

        TextView top = (TextView) view.findViewById(R.id.top);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView description = (TextView) view.findViewById(R.id.description);
        final ImageButton favorite = (ImageButton) view.findViewById(R.id.favorite);
        final ProgramEntry entry = getItem(position);

        top.setText(entry.top);
        title.setText(entry.title);
        description.setText(entry.description);

        // The star is recomputed from the database on each bind rather than cached in the entry.
        if (repository.isProgramFavorite(entry.entryId))
            favorite.setImageResource(R.drawable.ic_star_black_24dp);
        else
            favorite.setImageResource(R.drawable.ic_star_border_black_24dp);

        final ImageView thumbnail = (ImageView) view.findViewById(R.id.video_thumbnail);
        // The previous image is cleared and hidden first. The row then stays blank unless the
        // first video is found in the database.
        thumbnail.setVisibility(View.GONE);
        thumbnail.setImageDrawable(null);

        if (entry.videos.size() > 0) {
            // Only the entry's first video hash is used for the thumbnail.
            Video video = repository.getVideo(new VideoHash((String) entry.videos.get(0)), null);
            if (video != null) {
                thumbnail.setVisibility(View.VISIBLE);
                new ThumbnailLoader(thumbnail, video).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Toggles by deleting the row if present, otherwise inserting it. The icon is then
                // set from a fresh query, so it shows what the table actually holds.
                if (repository.isProgramFavorite(entry.entryId)) {
                    repository.helper.getWritableDatabase().delete("program_favorites", "entry_id = ?", new String[]{entry.entryId});
                } else {
                    SQLiteDatabase database = repository.helper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("entry_id", entry.entryId);
                    database.insert("program_favorites", null, values);
                }

                if (repository.isProgramFavorite(entry.entryId))
                    favorite.setImageResource(R.drawable.ic_star_black_24dp);
                else
                    favorite.setImageResource(R.drawable.ic_star_border_black_24dp);

                // ProgramListFragment listens for this action and calls notifyDataSetChanged,
                // which redraws the stars in every open list.
                MainActivity.sendLocalBroadcast(context, "videmic_program_update");
            }
        });

        final ImageButton location = (ImageButton) view.findViewById(R.id.location);

        if (entry.location != null) {
            location.setVisibility(View.VISIBLE);

            location.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // A geo URI with 0,0 coordinates and the location as an encoded search query.
                    // setPackage limits the intent to the maps app.
                    Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(entry.location));

                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    context.startActivity(mapIntent);
                }
            });
        } else {
            location.setVisibility(View.GONE);
        }

        final ImageButton live = (ImageButton) view.findViewById(R.id.live);

        if (entry.live)
            live.setVisibility(View.VISIBLE);
        else
            live.setVisibility(View.GONE);

        return view;
    }

    public final class ThumbnailLoader extends AsyncTask<Void, Void, Bitmap> {

        public final ImageView thumbnail;
        public final Video video;

        public ThumbnailLoader(ImageView thumbnail, Video video) {
            this.thumbnail = thumbnail;
            this.video = video;

            // The tag is set here on the UI thread before the task runs, so a later bind of the
            // same view overwrites it. That makes onPostExecute skip stale results.
            thumbnail.setTag(video.fingerprint.hash);
        }

        @Override
        protected final Bitmap doInBackground(Void... args) {
            Video video = this.video;
            try {
                File source = video.getCacheThumbnailFile();

                // A missing thumbnail is fetched only for non-local videos, then the file path is
                // read again.
                if (!source.exists() && !video.isLocalType()) {
                    P2pSyncManager.INSTANCE.fetchVideoFile(context, video);
                    source = video.getCacheThumbnailFile();
                }

                // Empty files are skipped. Any decoded bitmap is scaled to 320x180 whatever its
                // aspect ratio.
                if (source.exists() && source.length() > 0) {
                    Bitmap bitmap = BitmapFactory.decodeFile(video.getCacheThumbnailFile().getAbsolutePath());
                    if (bitmap != null) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, 320, 180, true);
                    }
                    return bitmap;
                }
            } catch (RuntimeException e) {
                // Runtime errors are only logged, and the method falls through to return null.
                Log.e("VideoAdapter", "Failed to load video size and thumbnail");
            }

            return null;
        }

        @Override
        protected final void onPostExecute(Bitmap bitmap) {
            // A null bitmap still clears the view when the tag matches.
            if (video.fingerprint.hash.equals(thumbnail.getTag())) {
                thumbnail.setImageBitmap(bitmap);
            }
        }

    }

}
