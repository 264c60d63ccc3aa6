/*
 * Receives the program update broadcast for a ChannelProgramFragment and has that fragment's pager
 * adapter rebuild its pages. It holds the owning fragment, not the adapter, so it always reads the
 * adapter field at the moment a broadcast arrives.
 */
package app.channels;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.collections.Intrinsics;
import program.list.ProgramPagerAdapter;

public final class ProgramUpdateReceiver extends BroadcastReceiver {
    public ProgramUpdateReceiver(ChannelProgramFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNull(intent);
        String action = intent.getAction();
        // The hash comparison is a quick first filter; the equals check below confirms the exact
        // action name.
        if (action != null && action.hashCode() == 231608656) {
            if (action.equals("videmic_program_update")) {
                ProgramPagerAdapter programPagerAdapter = this.owner.adapter;
                if (programPagerAdapter != null) {
                    // Pages are rebuilt in place on the existing adapter; the pager itself is not
                    // replaced.
                    programPagerAdapter.rebuildPages();
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("adapter");
                    throw null;
                }
            }
        }
    }

    public final ChannelProgramFragment owner;
}
