package app.rest;

import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.util.Log;

import app.db.VidemicDatabase;
import app.db.User;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class ConnectivityHelper
{
    /**
     * 30 * 3 s = 90 000 ms.
     */
    public static final long RECENT_WINDOW_MILLIS = TimeUnit.SECONDS.toMillis(30 * 3);

    /**
     * Returns 2 if a peer was added within the recent window or, when requested,
     * peer videos are already present; otherwise 1.
     */
    public static int checkDownloadState(final VidemicDatabase database, final boolean onlyDownloaded)
    {
        final ArrayList<User> peers = database.getOtherPeers();
        // Peers whose friendSince lies strictly after this bound count as recently added.
        final long lowerBound = System.currentTimeMillis() - RECENT_WINDOW_MILLIS;

        // Peer added within the recent window
        for(User peer: peers)
        {
            if (peer.friendSince.after(new Date(lowerBound)))
            {
                return 2;
            }
        }
        // Peer videos already present
        Cursor videos = database.queryP2pPeerVideos();
        int c = videos.getCount();
        videos.close();

        if (onlyDownloaded && c > 0)
        {
            return 2;
        }
        return 1;
    }

    /**
     * Reads the hotspot state through the hidden getWifiApState method.
     */
    public static boolean isHotspotEnabled(final Context context)
    {
        try
        {
            WifiManager manager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (manager != null)
            {
                Method method = manager.getClass().getMethod("getWifiApState");
                int state = (Integer)method.invoke(manager);
                if (state >= 10)
                {
                    state = state - 10; // normalize states reported with an offset of 10
                }
                return state == /*WIFI_AP_STATE_ENABLED*/ 3;
            }
            return false;
        }
        catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e)
        {
            Log.e("Nearby", "", e);
            return false;
        }
    }


}
