/*
 * Shows a dialog with one icon per package name that the subclass supplies. Installed, enabled
 * apps get their real icon, and a tap passes the package name to onAppSelected. Apps that are
 * missing or disabled get a bundled icon and an AppNotInstalledListener, but only for three known
 * packages; other such packages are skipped. If no icon was added, a toast is shown and the
 * activity finishes.
 */
package app.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import de.talbelor.R

public abstract class ShareVideoActivity2 : Activity(), View.OnClickListener, DialogInterface.OnCancelListener {
	lateinit var layout: View
	lateinit var grid: LinearLayout
	lateinit var explanation: TextView
	lateinit var dialog: AlertDialog

	/**
	 * Cancelling the dialog also ends the activity, so it does not stay open behind a dismissed
	 * dialog.
	 */
	final override fun onCancel(dialog: DialogInterface) {
		finish()
	}

	abstract fun onAppSelected(packageName: String)
	abstract fun getPackageNames(): List<String>
	abstract fun getTitleResId(): Int

	override fun onClick(view: View) {
		if (view.id == R.id.app_item) {
			// The tag was set to the package name when the icon was added, so the click maps
			// straight back to its app.
			onAppSelected(view.tag.toString())
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val inflater = LayoutInflater.from(this)
		layout = inflater.inflate(R.layout.dialog_share_video, null)
		grid = layout.findViewById<LinearLayout>(R.id.grid)
		explanation = layout.findViewById<TextView>(R.id.explanation)
		val builder = AlertDialog.Builder(this, R.style.DialogTheme)
		builder.setTitle(getTitleResId())
		builder.setView(layout)
		builder.setOnCancelListener(this)
		builder.setCancelable(true)
		dialog = builder.create()
		for (appName in getPackageNames()) {
			val pm = packageManager
			val image = layoutInflater.inflate(R.layout.item_app, null) as ImageView
			var drawable: Drawable? = null
			var ok = false
			try {
				// This default listener is replaced below whenever the app turns out to be
				// unusable.
				image.setOnClickListener(this)
				val appInfo = pm.getApplicationInfo(appName, 0)
				// A disabled app is handled the same way as one that is not installed.
				if (appInfo.enabled) {
					drawable = pm.getApplicationIcon(appInfo)
					ok = true
				}
			} catch (e: PackageManager.NameNotFoundException) {
			}
			if (!ok) {
				image.setOnClickListener(AppNotInstalledListener(this, appName))
				// Only these three packages have a fallback icon. Any other missing package yields
				// null and is left out of the grid.
				drawable = when (appName) {
					"com.whatsapp" -> ContextCompat.getDrawable(this, R.drawable.ic_whatsapp)
					"com.instagram.android" -> ContextCompat.getDrawable(this, R.drawable.ic_instagram)
					"com.twitter.android" -> ContextCompat.getDrawable(this, R.drawable.ic_twitter)
					else -> null
				}
				if (drawable != null) {
					ok = true
				}
			}
			if (ok) {
				image.setImageDrawable(drawable)
				image.tag = appName
				grid.addView(image)
				// The icon gets LinearLayout parameters only after addView, so the cast must come
				// after adding it.
				val lp = image.layoutParams as LinearLayout.LayoutParams
				// Converts dp to pixels for the current density; 5dp at density 2.0 gives 10px,
				// and the 40dp size below gives 80px.
				lp.setMarginStart(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, resources.displayMetrics).toInt())
				lp.setMarginEnd(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, resources.displayMetrics).toInt())
				lp.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, resources.displayMetrics).toInt()
				lp.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, resources.displayMetrics).toInt()
			}
		}
		if (grid.childCount != 0) {
			dialog.show()
		} else {
			Toast.makeText(this, R.string.share_video_no_apps, Toast.LENGTH_SHORT).show()
			finish()
		}
		// This widens the window to the full screen width after show() has already run.
		val params = (dialog.window!!.attributes)
		params.width = WindowManager.LayoutParams.MATCH_PARENT
		dialog.window!!.attributes = params
	}
}
