/*
 * Dialog button listener that checks the dialog is non-null, then dismisses it, whichever button
 * was clicked.
 */
package app.helpers;

import android.content.DialogInterface;

import app.collections.Intrinsics;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intrinsics.checkNotNullParameter("dialog", dialog);
        dialog.dismiss();
    }
}
