/*
 * Checks that ClearCacheBroadcastReceiver writes the action's name under log tag "tong" for screen
 * on, screen off, user present and main, in the order sent, and logs nothing for other actions.
 */
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.stream.Collectors;

import matrix.sdk.count.ClearCacheBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

    @Test
    public void screenUserPresentAndMainAreLoggedOtherActionsIgnored() {
        Context context = RuntimeEnvironment.getApplication();
        for (String action : new String[] {Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF,
                Intent.ACTION_USER_PRESENT, Intent.ACTION_MAIN}) {
            context.sendBroadcast(new Intent(action));
        }
        // Broadcasts sent through the application context are delivered on the main looper, so it
        // must run idle before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Called directly, so the battery-low action surely reaches onReceive; it must add no log
        // line.
        new ClearCacheBroadcastReceiver().onReceive(context, new Intent(Intent.ACTION_BATTERY_LOW));

        List<String> logged = ShadowLog.getLogsForTag("tong").stream().map(log -> log.msg)
                .collect(Collectors.toList());
        assertEquals(List.of("ACTION_SCREEN_ON", "ACTION_SCREEN_OFF", "ACTION_USER_PRESENT", "ACTION_MAIN"),
                logged);
    }
}
