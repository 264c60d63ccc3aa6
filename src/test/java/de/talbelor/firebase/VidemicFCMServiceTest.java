package de.talbelor.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import app.helpers.AppPrefs;
import app.wifi2.ServiceInfo;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import de.norlalor.VidemicService;
import de.talbelor.BackendStandIn;
import de.talbelor.HostingDevice;
import de.talbelor.Start;
import de.talbelor.VidemicApplication;
import de.talbelor.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VidemicFCMServiceTest {

    @Rule
    public final BackendStandIn backend = new BackendStandIn();

    private final VidemicApplication app = VidemicApplication.instance;

    private VidemicFCMService fcm() {
        return Robolectric.buildService(VidemicFCMService.class).create().get();
    }

    @Test
    public void dataMessageReachesTheRunningSharingServiceAsANewPeer() {
        // The sharing service starts as the app starts it: sharing on, Wi-Fi Direct, permissions, location.
        HostingDevice.readyToShare(app);
        AppPrefs.editPrefs().putString("app_sharing_mode", "2").commit();
        shadowOf(Looper.getMainLooper()).idle();
        VidemicService service = app.service;

        fcm().onMessageReceived(new RemoteMessage.Builder("cloud@fcm.googleapis.com")
                .addData("message_id", "message_id_catalogue").addData("message_user_id", "peer-7")
                .addData("message_field_ssid", "DIRECT-ab-Harbour").addData("message_field_pw", "s3cret").build());

        ServiceInfo peer = service.controller.p2pManager.discoveredPeers.get(0);
        assertEquals("DIRECT-ab-Harbour", peer.name);
        assertEquals("s3cret", peer.address);
    }

    @Test
    public void notificationMessagePostsNotification72530ThatOpensMain() {
        // A notification message as the push server delivers it ("gcm.n.e" marks it as one).
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.notification.title", "New videos");
        bundle.putString("gcm.notification.body", "Three new clips nearby");
        fcm().onMessageReceived(new RemoteMessage(bundle));

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(72530);
        assertEquals("Three new clips nearby", shadowOf(notification).getContentText().toString());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void newTokenMarksTheUpgradeAsRequiredAndTheAppsUpgradeHandsItToTheBackend() throws Exception {
        AppPrefs.editPrefs().putBoolean("fcm_token_upgrade_required", false).commit();
        // Firebase keeps a new token in its own store before it hands it to onNewToken; getToken()
        // reads it back from there. (Its store outlives each Robolectric test with the first test's
        // context, so the token goes into that store itself, not into this test's preferences.)
        String version = String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getStaticField(FirebaseMessaging.class, "store"), "saveToken",
                from(String.class, ""), from(String.class, FirebaseApp.getInstance().getOptions().getGcmSenderId()),
                from(String.class, "token-2"), from(String.class, version));

        fcm().onNewToken("token-2");
        assertTrue(AppPrefs.getPrefs(app).getBoolean("fcm_token_upgrade_required", false));

        for (int i = 0; i < 10 && !backend.store.fcmTokens.containsValue("token-2"); i++) Start.settle();
        assertEquals("token-2", backend.store.fcmTokens.get(AppPrefs.getTagName()));
    }
}
