package velmevio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class AvatarFilesTest {
    private static final long GIB = 1024L * 1024L * 1024L;

    private static Context withFreeBytes(long bytes) {
        Context context = RuntimeEnvironment.getApplication();
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(context.getFilesDir(), blocks * 2, blocks, blocks);
        return context;
    }

    @Test
    public void storageThresholdsFollowTheFreeSpace() {
        Context context = withFreeBytes(2 * GIB);
        // The advertiser warns below 3 GiB; a live clip needs 1 GiB plus the reserve.
        assertTrue(AvatarFiles.isStorageLow(context, 3221225472L));
        assertFalse(AvatarFiles.isDue(context, 0L));
        assertTrue(AvatarFiles.isDue(context, GIB + 1));
        // A download fits exactly into the free space, one byte more does not.
        assertFalse(AvatarFiles.isStorageFull(context, 2 * GIB));
        assertTrue(AvatarFiles.isStorageFull(context, 2 * GIB + 1));

        assertTrue(AvatarFiles.isDue(withFreeBytes(GIB / 2), 0L));
    }
}
