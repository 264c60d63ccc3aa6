/*
 * Click handler that opens the ticket registration activity from the profile fragment it was
 * given.
 */
package app.channels;

import android.content.Intent;
import android.view.View;

import de.talbelor.activities.RegisterWithTicketActivity;

public final class RegisterWithTicketClickListener implements View.OnClickListener {
    public final ProfileFragment fragment;

    public RegisterWithTicketClickListener(ProfileFragment profileFragment) {
        this.fragment = profileFragment;
    }

    @Override
    public final void onClick(View view) {
        int i = ProfileFragment.initialTagIndex;
        // requireContext throws IllegalStateException if the fragment is no longer attached when
        // the click arrives.
        this.fragment.startActivity(new Intent(this.fragment.requireContext(), RegisterWithTicketActivity.class));
    }
}
