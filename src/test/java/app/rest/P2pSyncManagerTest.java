package app.rest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.norlalor.VidemicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class P2pSyncManagerTest {

    /** The check both ends of a control session poll: the joiner sends WAIT and the host keeps the session while it holds. */
    @Test
    public void sessionCheckHoldsWhileADownloadRunsAndOnceMoreForTheQueue() {
        VidemicService service = Robolectric.buildService(VidemicService.class).create().get();
        P2pSyncManager sync = P2pSyncManager.INSTANCE;
        sync.busy = false;
        sync.connectedPeer = null;
        sync.activeDownloads.incrementAndGet();
        try {
            assertTrue(sync.tryAcquireCheck(service, 30000));
        } finally {
            sync.activeDownloads.decrementAndGet();
        }
        assertTrue(sync.tryAcquireCheck(service, 30000));
        assertFalse(sync.tryAcquireCheck(service, 30000));
    }
}
