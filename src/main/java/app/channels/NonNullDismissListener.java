/*
 * Dialog button listener that passes the dialog to Intrinsics.checkNotNull and then closes it; the
 * button index is ignored.
 */
package app.channels;

import android.content.DialogInterface;

import app.collections.Intrinsics;

public final class NonNullDismissListener implements DialogInterface.OnClickListener {
	
    @Override
    public final void onClick(DialogInterface d, int notSure) {
		Intrinsics.checkNotNull(d);
		d.dismiss();
    }
}
