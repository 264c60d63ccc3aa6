package media.audio;

import android.media.MediaFormat;

import com.otaliastudios.transcoder.common.TrackStatus;

import java.util.ArrayList;

/**
 * Configures the output format values for audio.
 */
public interface FormatConfigurator {

    /**
     * Writes output values into format, derived from the MediaFormat entries in inputFormats.
     */
    TrackStatus configure(MediaFormat format, ArrayList inputFormats);

}
