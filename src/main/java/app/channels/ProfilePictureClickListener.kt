/*
 * Handles taps on the profile picture of a ProfileEditFragment. With storage read permission
 * already granted it opens a system chooser for any image. Otherwise it first shows a permission
 * dialog whose Allow button goes to StoragePermissionListener and whose Deny button goes to
 * DismissListener.
 */
package app.channels

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import de.talbelor.R

class ProfilePictureClickListener(val owner: ProfileEditFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        // This throws if activity is null.
        owner.activity!!.apply {
            // Without read permission, a dialog asks first and Allow goes to
            // StoragePermissionListener. The picker opens directly only when permission is already
            // granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The dialog title is an inflated custom view whose text is set from resources and
                // passed to setCustomTitle.
                val dialogBuilder = AlertDialog.Builder(this)
                val view = LayoutInflater.from(this).inflate(R.layout.dialog_permission_title, null)
                val title = view.findViewById<TextView>(R.id.tvTitle)
                title.setText(R.string.permissions_media_title)
                dialogBuilder.setCustomTitle(view)
                dialogBuilder.setMessage(R.string.permissions_profile_picture_text)
                dialogBuilder.setPositiveButton(R.string.allow, StoragePermissionListener(owner))
                dialogBuilder
                        .setNegativeButton(R.string.deny, DismissListener())
                // getButton only returns the button after show(), so the grey Deny text colour has
                // to be set after showing.
                dialogBuilder.create().apply {
                    show()
                    getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY)
                }
            } else {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "image/*"
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                // Started from the fragment rather than the activity, so the result for request
                // code 424 reaches the owner fragment's onActivityResult.
                owner.startActivityForResult(Intent.createChooser(intent, null), 424)
            }
        }
    }
}
