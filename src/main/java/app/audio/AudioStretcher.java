package app.audio;

import stretch.PassThroughStretcher;
import velmevio.CutStretcher;

import java.nio.ShortBuffer;

public interface AudioStretcher {

    /**
     * Created once when the interface is initialized and shared by every caller.
     */
    InsertingStretcher instance = createStretcher();

    static InsertingStretcher createStretcher() {
        new PassThroughStretcher();
        new CutStretcher();
        return new InsertingStretcher();
    }

    void insertSamples(ShortBuffer inBuf, ShortBuffer outBuf, int channels);
}
