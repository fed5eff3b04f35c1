/*
 * Checks that calls made before init leave no trace: nothing is held for later, init rejects a
 * null configuration, and only records made after a successful start reach the server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import matrix.sdk.count.WeimiCount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new JVM: the SDK has not been started yet. */
@RunWith(RobolectricTestRunner.class)
public class BeforeInitTest {

    @Test
    public void recordsBeforeInitAreDroppedAndInitNeedsAConfiguration() throws Exception {
        WeimiCount sdk = WeimiCount.getInstance();
        sdk.recordLogin("early-user");
        sdk.recordPagepath("early-user", "/A");
        sdk.recordLogout("early-user", false);
        assertThrows(IllegalStateException.class, () -> sdk.init(null));

        SdkRun.start("time=60");
        sdk.recordLogin("early-user");
        Thread.sleep(500);
        // One login row, not two, so the early login was dropped rather than kept until init.
        assertEquals(1, SdkRun.awaitRows("login", "uid", "early-user", 1).size());
        assertEquals(0, SdkRun.rows("logout", "uid", "early-user").size());
    }
}
