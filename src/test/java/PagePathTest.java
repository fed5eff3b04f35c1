/*
 * Checks that page rows describe moves from one page to the next and are held until the server's
 * pagepath limit is reached.
 */
import static org.junit.Assert.assertEquals;

import java.util.List;

import matrix.sdk.count.WeimiCount;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagePathTest {

    @Test
    public void eachNewPageGivesOneEventAndTheServersLimitPostsThem() throws Exception {
        SdkRun.start("pagepath=3", "time=60");
        WeimiCount sdk = WeimiCount.getInstance();
        // /A opens a page; the repeated /A and the empty path add nothing; /A/B and /C add the
        // moves /A to /A/B and /A/B to /C, two of the three the limit allows.
        sdk.recordPagepath("page-user", "/A");
        sdk.recordPagepath("page-user", "/A");
        sdk.recordPagepath("page-user", "");
        sdk.recordPagepath("page-user", "/A/B");
        sdk.recordPagepath("page-user", "/C");
        Thread.sleep(1000);
        assertEquals(0, SdkRun.rows("pagepath", "uid", "page-user").size());
        // The third move, /C to /D, reaches pagepath=3 and posts all three rows together.
        sdk.recordPagepath("page-user", "/D");

        List<JSONObject> rows = SdkRun.awaitRows("pagepath", "uid", "page-user", 3);
        assertEquals(3, rows.size());
        String[] pages = {"/A", "/A/B", "/C", "/D"};
        for (int i = 0; i < 3; i++) {
            assertEquals(pages[i], rows.get(i).getString("vcA"));
            assertEquals(pages[i + 1], rows.get(i).getString("vcB"));
        }
        // One moment, the arrival at /A/B, ends the first row and starts the second.
        assertEquals(rows.get(0).getString("timeB"), rows.get(1).getString("timeA"));
    }
}
