package n8;

import android.content.Context;
import android.widget.Toast;

import de.talbelor.services.VelmeVioWorker;

/**
 * Posted on the main thread when an import has failed: tells the user, naming the video by its
 * title, how many imports failed.
 */
public final class ImportFailedRunnable implements Runnable {
    public final int count;
    public final VelmeVioWorker worker;

    public ImportFailedRunnable(int count, VelmeVioWorker worker) {
        this.count = count;
        this.worker = worker;
    }

    @Override
    public final void run() {
        Context context = worker.getApplicationContext();
        String title = worker.getInputData().getString("title");
        String message = context.getResources().getQuantityString(de.talbelor.R.plurals.videmic_import_failed, count,
                count, title);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
