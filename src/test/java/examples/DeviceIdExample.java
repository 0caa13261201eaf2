/*
 * Calls initAppTraces twice and initAppTracesByJs once with device facts from system properties,
 * and prints each result map sorted by key; plugin logs go to stdout through ShadowLog. Each call
 * waits up to 15 s for its answer. If none comes, "no answer" is printed and the next call goes
 * ahead.
 */
package examples;

import android.app.Application;
import android.provider.Settings;

import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;
import kotlin.Unit;
import uts.sdk.modules.DeviceIdToolUniapp.IndexKt;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The uni-app host's part for the device-id plug-in, run only when named. Input (system properties):
 * appId, androidId, msa.oaid (the device's OAID, none when absent), attribution.server (the server's address).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        UTSAndroid.setAppContext(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("androidId", "a1b2c3"));
        String appId = System.getProperty("appId", "demo-app");
        BlockingQueue<Map<String, Object>> results = new LinkedBlockingQueue<>();
        // Two calls show what a repeated call returns once the first has run.
        for (int i = 0; i < 2; i++) {
            IndexKt.initAppTraces(appId, res -> {
                results.add(res);
                return Unit.INSTANCE;
            });
            System.out.println("initAppTraces: " + print(results.poll(15, TimeUnit.SECONDS)));
        }
        IndexKt.initAppTracesByJs(appId, new UTSCallback() {
            @Override
            public Object invoke(Object... args) {
                // Unchecked cast: the first callback argument must be a Map.
                results.add((Map<String, Object>) args[0]);
                return null;
            }
        });
        System.out.println("initAppTracesByJs: " + print(results.poll(15, TimeUnit.SECONDS)));
    }

    private static Object print(Map<String, Object> res) {
        // TreeMap sorts the keys so the printed output is stable.
        return res == null ? "no answer" : new TreeMap<>(res);
    }
}
