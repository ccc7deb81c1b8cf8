/*
 * Stand-in for the two servers the app talks to, which cannot be had here: the update server
 * (update checks, manual download addresses, branding and the VFF files) and the user-net licence
 * server. It uses only the JDK's com.sun.net.httpserver and org.json, and works out every answer
 * from a catalogue folder, read again on every request, and from what the app sends:
 *   catalogue.json  {"branding": {"lastUpdate": 1000}, "manuals": [{"code": "OPS", "revisionId": "1",
 *                   "title": ..., "group": ..., "sortKey": 1, "lastUpdate": ..., "mandatory": true, ...}]}
 *   <code>-<revisionId>.vff for each listed revision, and branding.vff while "branding" is listed.
 * Plain http, for the app's Apache HttpClient (which cannot do https in the Robolectric sandbox):
 *   POST /v2/query/manual/updates (form: appId, manuals)  -> {"commands": [...]}
 *   POST /get/manual/url/{code}/{revisionId}  -> {"resources": [{"type": "MANUAL", "url": "https://localhost:..."}]}
 *   POST /get/branding/  -> the branding VFF itself
 *   any  /rest/device/details/{appId}/docunet  -> always {"deviceStatus": "no"}
 * https on host localhost, for HttpsURLConnection:  POST or GET /vff/{code}/{revisionId} -> the VFF
 *   (held after its first 1024 bytes while holdDownloads has a closed gate: a slow network).
 * Repeated slashes count as one, since the app joins base URL and path as they come.
 * By hand: java -cp <classes>:<org.json jar> standin.UpdateServer <catalogue folder>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServer {

    /** The ManualUpdate fields read as strings, in the order its JSON constructor reads them. */
    private static final String[] TEXT_FIELDS = {"code", "currentEffectiveTitle", "effectiveDate",
            "filterType", "futureEffectiveDisplay", "futureEffectiveTitle", "group", "indexVersion",
            "lastUpdate", "operatorCode", "revisionId", "revisionText", "title", "updateReason", "locale"};
    private static final char[] PASSWORD = "standin".toCharArray();
    private static KeyStore keyStore;

    private final File catalogueDir;
    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService executor;
    private volatile CountDownLatch vffGate;

    private UpdateServer(File catalogueDir) throws IOException {
        this.catalogueDir = catalogueDir;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "standin-server");
            thread.setDaemon(true);
            return thread;
        });
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::handleHttp);
        http.setExecutor(executor);
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(true)));
        https.createContext("/", this::handleHttps);
        https.setExecutor(executor);
    }

    /** Starts both servers on free ports of 127.0.0.1, serving the given catalogue folder. */
    public static UpdateServer start(File catalogueDir) throws IOException {
        UpdateServer server = new UpdateServer(catalogueDir);
        server.http.start();
        server.https.start();
        return server;
    }

    /** Base URL of the http server, ending in "/": the app's update server and user-net URL. */
    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Base URL of the https server, ending in "/"; its host is localhost, the name its certificate holds. */
    public String httpsUrl() {
        return "https://localhost:" + https.getAddress().getPort() + "/";
    }

    /** Trusts this server's certificate, for HttpsURLConnection.setDefaultSSLSocketFactory. */
    public SSLContext clientSslContext() {
        return sslContext(false);
    }

    /** Sends each VFF's first 1024 bytes, then waits for the gate to open before the rest. */
    public void holdDownloads(CountDownLatch gate) {
        vffGate = gate;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1 || !new File(args[0], "catalogue.json").isFile()) {
            System.err.println("usage: standin.UpdateServer <folder holding catalogue.json>");
            System.exit(2);
        }
        UpdateServer server = start(new File(args[0]));
        System.out.println("update server and user-net URL: " + server.httpUrl());
        System.out.println("VFF files over https: " + server.httpsUrl() + "vff/");
    }

    /* Routing. */

    private void handleHttp(HttpExchange exchange) throws IOException {
        try {
            String[] path = pathSegments(exchange);
            String joined = "/" + String.join("/", path);
            if (joined.startsWith("/rest/device/details/")) {
                // The licence server always refuses, whatever the device and the method.
                sendJson(exchange, 200, new JSONObject().put("deviceStatus", "no").toString());
            } else if (!exchange.getRequestMethod().equals("POST")) {
                sendError(exchange, 405, exchange.getRequestMethod() + " not allowed here");
            } else if (joined.equals("/v2/query/manual/updates")) {
                String manuals = formParams(exchange).get("manuals");
                if (manuals == null || !manuals.trim().startsWith("{")) {
                    sendError(exchange, 400, "form parameter 'manuals' missing or not a JSON object: " + manuals);
                } else {
                    sendJson(exchange, 200, updateCommands(new JSONObject(manuals)).toString());
                }
            } else if (joined.startsWith("/get/manual/url/") && path.length == 5) {
                formParams(exchange);
                sendManualUrl(exchange, path[3], path[4]);
            } else if (joined.equals("/get/branding")) {
                formParams(exchange);
                boolean listed = readCatalogue().optJSONObject("branding") != null;
                sendFile(exchange, listed ? new File(catalogueDir, "branding.vff") : null, null);
            } else {
                sendError(exchange, 404, "no such address");
            }
        } catch (Exception e) {
            sendError(exchange, 500, e.toString());
        }
    }

    /** Serves only the VFF files of listed revisions; the app's form body is read and ignored. */
    private void handleHttps(HttpExchange exchange) throws IOException {
        try {
            String[] path = pathSegments(exchange);
            exchange.getRequestBody().readAllBytes();
            boolean found = path.length == 3 && path[0].equals("vff") && listed(readCatalogue(), path[1], path[2]);
            sendFile(exchange, found ? vffFile(path[1], path[2]) : null, vffGate);
        } catch (Exception e) {
            sendError(exchange, 500, e.toString());
        }
    }

    /* Answers. */

    /**
     * Compares the catalogue with the manuals the app has, as MasterDataSource.getAllManualsJSON
     * posts them (a BRANDING entry first), and answers one command per difference.
     */
    private JSONObject updateCommands(JSONObject posted) throws IOException, JSONException {
        Map<String, JSONObject> installed = new LinkedHashMap<String, JSONObject>();
        Long postedBranding = null;
        JSONArray postedManuals = posted.optJSONArray("manuals");
        for (int i = 0; postedManuals != null && i < postedManuals.length(); i++) {
            JSONObject manual = postedManuals.getJSONObject(i);
            if (manual.optString("code").equals("BRANDING")) {
                postedBranding = manual.optLong("lastUpdate", -1);
            } else if (manual.has("code")) {
                installed.put(key(manual), manual);
            }
        }

        JSONObject catalogue = readCatalogue();
        JSONArray commands = new JSONArray();
        JSONObject branding = catalogue.optJSONObject("branding");
        if (branding != null && (postedBranding == null || postedBranding < branding.optLong("lastUpdate"))) {
            commands.put(new JSONObject().put("code", "BRANDING").put("lastUpdate", branding.optLong("lastUpdate")));
        }
        JSONArray manuals = catalogue.optJSONArray("manuals");
        for (int i = 0; manuals != null && i < manuals.length(); i++) {
            JSONObject entry = manuals.getJSONObject(i);
            JSONObject current = installed.remove(key(entry));
            long size = vffFile(entry.optString("code"), entry.optString("revisionId")).length();
            if (current == null) {
                commands.put(command("add", entry, size));
            } else if (!entry.optString("lastUpdate").equals(current.optString("lastUpdate"))) {
                commands.put(command("update", entry, size));
            } else if (metadataDiffers(entry, current)) {
                commands.put(command("metadata", entry, size));
            }
        }
        for (JSONObject gone : installed.values()) {
            commands.put(command("delete", gone, gone.optLong("sizeInBytes")));
        }
        return new JSONObject().put("commands", commands);
    }

    /** A command with every field ManualUpdate reads, from a catalogue entry or a posted manual. */
    private static JSONObject command(String action, JSONObject source, long size) throws JSONException {
        JSONObject command = new JSONObject().put("action", action);
        for (String field : TEXT_FIELDS) {
            command.put(field, source.optString(field));
        }
        command.put("sizeInBytes", size);
        command.put("sortKey", source.optInt("sortKey"));
        command.put("mandatory", source.optBoolean("mandatory"));
        return command;
    }

    /** Whether anything but code, revision, lastUpdate and size differs; the app posts numbers as strings. */
    private static boolean metadataDiffers(JSONObject entry, JSONObject installed) {
        for (String field : TEXT_FIELDS) {
            if (!field.equals("code") && !field.equals("revisionId") && !field.equals("lastUpdate")
                    && !entry.optString(field).equals(installed.optString(field))) {
                return true;
            }
        }
        return entry.optInt("sortKey") != installed.optInt("sortKey") || entry.optBoolean("mandatory") != installed.optBoolean("mandatory");
    }

    private void sendManualUrl(HttpExchange exchange, String code, String revisionId) throws IOException, JSONException {
        if (!listed(readCatalogue(), code, revisionId) || !vffFile(code, revisionId).isFile()) {
            sendError(exchange, 404, "no manual " + code + " revision " + revisionId);
            return;
        }
        String url = httpsUrl() + "vff/" + URLEncoder.encode(code, "UTF-8").replace("+", "%20")
                + "/" + URLEncoder.encode(revisionId, "UTF-8").replace("+", "%20");
        JSONObject resource = new JSONObject().put("type", "MANUAL").put("url", url);
        sendJson(exchange, 200, new JSONObject().put("resources", new JSONArray().put(resource)).toString());
    }

    /* Catalogue. */

    private JSONObject readCatalogue() throws IOException, JSONException {
        byte[] bytes = Files.readAllBytes(new File(catalogueDir, "catalogue.json").toPath());
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    private static boolean listed(JSONObject catalogue, String code, String revisionId) throws JSONException {
        JSONArray manuals = catalogue.optJSONArray("manuals");
        for (int i = 0; manuals != null && i < manuals.length(); i++) {
            if (key(manuals.getJSONObject(i)).equals(code + "-" + revisionId)) {
                return true;
            }
        }
        return false;
    }

    private File vffFile(String code, String revisionId) {
        return new File(catalogueDir, code + "-" + revisionId + ".vff");
    }

    /** The same key as the app's Manual.getUniqueKey. */
    private static String key(JSONObject manual) {
        return manual.optString("code") + "-" + manual.optString("revisionId");
    }

    /* HTTP plumbing. */

    /**
     * Decoded path segments without empty ones, so "//get/branding/" gives [get, branding]. Read
     * from the raw URI, because a path starting "//" would otherwise parse as a host name.
     */
    private static String[] pathSegments(HttpExchange exchange) throws IOException {
        List<String> segments = new ArrayList<String>();
        for (String segment : exchange.getRequestURI().toString().split("[?#]")[0].split("/")) {
            if (!segment.isEmpty()) {
                segments.add(URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8"));
            }
        }
        return segments.toArray(new String[segments.size()]);
    }

    /**
     * The query string's parameters, then the body's when it is form-encoded (or untyped), decoded
     * in the charset its Content-Type names, else UTF-8.
     */
    private static Map<String, String> formParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String uri = exchange.getRequestURI().toString();
        parseInto(params, uri.contains("?") ? uri.substring(uri.indexOf('?') + 1) : "", "UTF-8");
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        String charset = type.contains("charset=") ? type.replaceAll(".*charset=\"?([^\";]+).*", "$1").trim() : "UTF-8";
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (type.equals("null") || type.startsWith("application/x-www-form-urlencoded")) {
            parseInto(params, new String(body, StandardCharsets.ISO_8859_1), charset);
        }
        return params;
    }

    private static void parseInto(Map<String, String> params, String encoded, String charset) throws IOException {
        for (String pair : encoded.split("&")) {
            if (!pair.isEmpty()) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                params.put(URLDecoder.decode(name, charset), equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), charset));
            }
        }
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        System.err.println("standin: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        sendJson(exchange, status, "{\"error\":" + JSONObject.quote(message) + "}");
    }

    /** Sends the file with its length as Content-Length, or 404 when it is null or missing. */
    private static void sendFile(HttpExchange exchange, File file, CountDownLatch gate) throws IOException, InterruptedException {
        if (file == null || !file.isFile()) {
            sendError(exchange, 404, "no such file");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            int first = gate == null ? bytes.length : Math.min(1024, bytes.length);
            out.write(bytes, 0, first);
            out.flush();
            if (gate != null) {
                gate.await();
            }
            out.write(bytes, first, bytes.length - first);
        }
        System.err.println("standin: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> 200 (" + file.getName() + ")");
    }

    /* Certificate. */

    /**
     * A server context over the key, or a client context trusting its certificate, from the default
     * providers: inside the Robolectric sandbox that is Conscrypt, where the JDK's SunJSSE fails.
     */
    private static SSLContext sslContext(boolean server) {
        try {
            KeyStore keys = serverKeyStore();
            SSLContext context = SSLContext.getInstance("TLS");
            if (server) {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, PASSWORD);
                context.init(kmf.getKeyManagers(), null, null);
            } else {
                KeyStore trusted = KeyStore.getInstance("PKCS12");
                trusted.load(null, null);
                trusted.setCertificateEntry("localhost", keys.getCertificate("localhost"));
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trusted);
                context.init(null, tmf.getTrustManagers(), null);
            }
            return context;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot set up TLS for the stand-in server", e);
        }
    }

    /** Made once per class loader with the JDK's keytool, in a temp folder removed afterwards. */
    private static synchronized KeyStore serverKeyStore() throws Exception {
        if (keyStore == null) {
            File folder = Files.createTempDirectory("standin-key").toFile();
            File file = new File(folder, "server.p12");
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getAbsolutePath();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", file.getAbsolutePath(),
                    "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, PASSWORD);
            }
            file.delete();
            folder.delete();
            keyStore = store;
        }
        return keyStore;
    }
}
