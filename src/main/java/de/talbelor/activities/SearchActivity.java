package de.talbelor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.db.VidemicDatabase;
import app.videos.Video;

import de.talbelor.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Search screen: the videos in the database whose title contains the typed text (case is
 * ignored), each opening the player.
 */
public class SearchActivity extends AppCompatActivity implements TextWatcher, AdapterView.OnItemClickListener {
    public VidemicDatabase database;
    public final ArrayList<Video> results = new ArrayList<>();
    public ArrayAdapter<String> adapter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        database = new VidemicDatabase(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = findViewById(R.id.search_results);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        ((EditText) findViewById(R.id.search_query)).addTextChangedListener(this);
    }

    public final void search(String query) {
        results.clear();
        adapter.clear();
        String needle = query.trim().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) {
            return;
        }
        // A video is listed once even when it has several tag rows.
        LinkedHashMap<String, Video> found = new LinkedHashMap<>();
        for (Object item : database.readVideos(database.queryAllVideos(), false)) {
            Video video = (Video) item;
            if (video.title != null && video.title.toLowerCase(Locale.ROOT).contains(needle)) {
                found.put(video.fingerprint.hash, video);
            }
        }
        for (Video video : found.values()) {
            results.add(video);
            adapter.add(video.title);
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent player = new Intent(this, VideoPlayerActivity.class);
        player.putExtra("fingerprint", results.get(position).fingerprint.hash);
        startActivity(player);
    }

    @Override
    public final void afterTextChanged(Editable s) {
        search(s.toString());
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
