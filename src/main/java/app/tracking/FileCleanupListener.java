package app.tracking;

import app.collections.BooleanHolder;
import listeners.TaskListener;

import java.io.File;

public final class FileCleanupListener implements TaskListener {
    public final File file;
    public final BooleanHolder state;

    public FileCleanupListener(File file, BooleanHolder state) {
        this.file = file;
        this.state = state;
    }

    @Override
    public final void onComplete() {
        file.delete();
        state.value = false;
    }

    @Override
    public final void onError(Throwable exception) {
        file.delete();
        state.value = false;
    }

    @Override
    public final void onStatus(int i) {
    }

    @Override
    public final void onProgress(double d) {
    }
}
