/*
 * STAND-IN BACKEND. The library's real backend can't be had here, so this is a small working replacement:
 * a loopback HTTP server (the JDK's com.sun.net.httpserver) serving the InsightsApi paths the way the
 * library's client code reads them. It answers /sdk/init with the campaign data it was started with (for
 * the requesting user), /sdk/campaign/trigger with the requested flows and studies whose trigger event
 * matches, and /sdk/page/get-upload-url with a URL on its own PUT path, which stores the uploaded bytes.
 * Every other path is recorded and answered 200. Gzip request bodies are unpacked. What it received is
 * printed (when verbose) and kept for reading: requests(path), awaitRequest(path, timeout), uploads.
 */
package so.plotline.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public class StubBackend {
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    public boolean verbose = false;
    private final List<String[]> received = new ArrayList<>();
    private final JSONObject data;
    private final HttpServer server;
    private int uploadCount = 0;

    private StubBackend(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StubBackend start(JSONObject campaignData) throws IOException {
        return new StubBackend(campaignData);
    }

    /** Reads a campaign data file such as stubs/campaigns.json. */
    public static JSONObject load(Path dataFile) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The JSON bodies received on a path, oldest first. */
    public List<JSONObject> requests(String path) {
        List<JSONObject> bodies = new ArrayList<>();
        synchronized (received) {
            for (String[] request : received) {
                if (request[0].equals(path)) {
                    try {
                        bodies.add(new JSONObject(request[1]));
                    } catch (JSONException e) {
                        bodies.add(new JSONObject());
                    }
                }
            }
        }
        return bodies;
    }

    /** Waits for the first body received on a path; null if none came in time. */
    public JSONObject awaitRequest(String path, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            List<JSONObject> bodies = requests(path);
            if (!bodies.isEmpty()) return bodies.get(0);
            Thread.sleep(20);
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readBody(exchange);
        String answer = "{}";
        try {
            if (path.startsWith("/upload/")) {
                uploads.put(path.substring("/upload/".length()), body);
                log(exchange.getRequestMethod() + " " + path + " (" + body.length + " bytes)");
            } else {
                String text = new String(body, StandardCharsets.UTF_8);
                synchronized (received) {
                    received.add(new String[]{path, text});
                }
                log(exchange.getRequestMethod() + " " + path + " " + text);
                JSONObject request = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                switch (path) {
                    case "/sdk/init":
                        answer = init(exchange.getRequestHeaders().getFirst("ref-id")).toString();
                        break;
                    case "/sdk/campaign/trigger":
                        answer = trigger(request).toString();
                        break;
                    case "/sdk/page/get-upload-url":
                        String key = "pages/" + request.optString("clientPageId") + "-" + (++uploadCount) + ".png";
                        answer = new JSONObject().put("data", new JSONObject()
                                .put("url", url() + "upload/" + key).put("key", key)).toString();
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The campaign data, with the page-capture users narrowed to the one asking. */
    private JSONObject init(String userId) throws JSONException {
        JSONObject answer = new JSONObject(data.toString());
        JSONObject users = answer.optJSONObject("pageCaptureUsers");
        JSONObject forUser = new JSONObject();
        if (users != null && userId != null && users.has(userId)) forUser.put(userId, users.get(userId));
        answer.put("pageCaptureUsers", forUser);
        return new JSONObject().put("data", answer);
    }

    /** The requested flows and studies that the event triggers. */
    private JSONObject trigger(JSONObject request) throws JSONException {
        String event = request.optString("triggerEvent");
        Set<String> flowIds = strings(request.optJSONArray("flowIds"));
        JSONArray journeyFlows = request.optJSONArray("journeyFlowIds");
        for (int i = 0; journeyFlows != null && i < journeyFlows.length(); i++) {
            flowIds.add(journeyFlows.getJSONObject(i).optString("flowId"));
        }
        JSONArray flows = matching(data.optJSONArray("flows"), "id", flowIds, event);
        JSONArray studies = matching(data.optJSONArray("studies"), "studyId", strings(request.optJSONArray("studyIds")), event);
        return new JSONObject().put("data", new JSONObject().put("flows", flows).put("studies", studies));
    }

    private static JSONArray matching(JSONArray campaigns, String idKey, Set<String> ids, String event) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; campaigns != null && i < campaigns.length(); i++) {
            JSONObject campaign = campaigns.getJSONObject(i);
            if (ids.contains(campaign.optString(idKey))
                    && strings(campaign.optJSONArray("triggerEvents")).contains(event)) {
                result.put(campaign);
            }
        }
        return result;
    }

    private static Set<String> strings(JSONArray array) {
        Set<String> values = new HashSet<>();
        for (int i = 0; array != null && i < array.length(); i++) values.add(array.optString(i));
        return values;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        byte[] raw;
        try (InputStream in = exchange.getRequestBody()) {
            raw = in.readAllBytes();
        }
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("content-encoding"))) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                return in.readAllBytes();
            }
        }
        return raw;
    }

    private void log(String line) {
        if (verbose) System.out.println("[stand-in] " + line);
    }
}
