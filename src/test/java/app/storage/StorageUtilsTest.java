package app.storage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.talbelor.VidemicApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {

    @Test
    public void storageIsFullOnlyWhenTheFreeSpaceCannotHoldTheBytes() {
        long free = VidemicApplication.instance.getFilesDir().getUsableSpace();
        assertFalse(StorageUtils.isStorageFull(VidemicApplication.instance, 1));
        assertTrue(StorageUtils.isStorageFull(VidemicApplication.instance, free + (1L << 30)));
    }
}
