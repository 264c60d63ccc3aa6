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
    public void insertingStretcherWritesEveryInputSampleInOrderAndFillsTheRestWithNoise() {
        for (int[] sizes : new int[][]{{10, 13}, {3, 12}}) {
            ShortBuffer in = ShortBuffer.allocate(sizes[0]);
            for (int n = 1; n <= sizes[0]; n++) {
                in.put((short) (1000 * n));
            }
            in.flip();
            ShortBuffer out = ShortBuffer.allocate(sizes[1]);
            AudioStretcher.instance.insertSamples(in, out, 1);
            assertEquals(0, out.remaining());
            int source = 0;
            for (short sample : out.array()) {
                assertTrue(sample < 300 || sample == 1000 * ++source);
            }
            assertEquals(sizes[0], source);
        }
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
