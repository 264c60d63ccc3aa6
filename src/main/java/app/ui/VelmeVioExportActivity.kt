/*
 * Base screen for a multi-choice list whose adapter, button label and action come from a subclass.
 * The button runs performImportExport only when at least one row is checked, and the menu toggles
 * all rows. The checked positions are saved in the state bundle. StoragePermissions checks the
 * read and write storage permissions and requests any that are missing, either directly or behind
 * a consent dialog.
 */
package app.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.db.VidemicDatabase
import de.talbelor.R
import java.util.LinkedList

public abstract class VelmeVioExportActivity : AppCompatActivity(), View.OnClickListener {
	lateinit var list: ListView
	lateinit var repository: VidemicDatabase
	abstract fun createAdapter(): BaseAdapter
	abstract fun getButtonTextResId(): Int
	abstract fun performImportExport()

	val listView: ListView
		get() = list

	/**
	 * The count comes from a newly created adapter, not from the one set on the list, so only
	 * positions below that count are examined.
	 */
	val checkedItems: ArrayList<Int>
		get() {
			val checked = ArrayList<Int>()
			for (i in 0 until createAdapter().count) {
				if (listView.isItemChecked(i)) {
					checked.add(i)
				}
			}
			return checked
		}

	override fun onClick(view: View) {
		if (checkedItems.isEmpty()) {
			Toast.makeText(this, R.string.no_videos_selected, Toast.LENGTH_SHORT).show()
		} else {
			performImportExport()
		}
	}

	/**
	 * Final, so subclasses customise this screen only through the three abstract members.
	 * setContentView must run before the findViewById calls below.
	 */
	final override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		repository = VidemicDatabase(this)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		setContentView(R.layout.activity_video_import_export)
		list = findViewById<ListView>(android.R.id.list)
		val btnImportExport = findViewById<Button>(R.id.import_export)
		btnImportExport.setText(getButtonTextResId())
		btnImportExport.setOnClickListener(this)
		listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
		listView.setAdapter(createAdapter())
	}

	final override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.video_import, menu)
		return true
	}

	final override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == R.id.select_all) {
			// If any row is unchecked, every row gets checked; if all are checked, every row gets
			// unchecked. For example, 3 of 5 checked gives 5 checked, and 5 of 5 gives none. With
			// an empty list nothing changes.
			val selectThem = listView.checkedItemCount < listView.count
			for (i in 0 until listView.count) {
				listView.setItemChecked(i, selectThem)
			}
			return true
		}
		return super.onOptionsItemSelected(item)
	}

	final override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		// Stored as an IntArray of positions under the key "checked".
		outState.putIntArray("checked", checkedItems.toIntArray())
	}

	object StoragePermissions {
		/**
		 * Returns true when at least one of the two permissions is missing and a request was
		 * started, and false when both are already granted. With withUi the request waits for the
		 * consent dialog, whose positive button receives the missing permissions and requestCode.
		 * Without it the system request goes out at once, and its result comes back to the
		 * activity's permission callback with requestCode.
		 */
		fun requestStoragePermissions(requestCode: Int, activity: Activity, withUi: Boolean): Boolean {
			val permissions = LinkedList<String>()
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
			}
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
			}
			if (permissions.size > 0) {
				if (withUi) {
					val pb = AlertDialog.Builder(activity)
					val lif = LayoutInflater.from(activity)
					val v = lif.inflate(R.layout.dialog_permission_title, null)
					val tvTitle = v.findViewById<TextView>(R.id.tvTitle)
					tvTitle.setText(R.string.videmic_start_permissions_title_storage)
					pb.setCustomTitle(v)
					pb.setMessage(R.string.permissions_media_text)
					pb.setPositiveButton(R.string.videmic_consent, PermissionRequestListener(permissions, activity, requestCode))
					pb.setNegativeButton(R.string.videmic_cancel, DismissDialogListener())
					val dialog = pb.create()
					dialog.show()
					// getButton returns the button only once the dialog has been created and
					// shown, so the gray color is applied after show().
					dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY)
				} else {
					ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), requestCode)
				}
				return true
			}
			return false
		}
	}
}
