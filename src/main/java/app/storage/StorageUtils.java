package app.storage;

import android.content.Context;
import android.os.StatFs;

/**
 * Free-space checks for the app's video storage (the files directory, where videos are kept).
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * True when the free space cannot hold the given number of bytes.
     */
    public static boolean isStorageFull(Context context, long bytes) {
        return new StatFs(context.getFilesDir().getPath()).getAvailableBytes() < bytes;
    }
}
