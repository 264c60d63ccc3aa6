package app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.google.android.material.button.MaterialButton;

import app.helpers.AppPrefs;
import de.talbelor.R;
import de.talbelor.activities.ChannelModeSetupActivity;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

/**
 * Claims an event by the PIN typed in the setup form: the PIN is kept for the next visit, the
 * form gives way to the spinner (the inverse of WrongAdvertiserIdRunnable) and the channel setup
 * runs in the background.
 */
public final class ClaimEventClickListener implements View.OnClickListener {
    public final ChannelModeSetupActivity activity;

    public ClaimEventClickListener(ChannelModeSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        String pin = ((EditText) activity.findCachedView(R.id.business_mode_id)).getText().toString();
        AppPrefs.editPrefs().putString("videmic_last_channel_pin", pin).apply();
        ((ProgressBar) activity.findCachedView(R.id.business_mode_setup_spinner)).setVisibility(View.VISIBLE);
        ((MaterialButton) activity.findCachedView(R.id.button_claim_event)).setVisibility(View.GONE);
        ((MaterialButton) activity.findCachedView(R.id.button_business_create_event)).setVisibility(View.GONE);
        ((EditText) activity.findCachedView(R.id.business_mode_id)).setVisibility(View.GONE);
        BusinessSetupCoroutine setup = new BusinessSetupCoroutine(activity, pin);
        BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT,
                (scope, continuation) -> setup.invoke(continuation));
    }
}
