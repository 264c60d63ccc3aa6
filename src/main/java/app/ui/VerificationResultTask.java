package app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import app.tracking.TrackingController;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.google.android.material.snackbar.SnackbarManager;

import de.talbelor.R;
import de.talbelor.activities.RegisterWithTicketActivity;

/**
 * Handles a ticket verification result. Result code 3 stores the email as display name, marks the
 * user verified, syncs and closes the screen. Any other code shows an invalid-email snackbar.
 */
public final class VerificationResultTask implements Runnable {
    public final int resultCode;
    public final String email;
    public final RegisterWithTicketActivity activity;
    public final TrackingController callback;

    public VerificationResultTask(int i2, String str, RegisterWithTicketActivity registerWithTicketActivity, TrackingController trackingController) {
        this.resultCode = i2;
        this.email = str;
        this.activity = registerWithTicketActivity;
        this.callback = trackingController;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i3 = this.resultCode;
        String str = this.email;
        RegisterWithTicketActivity registerWithTicketActivity = this.activity;
        TrackingController trackingController = this.callback;
        // Only 3 counts as success. Every other code, including unknown ones, returns from the
        // error branch without touching preferences.
        if (i3 != 3) {
            View view = registerWithTicketActivity.findViewById(android.R.id.content);
            int[] contentStyleAttrs = Snackbar.SNACKBAR_CONTENT_STYLE_ATTRS;
            CharSequence text = view.getResources().getText(R.string.videmic_invalid_email);
            // walk up to a coordinator layout, or else the content frame, to host the snackbar
            ViewGroup parentGroup = null;
            // A CoordinatorLayout ends the walk at once, and so does the FrameLayout with the
            // content id. Any other FrameLayout is kept as a fallback while the walk continues
            // upward.
            do {
                if (view instanceof CoordinatorLayout) {
                    parentGroup = (ViewGroup) view;
                    break;
                }
                if (view instanceof FrameLayout) {
                    if (view.getId() == android.R.id.content) {
                        parentGroup = (ViewGroup) view;
                        break;
                    }
                    parentGroup = (ViewGroup) view;
                }
                ViewParent parent = view.getParent();
                if (parent instanceof View) {
                    view = (View) parent;
                } else {
                    view = null;
                }
            } while (view != null);
            // Reached only when no CoordinatorLayout or FrameLayout lies on the path to the root.
            if (parentGroup == null) {
                throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
            }
            Context context = parentGroup.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            TypedArray styleAttrs = context.obtainStyledAttributes(Snackbar.SNACKBAR_CONTENT_STYLE_ATTRS);
            // -1 marks an unresolved attribute. The Material layout is chosen only when both
            // styles resolve; otherwise the design layout is used.
            int buttonStyle = styleAttrs.getResourceId(0, -1);
            int textViewStyle = styleAttrs.getResourceId(1, -1);
            styleAttrs.recycle();
            int layoutId = buttonStyle != -1 && textViewStyle != -1
                    ? R.layout.mtrl_layout_snackbar_include
                    : R.layout.design_layout_snackbar_include;
            // attachToRoot is false because the snackbar adds its own view to parentGroup when
            // shown.
            SnackbarContentLayout content = (SnackbarContentLayout) inflater.inflate(layoutId, parentGroup, false);
            Snackbar snackbar = new Snackbar(context, parentGroup, content, content);
            ((SnackbarContentLayout) snackbar.view.getChildAt(0)).getMessageView().setText(text);
            // 0 equals Snackbar.LENGTH_LONG.
            snackbar.duration = 0;
            View snackbarView = snackbar.view;
            ((TextView) snackbarView.findViewById(R.ViewIds.snackbar_text)).setMaxLines(5);
            // show the snackbar, or update it when it is already current or queued
            SnackbarManager manager = SnackbarManager.getInstance();
            int duration = snackbar.getDuration();
            SnackbarManager.Callback managerCallback = snackbar.managerCallback;
            // Every read and write of currentSnackbar and nextSnackbar happens under manager.lock.
            synchronized (manager.lock) {
                // If this snackbar is already showing, only its duration changes. Old timeout
                // messages are removed before rescheduling, so only one timeout stays pending.
                if (manager.isCurrentSnackbarLocked(managerCallback)) {
                    SnackbarManager.SnackbarRecord current = manager.currentSnackbar;
                    current.duration = duration;
                    manager.handler.removeCallbacksAndMessages(current);
                    manager.scheduleTimeoutLocked(manager.currentSnackbar);
                    return;
                }
                SnackbarManager.SnackbarRecord next = manager.nextSnackbar;
                // If this snackbar is already queued, that record is reused. Otherwise any earlier
                // queued record is replaced.
                if (next != null && managerCallback != null && next.callback.get() == managerCallback) {
                    manager.nextSnackbar.duration = duration;
                } else {
                    manager.nextSnackbar = new SnackbarManager.SnackbarRecord(duration, managerCallback);
                }
                SnackbarManager.SnackbarRecord current = manager.currentSnackbar;
                // Code 4 is the consecutive dismiss event. A true result leaves the queued record
                // waiting in nextSnackbar.
                if (current != null && manager.cancelSnackbarLocked(current, 4)) {
                    return;
                }
                manager.currentSnackbar = null;
                SnackbarManager.SnackbarRecord upcoming = manager.nextSnackbar;
                if (upcoming != null) {
                    manager.currentSnackbar = upcoming;
                    manager.nextSnackbar = null;
                    // The record's callback can come back null. In that case the current slot is
                    // cleared instead of holding a record that cannot show.
                    SnackbarManager.Callback nextCallback = upcoming.callback.get();
                    if (nextCallback != null) {
                        nextCallback.show();
                    } else {
                        manager.currentSnackbar = null;
                    }
                }
                return;
            }
        }
        AppPrefs.Companion.getClass();
        AppPrefs.getDisplayName();
        // The verified email becomes the display name.
        AppPrefs.setDisplayName(str);
        AppPrefs.editPrefs().putBoolean("videmic_user_verified", true).apply();
        new VidemicDatabase(registerWithTicketActivity.getApplicationContext());
        trackingController.syncAll(true);
        // The screen closes only after the sync has been started.
        registerWithTicketActivity.finish();
    }
}
