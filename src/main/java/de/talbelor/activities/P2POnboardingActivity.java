/*
 * Plays a P2P onboarding video full screen: it hides the action bar, and if the import onboarding
 * has not been shown yet, enables it. It picks a German or Russian video file from the language
 * code, with English for any other language. The OnboardingVideoFragment gets the file path as an
 * argument and a P2POnboardingCallback, and replaces the window content. The activity finishes
 * itself in onStop.
 */
package de.talbelor.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import app.channels.OnboardingVideoFragment;
import app.helpers.AppPrefs;
import app.helpers.LanguageMapper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.talbelor.VidemicApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Displays a P2P onboarding instruction video
 */
public class P2POnboardingActivity extends AppCompatActivity {
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        // The "import" onboarding is enabled only while "onboarding_shown_import" is still false,
        // so a second visit does not turn it on again.
        if (!AppPrefs.getPrefs(VidemicApplication.instance).getBoolean("onboarding_shown_import", false)) {
            AppPrefs.setOnboardingEnabled("import", true);
        }

        if (AppPrefs.isSharingEnabled()) {
            Map<String, String> attributes = new HashMap<>();
        }

        String filename;
        // Compares against exact codes: only "de" and "ru" get their own file, and every other
        // code, such as "fr", gets the English video.
        if (LanguageMapper.getLanguageCode().equals("de")) {
            filename = "files/Onboarding-P2P-download-DE.mp4";
        }
        else if (LanguageMapper.getLanguageCode().equals("ru")) {
            filename = "files/Onboarding-P2P-download-RU.mp4";
        }
        else {
            filename = "files/Onboarding-P2P-download-EN.mp4";
        }

        P2POnboardingCallback callback = new P2POnboardingCallback();
        OnboardingVideoFragment fragment = new OnboardingVideoFragment();
        Bundle videoBundle = new Bundle();
        videoBundle.putString("video", filename);
        fragment.setArguments(videoBundle);
        // The callback is set on the fragment field directly, not passed in the arguments bundle.
        fragment.callback = callback;

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(android.R.id.content, fragment);
        transaction.commit();

    }

    /**
     * Close this activity once it is no longer visible
     */
    @Override
    public final void onStop() {
        super.onStop();

        finish();
    }

}
