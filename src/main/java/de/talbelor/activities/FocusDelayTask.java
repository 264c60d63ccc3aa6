/*
 * Timer task that hands its activity and input view to a ShowKeyboardRunnable and runs it through
 * runOnUiThread, because a Timer fires on its own background thread.
 */
package de.talbelor.activities;

import android.view.View;

import java.util.TimerTask;

/**
 * Used in PlacesActivity
 */
public final class FocusDelayTask extends TimerTask {

    public final PlacesActivity activity;
    public final View inputView;

    public FocusDelayTask(PlacesActivity dialogActivity, View dialogInput) {
        this.activity = dialogActivity;
        this.inputView = dialogInput;
    }

    public final void run() {
            ShowKeyboardRunnable keyboardTask = new ShowKeyboardRunnable(this);
            activity.runOnUiThread(keyboardTask);
    }
}
