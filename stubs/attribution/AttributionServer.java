// Stand-in for the attribution server behind https://api.attribution.example: a small working
// replacement on this machine. The apps it knows stand in apps.properties beside this file.
// Run: java -cp target/classes attribution.AttributionServer PORT [APPS_FILE]
package attribution;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class AttributionServer {
    static final int OK = 1;
    static final int UNKNOWN_APP = 1001;
    static final int MISSING_FIELD = 1002;

    public static HttpServer start(int port, Path appsFile) throws IOException {
        Properties apps = new Properties();
        try (Reader reader = Files.newBufferedReader(appsFile)) {
            apps.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/openapi/getOaidCert", exchange -> {
            String app = apps.getProperty(String.valueOf(exchange.getRequestHeaders().getFirst("appid")));
            if (app == null) {
                reply(exchange, "{\"result\":" + UNKNOWN_APP + ",\"msg\":\"unknown appid\"}");
                return;
            }
            String[] certAndAppId = app.split(",");
            reply(exchange, "{\"result\":" + OK + ",\"data\":{\"OaidCert\":\"" + certAndAppId[0].trim()
                    + "\",\"juliangAppid\":\"" + certAndAppId[1].trim() + "\"}}");
        });
        server.createContext("/openapi/getIdentifier", exchange -> {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String oaid = form.get("oaid"), androidId = form.get("android_id"), packageName = form.get("package_name");
            if (apps.getProperty(String.valueOf(exchange.getRequestHeaders().getFirst("appid"))) == null) {
                reply(exchange, "{\"result\":" + UNKNOWN_APP + ",\"msg\":\"unknown appid\"}");
            } else if (isEmpty(oaid) || isEmpty(androidId) || isEmpty(packageName)) {
                reply(exchange, "{\"result\":" + MISSING_FIELD + ",\"msg\":\"oaid, android_id and package_name are required\"}");
            } else {
                String key = oaid + "\n" + androidId + "\n" + packageName;
                reply(exchange, "{\"result\":" + OK + ",\"data\":\""
                        + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + "\"}");
            }
        });
        server.start();
        return server;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        Path apps = Paths.get(args.length > 1 ? args[1] : "stubs/attribution/apps.properties");
        HttpServer server = start(Integer.parseInt(args[0]), apps);
        System.out.println("attribution server on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
