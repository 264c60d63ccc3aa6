package media.audio;

import android.media.MediaFormat;

import bb.d_2;

import java.util.ArrayList;

/**
 * Configures the output format values for audio.
 */
public interface FormatConfigurator {

    /**
     * Writes output values into format, derived from the MediaFormat entries in inputFormats.
     */
    d_2 configure(MediaFormat format, ArrayList inputFormats);

}
