/*
 * Declares the sample-inserting stretch contract and keeps one shared InsertingStretcher, built
 * when the interface initializes; insertSamples fills outBuf from inBuf per channel count.
 */
package app.audio;

import com.otaliastudios.transcoder.stretch.CutAudioStretcher;
import com.otaliastudios.transcoder.stretch.PassThroughAudioStretcher;

import java.nio.ShortBuffer;

public interface AudioStretcher {

    InsertingStretcher instance = createStretcher();

    static InsertingStretcher createStretcher() {
        new PassThroughAudioStretcher();
        new CutAudioStretcher();
        return new InsertingStretcher();
    }

    void insertSamples(ShortBuffer inBuf, ShortBuffer outBuf, int channels);
}
