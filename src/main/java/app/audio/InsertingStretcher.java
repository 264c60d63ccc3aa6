package app.audio;

import java.nio.ShortBuffer;
import java.util.Random;

public final class InsertingStretcher implements AudioStretcher {

    public static final Random random = new Random();

    @Override
    public void insertSamples(ShortBuffer inBuffer, ShortBuffer outBuffer, int channels) {
        // The output must have strictly more room than the input has left, because the difference
        // is filled with noise.
        if (inBuffer.remaining() >= outBuffer.remaining())
            throw new IllegalArgumentException("Illegal use of AudioStretcher.INSERT");

        if (channels != 1 && channels != 2)
            throw new IllegalArgumentException("Illegal use of AudioStretcher.INSERT. Channels:" + channels);

        // i counts source frames and j counts noise frames. Both ratios start at 1.0; a zero
        // count's is NaN, which loses every comparison, so j == 0 is checked on its own.
        int i = inBuffer.remaining() / channels;
        int j = (int) Math.floor((double) (outBuffer.remaining() - inBuffer.remaining()) / channels);
        float k = (float) i, nextSourceSample = k / k;
        float m = (float) j, nextRandomSample = m / m;

        // Interleave source samples with random noise samples by their remaining ratios
        while (i > 0 || j > 0) {
            // Ties go to the source. For example, 4 source and 2 noise frames are written as S, N,
            // S, S, N, S, and the loop runs until both counts reach 0.
            if (j == 0 || nextSourceSample >= nextRandomSample) {
                outBuffer.put(inBuffer.get());
                if (channels == 2)
                    outBuffer.put(inBuffer.get());
                i--;
                nextSourceSample = i / k;
            } else {
                // Noise values lie in 0..299.
                outBuffer.put((short) random.nextInt(300));
                if (channels == 2)
                    outBuffer.put((short) random.nextInt(300));
                j--;
                nextRandomSample = j / m;
            }
        }
    }
}
