/*
 * Runnable that applies the result of an email verification on the ticket registration screen.
 * Result code 3 stores the email as the display name, marks the user verified, runs a full sync
 * and closes the screen. Any other code keeps the screen open with an invalid-email snackbar.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import app.tracking.TrackingController;

import com.google.android.material.snackbar.Snackbar;

import de.talbelor.R;
import de.talbelor.activities.RegisterWithTicketActivity;

public final class VerificationResultTask implements Runnable {
    public final int resultCode;
    public final String email;
    public final RegisterWithTicketActivity activity;
    /**
     * Controller whose syncAll runs after a successful result.
     */
    public final TrackingController callback;

    public VerificationResultTask(int i2, String str, RegisterWithTicketActivity registerWithTicketActivity, TrackingController trackingController) {
        this.resultCode = i2;
        this.email = str;
        this.activity = registerWithTicketActivity;
        this.callback = trackingController;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i3 = this.resultCode;
        String str = this.email;
        RegisterWithTicketActivity registerWithTicketActivity = this.activity;
        TrackingController trackingController = this.callback;
        // Checked first, so a result other than 3 writes nothing to preferences.
        if (i3 != 3) {
            // A long snackbar on the content view, its text allowed five lines.
            Snackbar snackbar = Snackbar.make(registerWithTicketActivity.findViewById(android.R.id.content), R.string.videmic_invalid_email, Snackbar.LENGTH_LONG);
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(5);
            snackbar.show();
            return;
        }
        AppPrefs.INSTANCE.getClass();
        AppPrefs.getDisplayName();
        AppPrefs.setDisplayName(str);
        AppPrefs.editPrefs().putBoolean("videmic_user_verified", true).apply();
        new VidemicDatabase(registerWithTicketActivity.getApplicationContext());
        // syncAll runs before finish, so the sync starts while the activity still exists.
        trackingController.syncAll(true);
        registerWithTicketActivity.finish();
    }
}
