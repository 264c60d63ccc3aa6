/*
 * Dialog button listener that closes the dialog when one is given and ignores which button was
 * pressed.
 */
package app.channels;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(final DialogInterface dialog, int something) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
