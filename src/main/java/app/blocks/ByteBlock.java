package app.blocks;

/**
 * One row of a BlockBuffer: a fixed number of bytes, all 0 at first.
 */
public final class ByteBlock {
    public final byte[] bytes;

    public ByteBlock(int width) {
        bytes = new byte[width];
    }
}
