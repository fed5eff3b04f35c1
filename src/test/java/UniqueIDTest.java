/*
 * Checks the device id cache: built from the telephony device id and two more parts joined by "|",
 * kept in memory, in default preferences and in the file "collocation" on external storage, and
 * read back from either after a restart. A missing device id gives a "null" part first and a
 * repaired id in the next process.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;

import matrix.sdk.count.UniqueID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UniqueIDTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** What a new process has: no id read yet. */
    private static void restart() {
        // Clearing both statics makes the next call read storage again instead of the cached id.
        ReflectionHelpers.setStaticField(UniqueID.class, "nDeviceID", "");
        ReflectionHelpers.setStaticField(UniqueID.class, "preferences", null);
    }

    @Test
    public void theIdIsKeptInPreferencesAndTheFileAcrossRestarts() throws Exception {
        restart();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234");
        String id = UniqueID.getNDeviceID(context);
        assertTrue(id, id.matches("861234\\|[^|]+\\|[^|]+"));
        // The second call in the same process gives the cached value.
        assertEquals(id, UniqueID.getNDeviceID(context));
        File file = new File(Environment.getExternalStorageDirectory(), "collocation");
        assertEquals(id, Files.readAllLines(file.toPath()).get(0));

        restart();
        assertEquals(id, UniqueID.getNDeviceID(context));
        // With preferences cleared, the id must come back from the file.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        restart();
        assertEquals(id, UniqueID.getNDeviceID(context));
    }

    @Test
    public void nullPartsAreReplacedAndATamperedCheckIsMarked() {
        restart();
        String first = UniqueID.getNDeviceID(context);
        restart();
        String repaired = UniqueID.getNDeviceID(context);
        assertTrue(first, first.startsWith("null|"));
        assertTrue(repaired, repaired.matches("IMEI_[0-9a-f]+\\|[^|]+\\|SN_[0-9a-f]+"));
        assertFalse(repaired.contains("null") || repaired.contains("unknown"));

        // A check_deviceid of "0" makes the next read mark the id by appending "|hacked".
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("check_deviceid", "0").commit();
        restart();
        assertEquals(repaired + "|hacked", UniqueID.getNDeviceID(context));
    }
}
