/*
 * Opens the link stored in the dialog's "videmic_url" argument with an ACTION_VIEW intent and then
 * dismisses the dialog.
 */
package app.channels;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

public final class OpenVidemicUrlClickListener implements View.OnClickListener {

    public final EventbriteDialogFragment fragment;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        EventbriteDialogFragment this$0 = this.fragment;
        // The dialog must have arguments, since requireArguments() throws without them.
        String string = this$0.requireArguments().getString("videmic_url");
        // If videmic_url is missing, the tap does nothing and the dialog stays open. A present
        // value is parsed as-is, so its scheme decides which app receives it.
        if (string != null) {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(string));
            this$0.startActivity(intent);
            this$0.dismiss();
        }
    }

    public OpenVidemicUrlClickListener(EventbriteDialogFragment eventbriteDialogFragment) {
        this.fragment = eventbriteDialogFragment;
    }
}
