/*
 * Mutable record of one sample's buffer index, timestamp, data and end-of-stream flag; it starts
 * at index -1 with no buffer.
 */
package media.convert;

import java.nio.ShortBuffer;

public final class SampleState {
	public int bufferIndex = -1;
	public long presentationTimeUs = 0;
	public ShortBuffer buffer = null;
	public boolean endOfStream = false;
}
