package resize;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResizerChainTest {

    /** The chain VelmeVioWorker builds for an import in "hd" quality. */
    private static Size importSize(int width, int height) {
        ResizerChain chain = new ResizerChain();
        chain.addResizer(new AspectRatio16x9());
        chain.addResizer(new MaxSizeLimiter(1280));
        return chain.resize(new Size(width, height));
    }

    @Test
    public void importChainCropsTo16By9ThenCapsTheShortSideToEvenSizes() {
        Size fullHd = importSize(1920, 1080);
        assertEquals(1920, fullHd.longSide);
        assertEquals(1080, fullHd.shortSide);

        Size fourByThree = importSize(1080, 1440);
        assertEquals(1440, fourByThree.longSide);
        assertEquals(810, fourByThree.shortSide);

        Size uhd = importSize(3840, 2160);
        assertEquals(2274, uhd.longSide);
        assertEquals(1280, uhd.shortSide);
    }
}
