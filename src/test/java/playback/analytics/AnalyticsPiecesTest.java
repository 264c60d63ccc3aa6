package playback.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ts.AdtsExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsPiecesTest {
    @Test
    public void factoriesMakeOneFreshExtractorPerCall() {
        TrackEventInvoker factory = new TrackEventInvoker(null, null, null);
        Extractor[] first = factory.createExtractors();
        assertEquals(1, first.length);
        assertTrue(first[0] instanceof AdtsExtractor);
        assertNotSame(first[0], factory.createExtractors()[0]);
    }

    @Test
    public void namesAndBuilder() {
        assertEquals("ARG_DOUBLE", PatternPartNames.nameOf(14));
        assertEquals("Captcha", VkServiceActivityType.nameOf(VkServiceActivityType.fromName("Captcha")));
        assertEquals("part1", PatternPartNames.newBuilder("part").append(1).toString());
    }
}
