package de.talbelor;

import static org.junit.Assert.assertNotNull;

import de.talbelor.activities.DemoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsAndLauncherOpens() {
        assertNotNull(VidemicApplication.instance);
        assertNotNull(Robolectric.buildActivity(DemoActivity.class).setup().get());
    }
}
