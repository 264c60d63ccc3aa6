/*
 * Loads the video named by the "VideoFingerprint" extra and offers a list of messaging and social
 * apps to share it with. Choosing an app, or passing one in the "SharePackage" extra, starts a
 * VideoUploadTask behind a progress dialog the user cannot cancel. The task gets an upload mode
 * derived from the package. Portrait videos (orientation 1) are rejected with a toast before
 * anything else happens.
 */
package de.talbelor.activities;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import app.db.VidemicDatabase;

import de.talbelor.R;

import kotlin.collections.CollectionsKt;

import app.helpers.LanguageMapper;
import app.helpers.VideoHash;

import java.util.List;

import app.ui.ShareVideoActivity2;
import app.ui.VideoUploadTask;

import app.videos.Video;

public class ShareVideoActivity extends ShareVideoActivity2 {
    public static final int MODE_DEFAULT = 0;
    public Video video;
    public VidemicDatabase database;
    public final String logTag = "ShareVideoActivity";

    @Override
    public final int getTitleResId() {
        return R.string.share_video;
    }

    @Override
    public final List<String> getPackageNames() {
        // Both lists hold the same eight packages. For the language code "ru", VK moves ahead of
        // Messenger and WeChat.
        return LanguageMapper.getLanguageCode().equals("ru")
                ? CollectionsKt.listOf(new String[]{"com.whatsapp", "org.telegram.messenger", "com.tencent.mm", "com.vkontakte.android",
                "com.facebook.orca", "com.facebook.katana", "com.instagram.android", "com.twitter.android"})
                : CollectionsKt.listOf(new String[]{"com.whatsapp", "org.telegram.messenger", "com.facebook.orca", "com.tencent.mm",
                "com.vkontakte.android", "com.facebook.katana", "com.instagram.android", "com.twitter.android"});
    }

    @Override
    public final void onAppSelected(String targetPackage) {
        try {
            int mode;
            // Mode 3 for either Facebook package, 1 for Instagram and 2 for every other package.
            // For example, "com.twitter.android" gives 2.
            if ("com.facebook.orca".equals(targetPackage) || "com.facebook.katana".equals(targetPackage)) {
                mode = 3;
            } else if ("com.instagram.android".equals(targetPackage)) {
                mode = 1;
            } else {
                mode = 2;
            }

            // Dismisses the chooser dialog field from the base class; the local dialog declared
            // next shadows it.
            dialog.dismiss();
            ProgressDialog dialog = new ProgressDialog(this, R.style.DialogTheme);
            PackageManager packageManager = getPackageManager();
            // The target app's label goes into the title. NameNotFoundException for a package that
            // is not installed is rethrown unchecked.
            Object[] titleArgs = new Object[]{packageManager.getApplicationLabel(packageManager.getApplicationInfo(targetPackage, 0)).toString()};
            dialog.setTitle(getString(R.string.video_uploading_title, titleArgs));
            dialog.setMessage(getString(R.string.video_uploading));
            dialog.setIndeterminate(true);
            // The non-cancelable, indeterminate dialog is handed to the upload task together with
            // the mode and the package.
            dialog.setCancelable(false);
            dialog.show();
            (new VideoUploadTask(this, mode, targetPackage, dialog)).execute(new Void[0]);
        } catch (PackageManager.NameNotFoundException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = new VidemicDatabase(this);
        // The fingerprint extra is wrapped in a VideoHash; null is passed as the second argument.
        video = database.getVideo(new VideoHash(getIntent().getStringExtra("VideoFingerprint")), null);

        // Orientation 1 shows a toast and finishes; the return keeps any upload from starting.
        if (video.getOrientation() == 1) {
            Toast.makeText(this, R.string.video_upload_no_portrait, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // With "SharePackage" set, the upload starts from inside onCreate without the user picking
        // an app.
        if (getIntent().hasExtra("SharePackage")) {
            String targetPackage1 = getIntent().getStringExtra("SharePackage");
            if (targetPackage1 != null) {
                onAppSelected(targetPackage1);
            }
        }

        // Shows the explanation text under the chooser.
        explanation.setVisibility(View.VISIBLE);
        explanation.setText(this.getString(R.string.videmic_teaser_sharing_explain_channel_teaser));
    }

    // Rethrows a checked exception unchanged, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the exception is thrown as is; callers write "throw
        // sneakyThrow(e)" to satisfy flow analysis.
        throw (T) thrown;
    }

}
