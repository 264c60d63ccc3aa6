package app.storage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.talbelor.VidemicApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {

    @Test
    public void storageIsFullOnlyWhenTheFreeSpaceCannotHoldTheBytes() {
        VidemicApplication app = VidemicApplication.instance;
        ShadowStatFs.registerStats(app.getFilesDir(), 200, 100, 100);
        long free = 100L * ShadowStatFs.BLOCK_SIZE;
        assertFalse(StorageUtils.isStorageFull(app, free));
        assertTrue(StorageUtils.isStorageFull(app, free + 1));
    }
}
