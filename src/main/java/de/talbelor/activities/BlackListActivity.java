/*
 * Screen that lists blacklisted videos from the "blacklist" table with their thumbnails, and lets
 * the user check rows and delete them. reloadList reads every row into items, builds a fresh
 * BlackListAdapter over that list and restores the scroll position. The delete action removes the
 * checked rows from the table and their thumbnail files, then reloads. List positions map one to
 * one onto items, which the delete loop relies on.
 */
package de.talbelor.activities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.db.VidemicDatabase;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.app.NavUtils;

import de.talbelor.R;


import java.io.File;
import java.util.ArrayList;

import app.helpers.AppPrefs;
import app.helpers.VideoHash;

public class BlackListActivity extends AppCompatActivity {

	/**
	 * The constructor hands the current items list to ArrayAdapter, so an adapter must be built
	 * after items is replaced, as reloadList does.
	 */
	public final class BlackListAdapter extends ArrayAdapter<Pair<String, VideoHash>> {
		public BlackListAdapter() {
			super(BlackListActivity.this, 0, items);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when one is given.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(getContext());
				v = vi.inflate(R.layout.list_item_blacklist, parent, false);
			}

			Pair<String, VideoHash> p = getItem(position);

			TextView text = (TextView) v.findViewById(android.R.id.text1);
			text.setText(p.first);

			VideoHash fingerprint = p.second;
			// createFromPath yields null if the thumbnail file is missing or unreadable; the else
			// branch then clears any drawable left on a recycled row.
			Drawable thumb = Drawable.createFromPath(thumbnailFile(fingerprint).toString());
			if(thumb != null) {
				float THUMBNAIL_HEIGHT_DP = 30;
				float THUMBNAIL_HEIGHT_PX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, THUMBNAIL_HEIGHT_DP, getResources().getDisplayMetrics());
				// Keeps the aspect ratio at a fixed 30dp height: a 160x90 image at density 2 gives
				// a height of 60px and a width of 160/90*60 = 106.
				int thumbWidth = (int) (thumb.getIntrinsicWidth() / (float) thumb.getIntrinsicHeight() * THUMBNAIL_HEIGHT_PX);
				thumb.setBounds(0, 0, thumbWidth, (int) THUMBNAIL_HEIGHT_PX);

				text.setCompoundDrawables(thumb, null, null, null);
				text.setCompoundDrawablePadding(20);
			} else {
				text.setCompoundDrawables(null, null, null, null);
			}

			return v;
		}
	}

	public VidemicDatabase database;

	public ListView listView;
	public static final int DEFAULT_FLAG = 0;
	public ArrayList<Pair<String, VideoHash>> items;

	/**
	 * Thumbnails are named after the fingerprint hash with a .png suffix, in the current
	 * thumbnails directory.
	 */
	public static File thumbnailFile(VideoHash fingerprint) {
		File directory = AppPrefs.getThumbnailsDir(false);
		return new File(directory, fingerprint.hash + ".png");
	}

	public final void reloadList() {
		// The first visible position and the top offset of its view are saved so the rebuilt list
		// reopens at the same spot; an empty list gives offset 0.
		int scrollX = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		int scrollY = (v == null) ? 0 : v.getTop();

		SQLiteDatabase db = database.helper.getReadableDatabase();
		Cursor cursor = db.query("blacklist", new String[]{"title", "fingerprint"}, null, null, null, null, null);
		items = new ArrayList<Pair<String, VideoHash>>();
		while(cursor.moveToNext()) {
			String title = cursor.getString(cursor.getColumnIndex("title"));
			VideoHash fingerprint = new VideoHash(cursor.getString(cursor.getColumnIndex("fingerprint")));
			items.add(new Pair<String, VideoHash>(title, fingerprint));
		}
		cursor.close();

		BlackListAdapter adapter = new BlackListAdapter();
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setSelectionFromTop(scrollX, scrollY);
		registerForContextMenu(listView);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		database = new VidemicDatabase(this);
		setContentView(R.layout.activity_blacklist);
		listView = (ListView) findViewById(android.R.id.list);
		listView.setEmptyView(findViewById(android.R.id.empty));
		reloadList();
	}

	@Override
	public final boolean onCreateOptionsMenu (Menu menu) {
		getMenuInflater().inflate(R.menu.blacklist, menu);
		return true;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(this);
			return true;
		} else if (itemId == R.id.delete) {
			// Uses each position as the same index into items. Each checked row is deleted by its
			// fingerprint hash, the database is notified and the thumbnail is removed, all before
			// the single reload.
			for(int i = 0; i < listView.getCount(); i++) {
				if(!listView.isItemChecked(i)) continue;
				VideoHash fingerprint = items.get(i).second;
				database.helper.getWritableDatabase().delete("blacklist", "fingerprint=?", new String[]{fingerprint.hash});
				database.notifyDataChanged();
				thumbnailFile(fingerprint).delete();
			}
			reloadList();
			return true;
		} else if (itemId == R.id.select_all) {
			// Checks every row, so a following delete removes all of them.
			for(int i = 0; i < listView.getCount(); i++) {
				listView.setItemChecked(i, true);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
