/*
 * A small working stand-in for the news server, written from this project's client code
 * (NewsListFragment, NewsItemFragment, CommunityFeedItemViewerFragment); it is not that server.
 *
 * Start:  java -cp <classes> stubs.NewsStandIn [port] [--stories dir] [--pages dir]
 *         e.g. java -cp target/classes stubs.NewsStandIn 18083 --stories stubs/news/stories --pages stubs/news/pages
 * (port defaults to 18083). In Java: new NewsStandIn(0), addStory(...), addPage(...), start(), getPort(), stop().
 *
 *   GET /?key=news/all           -> [{"section","subsection","id","title","img"?}] of every story
 *   GET /?key=news/entries/<id>  -> {"body":"<html>"} of that story
 *   GET /?key=<path>             -> the page <path>, e.g. community/alerts/<md5>.html
 *   GET /<path>                  -> the page <path>, e.g. about.html
 * Anything else is 404. A story file (*.story, read on every request, in file name order) holds header
 * lines "section: ...", "subsection: ...", "id: ...", "title: ...", optionally "img: ...", then an empty
 * line, then the body HTML. Pages are the ones given by addPage or the files under the pages folder.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewsStandIn {
    private static final String[] FIELDS = {"section", "subsection", "id", "title", "img"};

    private final List<Map<String, String>> stories = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    private File storyDir;
    private File pageDir;
    private int port;
    private HttpServer server;
    private ExecutorService executor;

    public NewsStandIn(int port) {
        this.port = port;
    }

    /** img may be null (the story then has no "img"). */
    public void addStory(String section, String subsection, String id, String title, String img, String bodyHtml) {
        Map<String, String> s = new LinkedHashMap<>();
        String[] values = {section, subsection, id, title, img, bodyHtml};
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                s.put(i < FIELDS.length ? FIELDS[i] : "body", values[i]);
            }
        }
        stories.add(s);
    }

    /** Serves html at /path and at /?key=path (path without a leading slash). */
    public void addPage(String path, String html) {
        pages.put(path, html.getBytes(StandardCharsets.UTF_8));
    }

    public int getPort() {
        return port;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        port = server.getAddress().getPort();
        System.out.println("NEWS stand-in listening on port " + port);
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private List<Map<String, String>> allStories() throws IOException {
        List<Map<String, String>> all = new ArrayList<>(stories);
        File[] files = storyDir == null ? null : storyDir.listFiles((d, n) -> n.endsWith(".story"));
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n");
                int split = text.indexOf("\n\n");
                Map<String, String> s = new LinkedHashMap<>();
                for (String line : text.substring(0, split < 0 ? text.length() : split).split("\n")) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        s.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
                s.put("body", split < 0 ? "" : text.substring(split + 2));
                all.add(s);
            }
        }
        return all;
    }

    private byte[] page(String path) throws IOException {
        if (pages.containsKey(path)) {
            return pages.get(path);
        }
        if (pageDir != null) {
            Path root = pageDir.toPath().toAbsolutePath().normalize();
            Path p = root.resolve(path).normalize();
            if (p.startsWith(root) && Files.isRegularFile(p)) {
                return Files.readAllBytes(p);
            }
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String key = ex.getRequestURI().getPath().substring(1);
        if (query != null && query.startsWith("key=")) {
            key = URLDecoder.decode(query.substring(4), StandardCharsets.UTF_8);
        }
        String type = "application/json";
        byte[] out = null;
        if (key.equals("news/all")) {
            StringBuilder json = new StringBuilder("[");
            for (Map<String, String> s : allStories()) {
                json.append(json.length() > 1 ? "," : "").append('{');
                for (String f : FIELDS) {
                    if (s.containsKey(f)) {
                        json.append(f.equals("section") ? "" : ",").append(quote(f)).append(':').append(quote(s.get(f)));
                    }
                }
                json.append('}');
            }
            out = json.append("]").toString().getBytes(StandardCharsets.UTF_8);
        } else if (key.startsWith("news/entries/")) {
            for (Map<String, String> s : allStories()) {
                if (key.substring(13).equals(s.get("id"))) {
                    out = ("{\"body\":" + quote(s.getOrDefault("body", "")) + "}").getBytes(StandardCharsets.UTF_8);
                }
            }
        } else if ((out = page(key)) != null) {
            type = key.endsWith(".html") || key.endsWith(".htm") ? "text/html; charset=utf-8"
                    : key.endsWith(".png") ? "image/png" : key.endsWith(".jpg") ? "image/jpeg" : "text/plain; charset=utf-8";
        }
        int code = out == null ? 404 : 200;
        System.out.println("NEWS GET " + ex.getRequestURI() + " -> " + code + (out == null ? "" : ", " + out.length + " bytes"));
        if (out == null) {
            out = "not found\n".getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String quote(String s) {
        StringBuilder q = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                q.append('\\').append(c);
            } else if (c == '\n') {
                q.append("\\n");
            } else if (c < 0x20) {
                q.append(String.format("\\u%04x", (int) c));
            } else {
                q.append(c);
            }
        }
        return q.append('"').toString();
    }

    public static void main(String[] args) throws IOException {
        NewsStandIn news = new NewsStandIn(18083);
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--stories")) {
                news.storyDir = new File(args[++i]);
            } else if (args[i].equals("--pages")) {
                news.pageDir = new File(args[++i]);
            } else {
                news.port = Integer.parseInt(args[i]);
            }
        }
        news.start();
    }
}
