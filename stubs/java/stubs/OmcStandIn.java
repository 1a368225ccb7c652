/*
 * A small working stand-in for the field-test server ("OMC"), written from this project's client code
 * (OMCManager, VNAPSUploader, VNAPSSignalTest); it is not that server. Paths as the app's resources name
 * them: POST /login, POST /campaign, POST /results, GET /externalip.
 *
 * Start:  java -cp <classes> stubs.OmcStandIn [port] [--account user:password]... [--accounts file]
 *         e.g. java -cp target/classes stubs.OmcStandIn 18080 --account selftest:selftest-password
 * (port defaults to 18080; an accounts file holds one user:password a line). Typing "fail" on its
 * standard input makes uploads answer 500 until "ok" is typed, so the app's upload retries can be seen.
 * In Java: new OmcStandIn(0), addAccount(...), start(), getPort(), getCampaigns(), getResults(),
 * setFailing(...), stop(); start() after stop() binds the same port again.
 *
 * Login: form fields username, password, organization_id. A missing or empty field answers
 * INVALID_REQUEST. Wrong passwords (and unknown users) are counted per user name and answer INVALID_LOGIN
 * with login_attempts = failures so far; the MAX_FAILED-th (5th) failure answers BLOCKED_LOGIN, and that
 * user stays blocked from then on, even with the right password. A right password before that answers OK
 * with login_attempts 0 and clears the count.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OmcStandIn {
    public static final int MAX_FAILED = 5;

    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, Integer> failed = new HashMap<>();
    private final List<String> campaigns = new ArrayList<>();
    private final List<String> results = new ArrayList<>();
    private volatile boolean failing;
    private int port;
    private HttpServer server;
    private ExecutorService executor;

    public OmcStandIn(int port) {
        this.port = port;
    }

    public synchronized void addAccount(String user, String password) {
        accounts.put(user, password);
    }

    /** While true, new campaigns and results answer 500 and are not kept. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** The campaigns' JSON as received, in order; the campaign at index i got id i + 1. */
    public synchronized List<String> getCampaigns() {
        return new ArrayList<>(campaigns);
    }

    /** The result bodies as received, in order. */
    public synchronized List<String> getResults() {
        return new ArrayList<>(results);
    }

    public int getPort() {
        return port;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/login", ex -> handle(ex, "POST"));
        server.createContext("/campaign", ex -> handle(ex, "POST"));
        server.createContext("/results", ex -> handle(ex, "POST"));
        server.createContext("/externalip", ex -> handle(ex, "GET"));
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        port = server.getAddress().getPort();
        System.out.println("OMC stand-in listening on port " + port);
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private void handle(HttpExchange ex, String method) throws IOException {
        String path = ex.getRequestURI().getPath();
        String caller = ex.getRemoteAddress().getAddress().getHostAddress();
        byte[] body = ex.getRequestBody().readAllBytes();
        int code = 200;
        String reply;
        String detail = "";
        if (!ex.getRequestMethod().equals(method)) {
            code = 405;
            reply = "{\"status\":\"INVALID_REQUEST\"}";
        } else if (path.equals("/login")) {
            Map<String, String> f = form(ex, body);
            reply = login(f);
            detail = " <- user " + f.get("username") + ", organization " + f.get("organization_id");
        } else if (path.equals("/externalip")) {
            reply = "{\"externalIp\":\"" + caller + "\"}";
        } else if (failing && (path.equals("/campaign") || path.equals("/results"))) {
            code = 500;
            reply = "{\"status\":\"failing on purpose\"}";
        } else if (path.equals("/campaign")) {
            String data = form(ex, body).get("data");
            detail = " <- " + data;
            if (isJsonObject(data)) {
                synchronized (this) {
                    campaigns.add(data.trim());
                    reply = "{\"campaign\":{\"id\":" + campaigns.size() + "}}";
                }
            } else {
                code = 400;
                reply = "{\"status\":\"INVALID_REQUEST\"}";
            }
        } else if (path.equals("/results")) {
            String json = new String(body, StandardCharsets.UTF_8);
            detail = " <- " + json;
            if (isJsonObject(json)) {
                synchronized (this) {
                    results.add(json.trim());
                    reply = "{\"status\":\"OK\",\"count\":" + results.size() + "}";
                }
            } else {
                code = 400;
                reply = "{\"status\":\"INVALID_REQUEST\"}";
            }
        } else {
            code = 404;
            reply = "{\"status\":\"INVALID_REQUEST\"}";
        }
        System.out.println("OMC " + ex.getRequestMethod() + " " + path + " from " + caller + " -> " + code
                + " " + reply + detail);
        byte[] out = (reply + "\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized String login(Map<String, String> f) {
        String user = f.get("username");
        String password = f.get("password");
        String org = f.get("organization_id");
        String status;
        int attempts = 0;
        if (user == null || user.isEmpty() || password == null || org == null || org.isEmpty()) {
            status = "INVALID_REQUEST";
        } else {
            attempts = failed.getOrDefault(user, 0);
            if (attempts >= MAX_FAILED) {
                status = "BLOCKED_LOGIN";
            } else if (password.equals(accounts.get(user))) {
                failed.remove(user);
                attempts = 0;
                status = "OK";
            } else {
                failed.put(user, ++attempts);
                status = attempts >= MAX_FAILED ? "BLOCKED_LOGIN" : "INVALID_LOGIN";
            }
        }
        return "{\"status\":\"" + status + "\",\"login_attempts\":" + attempts + "}";
    }

    private static boolean isJsonObject(String s) {
        return s != null && s.trim().startsWith("{") && s.trim().endsWith("}");
    }

    /** Decodes an application/x-www-form-urlencoded body in the charset the request names (ISO-8859-1 if none). */
    private static Map<String, String> form(HttpExchange ex, byte[] body) {
        Charset cs = StandardCharsets.ISO_8859_1;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().contains("charset=")) {
            cs = Charset.forName(type.substring(type.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim());
        }
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), cs), URLDecoder.decode(pair.substring(eq + 1), cs));
            }
        }
        return fields;
    }

    public static void main(String[] args) throws IOException {
        int port = 18080;
        List<String> given = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--account")) {
                given.add(args[++i]);
            } else if (args[i].equals("--accounts")) {
                given.addAll(Files.readAllLines(Paths.get(args[++i])));
            } else {
                port = Integer.parseInt(args[i]);
            }
        }
        OmcStandIn omc = new OmcStandIn(port);
        for (String line : given) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                omc.addAccount(line.substring(0, colon), line.substring(colon + 1));
            }
        }
        omc.start();
        System.out.println("OMC accounts: " + omc.accounts.keySet() + "; type fail / ok to switch upload failures");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("fail") || line.trim().equals("ok")) {
                omc.setFailing(line.trim().equals("fail"));
                System.out.println("OMC uploads " + (omc.failing ? "fail with 500" : "accepted"));
            }
        }
    }
}
