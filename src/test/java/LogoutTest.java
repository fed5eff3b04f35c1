/*
 * Drives a user through login, a page, a custom event and logout, and checks the logout row's
 * session seconds and per-type counts, which restart after each logout; a second case covers the
 * 30 s wait of a delayed logout and its cancelling by a login made meanwhile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import matrix.sdk.count.WeimiCount;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test leaves no page open, counters at 0 and its last logout over 30 s old. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    private final WeimiCount sdk = WeimiCount.getInstance();

    @Test
    public void logoutClosesThePageReportsTheSessionAndStartsTheCountsAgain() throws Exception {
        // pagepath=1 posts each page row at once; time=1 runs the upload timer every second.
        SdkRun.start("pagepath=1", "time=1");
        sdk.recordLogin("out-user");
        sdk.recordPagepath("out-user", "/home");
        sdk.recordClientEvent("out-user", "tap", "");
        // The session thus lasts at least 1.1 s, which the lower bound below relies on.
        Thread.sleep(1100);
        sdk.recordLogout("out-user", false);

        JSONObject page = SdkRun.awaitRows("pagepath", "uid", "out-user", 1).get(0);
        assertEquals("/home", page.getString("vcA"));
        // Logout closes the open page: its row pairs "/home" with "END" as the next page.
        assertEquals("END", page.getString("vcB"));
        JSONObject logout = SdkRun.awaitRows("logout", "uid", "out-user", 1).get(0);
        double session = Double.parseDouble(logout.getString("session"));
        assertTrue("session " + session, session >= 1.1 && session < 5);
        JSONObject counts = new JSONObject(logout.getString("event_count"));
        assertEquals(4, counts.length());
        for (String type : new String[] {"login", "pagepath", "client_event", "logout"}) {
            assertEquals(type, "1", counts.getString(type));
        }

        // Only this call has happened since the first logout: the counts hold logout alone, and
        // session is 0.0 with no login since to measure from.
        sdk.recordLogout("out-user", false);
        JSONObject second = SdkRun.awaitRows("logout", "uid", "out-user", 2).get(1);
        assertEquals("{\"logout\":\"1\"}", second.getString("event_count"));
        assertEquals("0.0", second.getString("session"));
    }

    @Test
    public void aLoginSoonAfterADelayedLogoutCancelsItAndADelayedLogoutFiresAfter30s() throws Exception {
        SdkRun.start("time=60");
        sdk.recordLogin("back-user");
        sdk.recordLogout("back-user", true);
        Thread.sleep(300);
        sdk.recordLogin("back-user");
        sdk.recordLogout("back-user", true);
        Thread.sleep(1000);
        assertEquals(0, SdkRun.rows("logout", "uid", "back-user").size());

        Thread.sleep(30_000);
        assertEquals(1, SdkRun.awaitRows("logout", "uid", "back-user", 1).size());
        // Still one login row: the login that cancelled the pending logout was not reported as a
        // new one.
        assertEquals(1, SdkRun.rows("login", "uid", "back-user").size());
    }
}
