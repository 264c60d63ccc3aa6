/*
 * Keeps the stored display name in step with the nickname field: after every edit it reads the
 * field's full text from the owning ProfileEditFragment and saves it through
 * AppPrefs.setDisplayName, which the fragment reads back through getDisplayName.
 */
package app.channels;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import app.helpers.AppPrefs;
import de.talbelor.R;

public final class NicknameWatcher implements TextWatcher {
    public final ProfileEditFragment fragment;
	public NicknameWatcher(ProfileEditFragment fragment) {
		this.fragment = fragment;
	}
	
    @Override
    public final void afterTextChanged(final Editable editable) {
        final AppPrefs instance = AppPrefs.INSTANCE;
        // It reads the view, not the editable, so it depends on the fragment's view still being
        // present.
        final String value = ((EditText)fragment.getOrFindView(R.id.profile_nickname)).getText().toString();
        instance.getClass();
        AppPrefs.setDisplayName(value);
    }

    @Override
    public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }
}
