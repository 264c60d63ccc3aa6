/*
 * Holds the setup for turning decoded audio into encoder input: both codecs, the sample rates and
 * channel counts read from their output formats, and the channel mode that bridges them. The
 * constructor reads both formats, rejects channel counts other than one or two, then chooses the
 * mode, so any built instance has one of three modes. The queues start empty, the pending buffers
 * null and both last timestamps at Long.MIN_VALUE.
 */
package media.convert;

import android.media.MediaCodec;
import android.media.MediaFormat;

import app.audio.AudioStretcher;
import app.mapping.PositionMapper;
import app.migration.TagLogger;
import buffers.ShortCopier;

import remix.ChannelMode;

import java.nio.ShortBuffer;
import java.util.ArrayDeque;

public final class AudioTranscoder {

	public static final TagLogger LOG = new TagLogger(AudioTranscoder.class.getSimpleName());
	public final ArrayDeque inputQueue = new ArrayDeque();
	public final ArrayDeque outputQueue = new ArrayDeque();

	public final ShortCopier converter;
	public final MediaCodec decoder;
	public final int inSampleRate;
	public final int inChannelCount;
	public final PositionMapper sink;
	public final AudioStretcher listener;
	public final MediaCodec encoder;
	public final int outSampleRate;
	public final ChannelMode channelMode;
	public ShortBuffer pendingInput;
	public ShortBuffer pendingOutput;
	/**
	 * Long.MIN_VALUE sits below any real presentation time.
	 */
	public long lastInputTimeUs = Long.MIN_VALUE;
	public long lastOutputTimeUs = Long.MIN_VALUE;

	public AudioTranscoder(final MediaCodec decoder, final MediaFormat decoderOutputFormat, final MediaCodec encoder, final MediaFormat encoderOutputFormat,
												 final PositionMapper sink, final AudioStretcher listener, final ShortCopier converter) {
		this.decoder = decoder;
		this.encoder = encoder;
		this.sink = sink;

		// getInteger throws if a format lacks the sample rate key, so both formats must carry it.
		this.outSampleRate = encoderOutputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		this.inSampleRate = decoderOutputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);

		final int outChannelCount = encoderOutputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		this.inChannelCount = decoderOutputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

		if(outChannelCount != 1 && outChannelCount != 2) {
			throw new UnsupportedOperationException("Output channel count (" + outChannelCount + ") not supported.");
		}
		if(inChannelCount != 1 && inChannelCount != 2) {
			throw new UnsupportedOperationException("Input channel count (" + inChannelCount + ") not supported.");
		}

		// Two input channels into one output channel gives DOWNMIX, and one into two gives UPMIX.
		// Equal counts give PASSTHROUGH; the checks above limit the choice to these three cases.
		if(inChannelCount > outChannelCount) {
			channelMode = ChannelMode.DOWNMIX;
		} else if(inChannelCount < outChannelCount) {
			channelMode = ChannelMode.UPMIX;
		} else {
			channelMode = ChannelMode.PASSTHROUGH;
		}

		this.listener = listener;
		this.converter = converter;
	}
}
