/*
 * Saves the profile bio as the user types: after each edit it reads the bio field of the owning
 * ProfileEditFragment again and stores that text under the description key, which the fragment
 * reads back when its view is created.
 */
package app.channels;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import app.helpers.AppPrefs;
import de.talbelor.R;

public final class BioWatcher implements TextWatcher {
    public final ProfileEditFragment fragment;
	
	public BioWatcher(ProfileEditFragment fragment) {
		this.fragment = fragment;
	}
    @Override
    public final void afterTextChanged(final Editable editable) {
        final String string = "videmic_profile_description";
        final AppPrefs instance = AppPrefs.INSTANCE;
        // The whole field text is read, not the editable argument, so the fragment's view must
        // still exist; apply() then writes the value asynchronously.
        final String value = ((EditText)fragment.getOrFindView(R.id.profile_bio)).getText().toString();
        instance.getClass();
        final SharedPreferences.Editor editor = AppPrefs.editPrefs();
        editor.putString(string, value).apply();
    }

    @Override
    public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }
}
