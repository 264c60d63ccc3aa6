package e;

import static org.junit.Assert.assertEquals;

import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionBarLayoutParamsTest {
    @Test
    public void gravityIsReadFromLayoutAttributesAndDefaultsToStartCenter() {
        a_2.a_3 params = new a_2.a_3(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "wrap_content")
                .addAttribute(android.R.attr.layout_height, "wrap_content")
                .addAttribute(android.R.attr.layout_gravity, "center").build());
        assertEquals(Gravity.CENTER, params.a);
        assertEquals(Gravity.START | Gravity.CENTER_VERTICAL, new a_2.a_3().a);
    }
}
