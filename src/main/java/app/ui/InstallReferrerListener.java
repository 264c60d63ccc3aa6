/*
 * Handles the install referrer result for MainActivity. On success it parses the referrer into
 * key=value pairs, and if the channel key names a channel found by tag, it marks that channel
 * featured and saves it. On success or an unsupported-feature result it ends the activity's
 * referrer connection and writes the checked_referrer preference.
 */
package app.ui;

import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import app.db.Venue;
import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import de.talbelor.activities.MainActivity;

import java.util.HashMap;
import java.util.Map;

public final class InstallReferrerListener implements InstallReferrerStateListener {
    public final MainActivity activity;

    public InstallReferrerListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onInstallReferrerSetupFinished(int responseCode) {
        switch (responseCode) {
            // Code 2 is InstallReferrerResponse.FEATURE_NOT_SUPPORTED and 0 is OK. Other codes,
            // such as SERVICE_UNAVAILABLE, match neither case and leave the connection and the
            // preference untouched.
            case 2:
                activity.installReferrerClient.endConnection();
                AppPrefs.editPrefs().putBoolean("checked_referrer", false).apply();
                break;
            case 0:
                try {
                    InstallReferrerClient referrerClient = activity.installReferrerClient;
                    ReferrerDetails response = referrerClient.getInstallReferrer();
                    String referrerString = response.getInstallReferrer();
                    Map tagsMap = new HashMap();
                    // split the referrer into key=value pairs
                    try {
                        String[] split = referrerString.split("&");
                        for (String v : split) {
                            // The limit of 2 keeps any further = in the value, so a=b=c yields key
                            // a and value b=c, and a repeated key keeps its last value. A pair
                            // without = throws on split2[1], the catch ends parsing, and the pairs
                            // before it are kept; for example channel=x&y=1 gives channel→x and
                            // y→1.
                            String[] split2 = v.split("=", 2);
                            tagsMap.put(split2[0], split2[1]);
                        }
                    } catch (Exception e) {}

                    if (tagsMap.containsKey("channel")) {
                        VidemicDatabase videmicDatabase = activity.database;
                        Venue channel = videmicDatabase.getChannelByTag((String) tagsMap.get("channel"));
                        if (channel != null) {
                            channel.featured = true;
                            VidemicDatabase videmicDatabase2 = activity.database;
                            videmicDatabase2.updateChannelActive(channel);
                        }
                    }
                } catch (RemoteException e) {
                }
                AppPrefs.editPrefs().putBoolean("checked_referrer", false).apply();
                InstallReferrerClient referrerClient = activity.installReferrerClient;
                referrerClient.endConnection();
                return;
        }
    }

    @Override
    public final void onInstallReferrerServiceDisconnected() {}
}
