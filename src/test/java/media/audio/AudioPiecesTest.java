package media.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.otaliastudios.transcoder.common.TrackStatus;

import java.nio.ShortBuffer;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.audio.AudioStretcher;

@RunWith(RobolectricTestRunner.class)
public class AudioPiecesTest {
    @Test
    public void aacOutputTakesMostChannelsAndLowestRate() {
        AacFormatConfigurator.Settings settings = new AacFormatConfigurator.Settings();
        settings.mimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
        settings.channelCount = -1;
        settings.sampleRate = -1;
        settings.bitrate = Long.MIN_VALUE;
        ArrayList<MediaFormat> inputs = new ArrayList<>();
        inputs.add(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 1));
        inputs.add(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2));
        MediaFormat out = new MediaFormat();

        assertEquals(TrackStatus.COMPRESSING, new AacFormatConfigurator(settings).configure(out, inputs));
        assertEquals(2, out.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        assertEquals(44100, out.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(1058400, out.getInteger(MediaFormat.KEY_BIT_RATE));
    }

    @Test
    public void insertingStretcherKeepsSourceOrderAndPadsWithNoise() {
        ShortBuffer in = ShortBuffer.wrap(new short[]{1000, 2000, 3000, 4000});
        ShortBuffer out = ShortBuffer.allocate(6);
        AudioStretcher.instance.insertSamples(in, out, 1);
        short[] samples = out.array();
        assertEquals(1000, samples[0]);
        assertTrue(samples[1] >= 0 && samples[1] < 300);
        assertEquals(2000, samples[2]);
        assertEquals(3000, samples[3]);
        assertTrue(samples[4] >= 0 && samples[4] < 300);
    }

    @Test
    public void videoOutputTakesTheImportChainSizeInTheInputOrientationAndTheBitrate() {
        resize.ResizerChain chain = new resize.ResizerChain();
        chain.addResizer(new resize.AspectRatio16x9());
        chain.addResizer(new resize.MaxSizeLimiter(1280));
        VideoFormatConfigurator.Settings settings = new VideoFormatConfigurator.Settings();
        settings.resizer = chain;
        settings.frameRate = 30;
        settings.bitRate = 1843200L;
        settings.keyFrameInterval = 3.0F;
        settings.mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
        ArrayList<MediaFormat> inputs = new ArrayList<>();
        inputs.add(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 2160, 3840));
        MediaFormat output = new MediaFormat();

        assertEquals(TrackStatus.COMPRESSING, new VideoFormatConfigurator(settings).configure(output, inputs));
        assertEquals(1280, output.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(2274, output.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(1843200, output.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, output.getString(MediaFormat.KEY_MIME));
    }
}
