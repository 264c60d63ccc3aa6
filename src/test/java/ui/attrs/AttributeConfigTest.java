package ui.attrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apmem.tools.layouts.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttributeConfigTest {
    @Test
    public void readsFlowLayoutAttributes() {
        AttributeConfig config = new AttributeConfig(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.orientation, "vertical")
                .addAttribute(R.attr.debugDraw, "true")
                .addAttribute(R.attr.weightDefault, "-2.5")
                .addAttribute(android.R.attr.gravity, "center")
                .build());
        assertEquals(1, config.mode);
        assertTrue(config.enabled);
        assertEquals(0.0f, config.scale, 0.0f);
        assertEquals(17, config.alpha);
    }
}
