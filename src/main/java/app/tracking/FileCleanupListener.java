/*
 * Listens to a transcode and, if it is canceled or fails, deletes the given file and sets the
 * shared BooleanRef to false. Completion and progress leave both the file and the flag untouched.
 */
package app.tracking;

import kotlin.jvm.internal.Ref;
import com.otaliastudios.transcoder.TranscoderListener;

import java.io.File;

public final class FileCleanupListener implements TranscoderListener {
    public final File file;
    public final Ref.BooleanRef state;

    public FileCleanupListener(File file, Ref.BooleanRef state) {
        this.file = file;
        this.state = state;
    }

    @Override
    public final void onTranscodeCanceled() {
        // The delete result is not checked, so the flag is cleared even when the file could not be
        // removed.
        file.delete();
        state.element = false;
    }

    @Override
    public final void onTranscodeFailed(Throwable exception) {
        file.delete();
        state.element = false;
    }

    @Override
    public final void onTranscodeCompleted(int i) {
    }

    @Override
    public final void onTranscodeProgress(double d) {
    }
}
