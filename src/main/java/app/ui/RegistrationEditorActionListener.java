/*
 * Keyboard action handler that submits the registration form when Done is pressed.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import de.talbelor.activities.RegisterWithTicketActivity;

public final class RegistrationEditorActionListener implements TextView.OnEditorActionListener {
    public final RegisterWithTicketActivity activity;

    public RegistrationEditorActionListener(RegisterWithTicketActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false for other actions lets the text view apply its default handling;
        // returning true marks Done as consumed, so nothing else reacts to it.
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return false;
        }
        activity.submit();
        return true;
    }
}
