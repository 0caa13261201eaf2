/*
 * Runs the plugin's entry points against AttributionServer on a free local port. The device's
 * ANDROID_ID is set through Settings.Secure, and its OAID and the server address are system
 * properties. @Before resets all of them, because tests change them and properties are JVM-wide.
 * Each answer arrives through a callback into a blocking queue, and next() waits up to 10 s for
 * it. Server result codes pass through to the caller, while failed or unparsable requests become
 * 401 or 400 depending on which request step failed.
 */
package uts.sdk.modules.DeviceIdToolUniapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import attribution.AttributionServer;
import io.dcloud.uts.Map;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;
import kotlin.Unit;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** initAppTraces and initAppTracesByJs through NativeCode, OAIDTool, the stand-ins and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdToolTest {
    private static HttpServer server;
    private static String base;
    private final BlockingQueue<java.util.Map<String, Object>> results = new LinkedBlockingQueue<>();
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the apps file path is relative to the working
        // directory.
        server = AttributionServer.start(0, Paths.get("stubs/attribution/apps.properties"));
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        UTSAndroid.setAppContext(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        System.setProperty("msa.oaid", "oaid-1234");
        System.setProperty("attribution.server", base);
    }

    private void initAppTraces(String appId) {
        IndexKt.initAppTraces(appId, res -> {
            results.add(res);
            return Unit.INSTANCE;
        });
    }

    private java.util.Map<String, Object> next() throws InterruptedException {
        // poll gives null after 10 s, which the assertion turns into a "no callback" failure
        // instead of a hang.
        java.util.Map<String, Object> res = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no callback", res);
        return res;
    }

    @Test
    public void initAppTracesGetsTheIdentifierThenAnswersFromTheCache() throws Exception {
        // Computed the way AttributionServer computes it: a name-based UUID of OAID, ANDROID_ID
        // and package name joined by newlines. org.robolectric.default is the package of
        // Robolectric's default application.
        String expected = UUID.nameUUIDFromBytes("oaid-1234\na1b2c3\norg.robolectric.default".getBytes(StandardCharsets.UTF_8)).toString();
        initAppTraces("demo-app");
        java.util.Map<String, Object> first = next();
        assertEquals(1, first.get("code"));
        assertEquals(expected, first.get("data"));
        assertEquals("获取成功", first.get("msg"));
        assertTrue(ShadowLog.getLogsForTag("AppLog").get(0).msg.contains("appid 1800001"));

        // A new OAID would make the server return a different UUID, so an unchanged answer shows
        // the second call is served from what the first stored.
        System.setProperty("msa.oaid", "another-oaid");
        initAppTraces("demo-app");
        assertEquals(expected, next().get("data"));
    }

    @Test
    public void initAppTracesByJsInvokesTheJsCallback() throws Exception {
        UTSCallback callback = new UTSCallback() {
            @Override
            public Object invoke(Object... args) {
                results.add((Map<String, Object>) args[0]);
                return null;
            }
        };
        IndexKt.initAppTracesByJs("demo-app", callback);
        assertEquals(1, next().get("code"));
        assertNotNull(callback.fnJS);
    }

    @Test
    public void deviceWithoutOaidGets10002() throws Exception {
        // With no OAID property, MdidSdkHelper.InitSdk reports the device as not supported, which
        // reaches the caller as 10002.
        System.clearProperty("msa.oaid");
        initAppTraces("demo-app");
        assertEquals(10002, next().get("code"));
    }

    @Test
    public void serverResultCodesReachTheCaller() throws Exception {
        // 1001 is the server's UNKNOWN_APP, returned when the appid header is not in its apps
        // file.
        initAppTraces("unknown-app");
        assertEquals(1001, next().get("code"));

        // An empty ANDROID_ID fails the server's required-field check, giving MISSING_FIELD 1002.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        initAppTraces("demo-app");
        java.util.Map<String, Object> res = next();
        assertEquals(1002, res.get("code"));
        assertEquals("获取失败", res.get("msg"));
    }

    @Test
    public void httpErrorFromTheServerGives400() throws Exception {
        // With the appid already stored, the next request goes under /missing, where
        // AttributionServer has no context and HttpServer answers 404; the caller gets 400.
        app.getSharedPreferences("app_preferences", 0).edit().putString("juliangAppId", "1800001").commit();
        System.setProperty("attribution.server", base + "/missing");
        initAppTraces("demo-app");
        assertEquals(400, next().get("code"));
    }

    @Test
    public void noServerOrABodyThatIsNotJsonReachesTheCaller() throws Exception {
        HttpServer notJson = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with status 200 and an HTML body.
        notJson.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        notJson.start();
        int closedPort;
        // The port is bound and released at once, so nothing should be listening there when the
        // requests are made.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        SharedPreferences prefs = app.getSharedPreferences("app_preferences", 0);
        for (String server : new String[]{"http://127.0.0.1:" + closedPort, "http://127.0.0.1:" + notJson.getAddress().getPort()}) {
            System.setProperty("attribution.server", server);
            // a first launch's three requests: for the appid, then the certificate, then the identifier
            prefs.edit().clear().commit();
            initAppTraces("demo-app");
            assertEquals(server, 401, next().get("code"));
            prefs.edit().putString("juliangAppId", "1800001").commit();
            initAppTraces("demo-app");
            assertEquals(server, 400, next().get("code"));
            prefs.edit().putString("zhengshu", "CERT-DEMO-0001").commit();
            initAppTraces("demo-app");
            assertEquals(server, 400, next().get("code"));
        }
        notJson.stop(0);
    }
}
