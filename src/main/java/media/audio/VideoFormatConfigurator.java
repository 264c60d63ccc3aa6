package media.audio;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.otaliastudios.transcoder.common.TrackStatus;

import java.util.ArrayList;

import resize.Resizer;
import resize.Size;

/**
 * The video counterpart of AacFormatConfigurator: sizes the output with the resizer, keeping the
 * input's orientation, and sets the encoder values from the settings.
 */
public final class VideoFormatConfigurator implements FormatConfigurator {

    public static final class Settings {
        public Resizer resizer;
        public int frameRate;
        public long bitRate;
        public float keyFrameInterval;
        public String mimeType;
    }

    public final Settings settings;

    public VideoFormatConfigurator(Settings settings) {
        this.settings = settings;
    }

    @Override
    public final TrackStatus configure(MediaFormat format, ArrayList inputFormats) {
        // The first input gives the size; a portrait input (taller than wide) stays portrait.
        MediaFormat input = (MediaFormat) inputFormats.get(0);
        int inputWidth = input.getInteger(MediaFormat.KEY_WIDTH);
        int inputHeight = input.getInteger(MediaFormat.KEY_HEIGHT);
        boolean portrait = inputHeight > inputWidth;
        Size size = settings.resizer.resize(new Size(inputWidth, inputHeight));
        int width = portrait ? size.shortSide : size.longSide;
        int height = portrait ? size.longSide : size.shortSide;

        format.setString(MediaFormat.KEY_MIME, settings.mimeType);
        format.setInteger(MediaFormat.KEY_WIDTH, width);
        format.setInteger(MediaFormat.KEY_HEIGHT, height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, settings.frameRate);
        format.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, settings.keyFrameInterval);
        // MediaFormat holds the bitrate as an int, so the long is narrowed here.
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) settings.bitRate);
        // The encoder reads its frames from an input surface.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        return TrackStatus.COMPRESSING;
    }
}
