/*
 * Focuses the input view of its FocusDelayTask and asks the InputMethodManager to show the soft
 * keyboard with SHOW_FORCED; it is meant to run on the UI thread.
 */
package de.talbelor.activities;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * Used in PlacesActivity
 */
public final class ShowKeyboardRunnable implements Runnable {

        public final FocusDelayTask task;

        public ShowKeyboardRunnable(FocusDelayTask keyboardTask) {
            this.task = keyboardTask;
        }

        public final void run() {
            task.inputView.requestFocus();
            InputMethodManager imm = (InputMethodManager) task.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(task.inputView, InputMethodManager.SHOW_FORCED);
        }
}
