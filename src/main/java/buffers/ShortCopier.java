/*
 * Contract for copying a number of shorts between two buffers at given offsets, with shared
 * resampler instances held as interface constants.
 */
package buffers;

import com.otaliastudios.transcoder.resample.DownsampleAudioResampler;
import com.otaliastudios.transcoder.resample.PassThroughAudioResampler;
import com.otaliastudios.transcoder.resample.UpsampleAudioResampler;

import java.nio.ShortBuffer;

public interface ShortCopier {
    public static final DownsampleAudioResampler defaultFilter = new DownsampleAudioResampler();
    public static final UpsampleAudioResampler defaultHelper = new UpsampleAudioResampler();
    /**
     * Set along with the other constants by running initialize, which builds a
     * PassThroughAudioResampler, discards it and returns true.
     */
    public static final boolean initialized = initialize();

    void copy(ShortBuffer src, int srcOffset, ShortBuffer dest, int destOffset, int intLength);

    static boolean initialize() {
        new PassThroughAudioResampler();
        return true;
    }
}
