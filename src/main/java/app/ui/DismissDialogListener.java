/*
 * Dialog button handler that only closes the dialog it belongs to, ignoring which button was
 * pressed.
 */
package app.ui;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
    public DismissDialogListener() {
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int i) {
        // Tolerates a null dialog reference.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
