/*
 * Handles a pick in a camera settings dialog. It maps the clicked position back to a preference
 * value and saves that value under the key held in a Ref. It then closes the dialog and restarts
 * the owning CameraFragment's camera at the texture view's current size.
 */
package app.channels;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import app.collections.Intrinsics;
import camera.CameraFragment;
import kotlin.jvm.internal.Ref;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import kotlin.collections.MapsKt;
import kotlin.Pair;

public final class PreferenceChoiceListener implements DialogInterface.OnClickListener {
    /**
     * Keys are the strings to store. Values must be Integers equal to dialog positions, or a click
     * finds no match.
     */
    public final Map choices;
    public final SharedPreferences prefs;
    public final Ref.ObjectRef prefKey;
    public final CameraFragment owner;

    public PreferenceChoiceListener(Map preferenceValues, SharedPreferences prefs,
                                    Ref.ObjectRef preferenceName, CameraFragment cameraFragment) {
        this.choices = preferenceValues;
        this.prefs = prefs;
        this.prefKey = preferenceName;
        this.owner = cameraFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int position) {
        int i = CameraFragment.DEFAULT_VALUE;
        Ref.ObjectRef preferenceName = this.prefKey;
        Intrinsics.checkNotNullParameter("$pref", preferenceName);
        CameraFragment cameraFragment = this.owner;
        Intrinsics.checkNotNullParameter("this$0", cameraFragment);
        // invert the choices so the clicked entry can be looked up by its value
        ArrayList pairs = new ArrayList(this.choices.size());
        for (Map.Entry entry : (Set<Map.Entry>) this.choices.entrySet()) {
            pairs.add(new Pair(entry.getValue(), entry.getKey()));
        }
        // If two entries share a position, the later pair wins. With choices a to 0 and b to 1, a
        // click at position 1 stores b.
        Map map = MapsKt.toMap(pairs);
        SharedPreferences.Editor edit = this.prefs.edit();
        // A position with no match yields null, which SharedPreferences treats as removing the
        // key.
        edit.putString((String) preferenceName.element, (String) map.get(Integer.valueOf(position))).apply();
        dialogInterface.dismiss();
        // The camera is closed before it is reopened; a null texture view throws before openCamera
        // is reached.
        cameraFragment.closeCamera();
        View textureView = cameraFragment.textureView;
        if (textureView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTextureView");
            throw null;
        }
        int width = textureView.getWidth();
        View textureView2 = cameraFragment.textureView;
        if (textureView2 != null) {
            cameraFragment.openCamera(width, textureView2.getHeight());
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mTextureView");
            throw null;
        }
    }
}
