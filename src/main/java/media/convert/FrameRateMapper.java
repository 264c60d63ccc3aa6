/*
 * Base type for mapping frames between input and output rates. FrameRateMapping is its one
 * concrete form and stores the seconds per frame of each rate, plus a counter and an accumulator.
 */
package media.convert;

import app.migration.TagLogger;

/**
 * Base for mapping frames between an input and an output frame rate.
 */
public abstract class FrameRateMapper {

	public static final TagLogger LOG = new TagLogger(FrameRateMapper.class.getSimpleName());

	public static final class FrameRateMapping extends FrameRateMapper {

		public final double outFrameRateReciprocal;
		public final double inFrameRateReciprocal;
		public int frameCounter;
		public double accumulator;

		public FrameRateMapping(int inFrameRate, int outFrameRate) {
			// Dividing 1.0 makes this double division: 30 fps gives about 0.0333 s per frame, and
			// a rate of 0 gives Infinity rather than throwing.
			inFrameRateReciprocal = 1.0 / inFrameRate;
			outFrameRateReciprocal = 1.0 / outFrameRate;
			LOG.warning("inFrameRateReciprocal:" + inFrameRateReciprocal + " outFrameRateReciprocal:" + outFrameRateReciprocal);
		}
	}
}
