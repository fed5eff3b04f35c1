/*
 * Runs the SDK as an app would, against a StatsServer started beforehand: it fakes Wi-Fi, inits
 * with print log on and an observer that echoes every message, records one user's session, then
 * waits for the first upload text before printing the device id.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import matrix.sdk.count.Agent;
import matrix.sdk.count.UniqueID;
import matrix.sdk.count.WeimiCount;
import matrix.sdk.count.WeimiCountConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * An app using the SDK, under Robolectric; not a test. Start the stand-in first
 * (java stubs/StatsServer.java time=5), then: mvn -q test -Dtest=UsageExample
 */
@RunWith(RobolectricTestRunner.class)
public class UsageExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The host's part: the device is on Wi-Fi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(wifi);

        WeimiCountConfiguration configuration = new WeimiCountConfiguration.Builder(context)
                .setAppId("demo-app").setChannelId("demo-channel").build();
        WeimiCount sdk = WeimiCount.getInstance();
        // Turned on before init, so messages from init on reach the observer.
        sdk.setPrintLog(true);
        // StringBuffer, not StringBuilder, since the observer may be called from the upload thread
        // while run reads the length.
        StringBuffer uploads = new StringBuffer();
        Agent.getAgent().addMessageObserver(msg -> {
            System.out.println("observer: " + msg);
            if (msg.startsWith("{")) uploads.append(msg);
        });
        sdk.init(configuration);
        // A fixed pause instead of SdkRun's log wait, giving init time to fetch the report
        // settings.
        Thread.sleep(1000);

        sdk.recordClientStart(116.40, 39.90);
        sdk.recordRegister("user-1", "phone", 116.40, 39.90);
        sdk.recordLogin("user-1");
        sdk.recordPagepath("user-1", "/home");
        sdk.recordPagepath("user-1", "/home/list");
        sdk.recordPagepath("user-1", "/home/list/item");
        sdk.recordClientEvent("user-1", "share", "item-7");
        // Immediate logout: it closes the open page /home/list/item.
        sdk.recordLogout("user-1", false);

        // The timer's upload (every "time" seconds) carries the queued page and custom events.
        for (int i = 0; i < 300 && uploads.length() == 0; i++) Thread.sleep(100);
        // The loop above stops at the first upload text or after 300 × 100 ms = 30 s; this second
        // leaves time for the rest to print.
        Thread.sleep(1000);
        System.out.println("device id: " + UniqueID.getNDeviceID(context));
    }
}
