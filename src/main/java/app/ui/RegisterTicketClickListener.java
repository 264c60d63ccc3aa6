/*
 * Click handler that delegates to the activity's submit, the same entry point the keyboard Done
 * action uses.
 */
package app.ui;

import android.view.View;

import de.talbelor.activities.RegisterWithTicketActivity;

public final class RegisterTicketClickListener implements View.OnClickListener {
    public final RegisterWithTicketActivity activity;

    public RegisterTicketClickListener(RegisterWithTicketActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        activity.submit();
    }
}
