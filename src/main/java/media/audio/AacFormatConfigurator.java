/*
 * Fills an output audio MediaFormat from the Settings, and derives any value left at its sentinel
 * from the input tracks. The sentinel is -1 for channel count and sample rate, and Long.MIN_VALUE
 * for bitrate. Channel count becomes the largest input value and sample rate the smallest. A lone
 * input's bitrate is copied only when no setting was given at all; otherwise the bitrate is
 * estimated. The track is always reported as compressing.
 */
package media.audio;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.otaliastudios.transcoder.common.TrackStatus;

import java.util.ArrayList;

public final class AacFormatConfigurator implements FormatConfigurator {

    public static final class Settings {
        public String mimeType;
        public int channelCount;
        public int sampleRate;
        public long bitrate;
    }

    public final Settings settings;

    public AacFormatConfigurator(Settings settings) {
        this.settings = settings;
    }

    @Override
    public final TrackStatus configure(MediaFormat format, ArrayList inputFormats) {
        int channelCount = settings.channelCount;
        // With an empty input list the loop never runs, so channelCount stays 0.
        if (channelCount == -1) {
            channelCount = 0;
            for (MediaFormat inputFormat : (ArrayList<MediaFormat>) inputFormats) {
                channelCount = Math.max(channelCount, inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
            }
        }
        int sampleRate = settings.sampleRate;
        // Starting at Integer.MAX_VALUE makes the first input win. An empty list leaves MAX_VALUE
        // in place.
        if (sampleRate == -1) {
            sampleRate = Integer.MAX_VALUE;
            for (MediaFormat inputFormat : (ArrayList<MediaFormat>) inputFormats) {
                sampleRate = Math.min(sampleRate, inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
            }
        }

        long bitrate;
        // Copying the input bitrate is allowed only when all three settings are unset and there is
        // exactly one input. Estimate example: 44100 Hz stereo gives 16 * 44100 * 2 * 0.75 =
        // 1,058,400.
        if (inputFormats.size() == 1
                && settings.channelCount == -1
                && settings.sampleRate == -1
                && settings.bitrate == Long.MIN_VALUE
                && ((MediaFormat) inputFormats.get(0)).containsKey(MediaFormat.KEY_BIT_RATE)) {
            bitrate = ((Number) ((MediaFormat) inputFormats.get(0)).getInteger(MediaFormat.KEY_BIT_RATE)).longValue();
        } else if (settings.bitrate == Long.MIN_VALUE) {
            // 75% of 16 * sample rate * channel count.
            bitrate = (long) (16 * (long) sampleRate * channelCount * 0.75);
        } else {
            bitrate = settings.bitrate;
        }

        format.setString(MediaFormat.KEY_MIME, settings.mimeType);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
        // The long result is narrowed to int for the format key.
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) bitrate);

        // The AAC profile is set only for an AAC mime type, compared ignoring case.
        if (MediaFormat.MIMETYPE_AUDIO_AAC.equalsIgnoreCase(settings.mimeType)) {
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        }

        return TrackStatus.COMPRESSING;
    }
}
