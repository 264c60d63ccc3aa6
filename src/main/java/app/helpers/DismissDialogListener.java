package app.helpers;

import android.content.DialogInterface;

/**
 * used to close dialogs. just calls dismiss()
 */
public final class DismissDialogListener implements DialogInterface.OnClickListener {
    /**
     * The pressed button is ignored; every click just closes the dialog.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
