/*
 * Shared setup for the SDK tests: one StatsServer per JVM, a device on Wi-Fi with app version 2.1,
 * and an init that waits until the report settings are applied. Rows are searched over every batch
 * the server got, so tests tell theirs apart by a unique uid or field value.
 */
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import matrix.sdk.count.WeimiCount;
import matrix.sdk.count.WeimiCountConfiguration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the SDK the way an app does, against the stand-in of stubs/, and reads what reached it.
 */
final class SdkRun {
    static StatsServer server;

    /**
     * Gives the stand-in these report settings, puts the device on Wi-Fi and the app at version
     * 2.1 (the host's part), builds the configuration without a device id and inits the SDK;
     * returns once the server's reply is applied.
     */
    static void start(String... settings) throws Exception {
        // Created once and kept in the static field, since a second server on port 80 would fail
        // to bind.
        if (server == null) server = new StatsServer();
        // The settings are read at the getReportFreq request that init sends, so they must be set
        // before init.
        server.configure(settings);
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo app = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        app.versionName = "2.1";
        shadowOf(context.getPackageManager()).installPackage(app);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Rows then show network "wifi", as WeimiCountTest checks.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(wifi);
        WeimiCountConfiguration configuration = new WeimiCountConfiguration.Builder(context)
                .setAppId("app-1").setChannelId("channel-1").build();
        // Counted before init, so the wait below ends only on a line this init wrote, not one left
        // by an earlier test.
        int applied = ShadowLog.getLogsForTag("milo").size();
        WeimiCount.getInstance().init(configuration);
        await(() -> ShadowLog.getLogsForTag("milo").size() > applied);
    }

    /** The rows of this type whose field key holds value, over every batch the stand-in got. */
    static List<JSONObject> rows(String type, String key, String value) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (String batch : server.batches) {
            String list = new JSONObject(batch).optString(type);
            // optString gives "" when the batch has no rows of this type, read here as an empty
            // array.
            JSONArray array = new JSONArray(list.isEmpty() ? "[]" : list);
            for (int i = 0; i < array.length(); i++) {
                // A row without the key gives "", so it never matches a non-empty value.
                if (value.equals(array.getJSONObject(i).optString(key))) rows.add(array.getJSONObject(i));
            }
        }
        return rows;
    }

    /**
     * Waits until at least count rows match, then returns all of them, which may be more.
     */
    static List<JSONObject> awaitRows(String type, String key, String value, int count) throws Exception {
        await(() -> {
            try {
                return rows(type, key, value).size() >= count;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        return rows(type, key, value);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(50);
        // Checked once more after the deadline, so a condition met in the last 50 ms still passes.
        assertTrue("waited 10 s in vain", condition.getAsBoolean());
    }
}
