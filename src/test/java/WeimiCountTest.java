/*
 * Runs the SDK end to end against StatsServer: the fields of a client_start row, the server's
 * per-type limits, immediate posting of register and login, the upload timer, rows recorded while
 * an upload is pending or after one fails, and the print-log path to Agent's observers. Observers
 * and print log are global to the JVM, so each test that sets them undoes both in finally.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import matrix.sdk.count.Agent;
import matrix.sdk.count.MyObserver;
import matrix.sdk.count.UniqueID;
import matrix.sdk.count.WeimiCount;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeimiCountTest {
    private final WeimiCount sdk = WeimiCount.getInstance();

    @Test
    public void configurationFieldsReachTheClientStartRow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SdkRun.start("time=60");
        // Longitude and latitude arrive as strings: 116.25 becomes "116.25", which the lookup
        // below matches.
        sdk.recordClientStart(116.25, 39.5);

        JSONObject row = SdkRun.awaitRows("client_start", "lon", "116.25", 1).get(0);
        assertEquals(UniqueID.getNDeviceID(context), row.getString("deviceid"));
        assertEquals("app-1", row.getString("appid"));
        assertEquals("channel-1", row.getString("channelid"));
        // The "2.1" that SdkRun.start sets as versionName.
        assertEquals("2.1", row.getString("appversion"));
        assertEquals("Android", row.getString("os"));
        assertEquals(Build.VERSION.RELEASE, row.getString("os_version"));
        assertEquals(Build.MODEL, row.getString("device"));
        // Lower case, although SdkRun sets the type name "WIFI".
        assertEquals("wifi", row.getString("network"));
        assertTrue(row.getString("resolution").matches("\\d+x\\d+"));
        assertEquals("39.5", row.getString("lat"));
    }

    @Test
    public void startAppliesTheServersReportLimits() throws Exception {
        SdkRun.start("login=2", "time=60");
        // Requests pile up over the JVM's tests, so the last one is the one this start made.
        List<String> requests = SdkRun.server.reportFreqRequests;
        JSONObject request = new JSONObject(requests.get(requests.size() - 1));
        assertEquals("getReportFreq", request.getString("api"));
        assertEquals("app-1", request.getString("appid"));

        sdk.recordLogin("freq-user");
        // With login=2 the first login waits, and with time=60 the timer does not post it within
        // this second.
        Thread.sleep(1000);
        assertEquals(0, SdkRun.rows("login", "uid", "freq-user").size());
        sdk.recordLogin("freq-user");
        // The second login reaches the limit and posts both rows together.
        assertEquals(2, SdkRun.awaitRows("login", "uid", "freq-user", 2).size());
    }

    @Test
    public void registerAndLoginArePostedAtOnce() throws Exception {
        SdkRun.start("time=60");
        // Posted without any limit setting and long before the 60 s timer.
        sdk.recordRegister("reg-user", "phone", 1.5, 2.5);

        JSONObject register = SdkRun.awaitRows("register", "uid", "reg-user", 1).get(0);
        assertEquals("phone", register.getString("type"));
        assertEquals("1.5", register.getString("lon"));
        Thread.sleep(500);
        sdk.recordLogin("reg-user");
        assertEquals(1, SdkRun.awaitRows("login", "uid", "reg-user", 1).size());
    }

    @Test
    public void theTimerUploadsQueuedEventsOnce() throws Exception {
        SdkRun.start("time=1");
        // Queued until the timer fires about one second later.
        sdk.recordClientEvent("timer-user", "share", "item-7");

        JSONObject event = SdkRun.awaitRows("client_event", "uid", "timer-user", 1).get(0);
        assertEquals("share", event.getString("eventid"));
        assertEquals("item-7", event.getString("expand"));
        Thread.sleep(2500);
        // Still one row after two more timer runs: rows already sent are not sent again.
        assertEquals(1, SdkRun.rows("client_event", "uid", "timer-user").size());
    }

    @Test
    public void eventsRecordedWhileAnUploadIsPendingAreSentOnceLater() throws Exception {
        SdkRun.start("time=60");
        sdk.recordRegister("pending-user", "first", 0, 0);
        // Recorded while the first register's upload may still be pending.
        sdk.recordRegister("pending-user", "second", 0, 0);
        // Only the first is awaited; the second must arrive later, after the restart with time=1
        // below.
        SdkRun.awaitRows("register", "uid", "pending-user", 1);

        // The timer's batch is read before its text reaches the observer; an event recorded there
        // comes after it.
        AtomicBoolean late = new AtomicBoolean();
        MyObserver.MessegeObserver observer = msg -> {
            // compareAndSet lets only the first matching upload text record the late event, so
            // exactly one late row is expected.
            if (msg.startsWith("{") && msg.contains("snap-user") && late.compareAndSet(false, true)) {
                sdk.recordClientEvent("snap-user", "late", "");
            }
        };
        Agent.getAgent().addMessageObserver(observer);
        sdk.setPrintLog(true);
        try {
            SdkRun.start("time=1");
            sdk.recordClientEvent("snap-user", "early", "");
            SdkRun.awaitRows("client_event", "uid", "snap-user", 2);
            SdkRun.awaitRows("register", "uid", "pending-user", 2);
            // Two more timer runs, so a row sent twice would show up in the counts below.
            Thread.sleep(2500);
        } finally {
            sdk.setPrintLog(false);
            Agent.getAgent().removeMessageObserver(observer);
        }
        List<JSONObject> events = SdkRun.rows("client_event", "uid", "snap-user");
        assertEquals(2, events.size());
        assertEquals("early", events.get(0).getString("eventid"));
        assertEquals("late", events.get(1).getString("eventid"));
        List<JSONObject> registers = SdkRun.rows("register", "uid", "pending-user");
        assertEquals(2, registers.size());
        assertEquals("first", registers.get(0).getString("type"));
        assertEquals("second", registers.get(1).getString("type"));
    }

    @Test
    public void aFailedUploadKeepsTheRowsForTheNextOne() throws Exception {
        SdkRun.start("time=60");
        // Stopped, the server refuses connections, so the next upload fails.
        SdkRun.server.stop();
        sdk.recordRegister("retry-user", "mail", 0, 0);
        Thread.sleep(1000);
        // A new server on the same port, as a stopped HttpServer cannot be started again; its
        // batch list starts empty, so both registers must arrive in uploads made after this line.
        SdkRun.server = new StatsServer();
        sdk.recordRegister("retry-user", "phone", 0, 0);

        assertEquals(2, SdkRun.awaitRows("register", "uid", "retry-user", 2).size());
    }

    @Test
    public void printLogHandsEventsAndUploadsToObservers() throws Exception {
        List<String> messages = new CopyOnWriteArrayList<>();
        MyObserver.MessegeObserver observer = messages::add;
        Agent.getAgent().addMessageObserver(observer);
        sdk.setPrintLog(true);
        try {
            SdkRun.start("time=1");
            sdk.recordClientEvent("demo-user", "open", "");
            // Checked without waiting: the record's "client_event: " message reaches the observer
            // during the call.
            assertTrue(messages.stream().anyMatch(m -> m.startsWith("client_event: ") && m.contains("demo-user")));
            // The upload text, starting with "{", comes later from the timer.
            SdkRun.await(() -> messages.stream().anyMatch(m -> m.startsWith("{") && m.contains("demo-user")));
        } finally {
            sdk.setPrintLog(false);
            Agent.getAgent().removeMessageObserver(observer);
        }
    }

    @Test
    public void observersGetNothingWithPrintLogOffOrOnceRemoved() throws Exception {
        List<String> kept = new CopyOnWriteArrayList<>();
        List<String> removed = new CopyOnWriteArrayList<>();
        MyObserver.MessegeObserver keptObserver = kept::add;
        MyObserver.MessegeObserver removedObserver = removed::add;
        Agent.getAgent().addMessageObserver(keptObserver);
        Agent.getAgent().addMessageObserver(removedObserver);
        Agent.getAgent().removeMessageObserver(removedObserver);
        try {
            SdkRun.start("time=60");
            sdk.recordClientEvent("quiet-user", "open", "");
            // Print log is still off, so even an added observer hears nothing.
            assertTrue(kept.isEmpty());
            sdk.setPrintLog(true);
            sdk.recordClientEvent("quiet-user", "open", "");
            // One record gives exactly one message; with time=60 no upload text comes in between.
            assertEquals(1, kept.size());
            assertTrue(removed.isEmpty());
        } finally {
            sdk.setPrintLog(false);
            Agent.getAgent().removeMessageObserver(keptObserver);
        }
    }
}
