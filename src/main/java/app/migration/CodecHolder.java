/*
 * Wraps a single MediaCodec reference in a final field.
 */
package app.migration;

import android.media.MediaCodec;

public final class CodecHolder {
    public final MediaCodec codec;

    public CodecHolder(final MediaCodec codec) {
        this.codec = codec;
    }
}
