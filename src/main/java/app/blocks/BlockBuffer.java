package app.blocks;

/**
 * Container for a list of blocks.
 */
public final class BlockBuffer {

    public final ByteBlock[] blocks;

    public final int blockSize;
    public final int blockCount;

    public int currentIndex;

    /**
     * Each block holds (n + 4) * 17 + 1 bytes, but blockSize records only n * 17. For example, n =
     * 2 gives 103-byte blocks and blockSize 34. currentIndex starts at -1, so current() throws
     * until it is set.
     */
    public BlockBuffer(int blockCount, int n) {
        blocks = new ByteBlock[blockCount];
        for (int i = 0; i < blocks.length; i++)
            blocks[i] = new ByteBlock((n + 4) * 17 + 1);
        blockSize = n * 17;
        this.blockCount = blockCount;
        currentIndex = -1;
    }

    /**
     * Returns the blocks as rows in reverse order.
     * Every block fills n rows, and every byte of a block
     * is repeated multiply times within its row.
     */
    public byte[][] expand(int multiply, int n) {
        // Row k is filled from block i / n with k = len - 1 - i, so the last block's rows come
        // first. For example, 3 blocks with n = 2 give 6 rows, and rows 5 and 4 come from block 0.
        int bCount = blockCount;
        byte[][] out = new byte[bCount * n][blockSize * multiply];
        int len = out.length;
        for (int i = 0; i < len; i++) {
            int k = len - i - 1;
            // Each row is replaced by one of length src.length * multiply, so its width follows
            // the block's byte length, not blockSize.
            byte[] src = blocks[i / n].bytes, dest = out[k] = new byte[src.length * multiply];
            int lastDestIdx = dest.length;
            for (int d = 0; d < lastDestIdx; d++)
                dest[d] = src[d / multiply];
        }

        return out;
    }

    public ByteBlock current() {
        return blocks[currentIndex];
    }
}
