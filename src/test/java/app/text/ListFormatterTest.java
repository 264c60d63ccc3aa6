package app.text;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListFormatterTest {

    @Test
    public void nearbyNamesReadAsOneList() {
        assertEquals("Ann", ListFormatter.format(Collections.singletonList("Ann")));
        assertEquals("Ann and Ben", ListFormatter.format(Arrays.asList("Ann", "Ben")));
        assertEquals("Ann, Ben, and Cy", ListFormatter.format(Arrays.asList("Ann", "Ben", "Cy")));
    }
}
