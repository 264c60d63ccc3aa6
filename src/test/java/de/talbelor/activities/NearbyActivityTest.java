package de.talbelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.channels.VideoListFragment;
import app.db.User;
import app.db.VidemicDatabase;
import app.helpers.VideoHash;
import app.videos.Video;

import de.norlalor.VidemicService;

import de.talbelor.R;
import de.talbelor.Start;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import sharing.SharingListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NearbyActivityTest {

    @Test
    public void peerVideosAndStatusBroadcastsShowTheConnectionAndHideTheActivePeer() throws Exception {
        VidemicDatabase database = new VidemicDatabase(RuntimeEnvironment.getApplication());
        database.insertOrUpdatePeer(new User("Ann", "u-ann", new Date(), null));
        database.insertOrUpdatePeer(new User("Bob", "u-bob", new Date(), null));
        for (String hash : new String[]{"peer-a", "peer-b"}) {
            database.insertVideo(new Video(new VideoHash(hash), new Date(), 1, new Date(), "Ann", "u-ann",
                    "Peer " + hash, "harbour", "music", 2), false, false);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NearbyActivity.class)
                .putStringArrayListExtra("videolist", new ArrayList<>(Arrays.asList("peer-a", "peer-b")));
        NearbyActivity activity = Robolectric.buildActivity(NearbyActivity.class, intent).setup().get();
        Start.settle();
        assertEquals(2, ((VideoListFragment) activity.currentFragment).videoAdapter.getCount());
        TextView status = activity.findViewById(R.id.p2p_status_info);
        TextView peers = activity.findViewById(R.id.p2p_status_nearby_peers);

        NearbyActivity.handleP2pStatus(activity, new Intent("show_p2p_status_connected")
                .putExtra("extra_peer", "Ann").putExtra("extra_peer_id", "u-ann"));
        Start.settle();
        assertEquals(activity.getString(R.string.videmic_p2p_status_connected, "Ann"), status.getText().toString());
        int[] at = new int[2];
        status.getLocationInWindow(at);
        assertTrue(at[1] >= activity.getSupportActionBar().getHeight()); // below the overlay action bar
        assertTrue(peers.getText().toString(), peers.getText().toString().contains("Bob") && !peers.getText().toString().contains("Ann"));

        new SharingListener().onPeerSelected(Robolectric.buildService(VidemicService.class).create().get(), "u-bob");
        Start.settle();
        assertEquals(activity.getString(R.string.videmic_p2p_status_connecting, "Bob"), status.getText().toString());

        NearbyActivity.handleP2pStatus(activity, new Intent("show_p2p_status_done"));
        Start.settle();
        assertEquals(View.GONE, status.getVisibility());
    }
}
