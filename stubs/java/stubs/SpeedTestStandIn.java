/*
 * A small working stand-in for the speed test server, written from this project's client code (VNAPS,
 * TCPUploadTest); it is not that server.
 *
 * Start:  java -cp <classes> stubs.SpeedTestStandIn <secret> <window-seconds> [tcpPort] [udpPort]
 *         e.g. java -cp target/classes stubs.SpeedTestStandIn "$SECRET" 60 18081 18082
 * with the app's R.string.speedtest_secret and speedtest_secret_time_window (ports default to 18081 and
 * 18082). In Java: new SpeedTestStandIn(0, 0, secret, window), start(), getTcpPort(), getUdpPort(), stop().
 *
 * TCP (HTTP): both calls need header x-password = md5 hex of "<epoch seconds / window> <secret>"; the
 * current and the previous window are taken, anything else gets 403.
 *   GET /speedtest streams random bytes until the client hangs up (for at most 60 s).
 *   POST /tcpuploadtest reads the whole body and answers 200.
 * UDP: packets of at least 72 bytes that begin "spdt", big-endian as VNAPS writes them: UUID at 4 and 12,
 * the client's sequence at 20, its time at 24, the count of replies to send at 60 (short) and the reply
 * size minus 72 at 62 (short). Each reply has the same layout: "spdt", the UUID, this server's own
 * sequence for that UUID at 20 (1, 2, 3...), the client's time echoed at 24, the client's sequence at 32,
 * the packets and bytes received so far from that UUID at 36 (int) and 40 (long), and the ones it saw
 * arrive out of order and missing at 48 and 52.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SpeedTestStandIn {
    private static final long MAX_STREAM_MS = 60_000;
    private static final int HEADER = 72;

    private final String secret;
    private final int window;
    private int tcpPort;
    private int udpPort;
    private volatile boolean running;
    private HttpServer server;
    private ExecutorService executor;
    private DatagramSocket udp;

    /** What one UDP client (one UUID) has sent and been sent. */
    private static final class UdpClient {
        int packets, maxSeq = -1, outOfOrder, lost, replies;
        long bytes;
    }

    private Thread udpThread;

    public SpeedTestStandIn(int tcpPort, int udpPort, String secret, int window) {
        this.tcpPort = tcpPort;
        this.udpPort = udpPort;
        this.secret = secret;
        this.window = window;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public int getUdpPort() {
        return udpPort;
    }

    public synchronized void start() throws IOException {
        running = true;
        server = HttpServer.create(new InetSocketAddress(tcpPort), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        tcpPort = server.getAddress().getPort();
        udp = new DatagramSocket(udpPort);
        udpPort = udp.getLocalPort();
        DatagramSocket sock = udp;
        udpThread = new Thread(() -> serveUdp(sock), "speedtest-udp");
        udpThread.setDaemon(true);
        udpThread.start();
        System.out.println("SPEED stand-in listening on TCP " + tcpPort + ", UDP " + udpPort);
    }

    public synchronized void stop() {
        running = false;
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            udp.close();
            try {
                // the port is free only once the thread blocked in receive() has left it
                udpThread.join(2000);
            } catch (InterruptedException e) {
            }
            server = null;
        }
    }

    static String md5hex(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean passwordOk(String given) {
        long now = System.currentTimeMillis() / 1000 / window;
        return given != null && (given.equals(md5hex(now + " " + secret)) || given.equals(md5hex((now - 1) + " " + secret)));
    }

    private void handle(HttpExchange ex) throws IOException {
        String line = "SPEED " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " from "
                + ex.getRemoteAddress().getAddress().getHostAddress();
        String path = ex.getRequestURI().getPath();
        long bytes = 0;
        long t0 = System.currentTimeMillis();
        try {
            boolean get = path.equals("/speedtest") && ex.getRequestMethod().equals("GET");
            boolean post = path.equals("/tcpuploadtest") && ex.getRequestMethod().equals("POST");
            if (!get && !post) {
                line += " -> 404";
                ex.sendResponseHeaders(404, -1);
            } else if (!passwordOk(ex.getRequestHeaders().getFirst("x-password"))) {
                line += " -> 403 wrong x-password";
                ex.getRequestBody().readAllBytes();
                byte[] msg = "wrong x-password\n".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(403, msg.length);
                ex.getResponseBody().write(msg);
            } else if (post) {
                InputStream in = ex.getRequestBody();
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) >= 0; ) {
                    bytes += n;
                }
                line += " -> 200, received " + bytes + " bytes";
                ex.sendResponseHeaders(200, -1);
            } else {
                byte[] buf = new byte[8192];
                new Random().nextBytes(buf);
                ex.sendResponseHeaders(200, 0);
                OutputStream out = ex.getResponseBody();
                try {
                    while (running && System.currentTimeMillis() - t0 < MAX_STREAM_MS) {
                        out.write(buf);
                        bytes += buf.length;
                    }
                    line += " -> 200, stream ended by the server";
                } catch (IOException hungUp) {
                    line += " -> 200, client hung up";
                }
                line += " after " + bytes + " bytes in " + (System.currentTimeMillis() - t0) + " ms";
            }
        } finally {
            System.out.println(line);
            ex.close();
        }
    }

    private void serveUdp(DatagramSocket udp) {
        Map<UUID, UdpClient> clients = new HashMap<>();
        byte[] buf = new byte[65536];
        while (!udp.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
                ByteBuffer in = ByteBuffer.wrap(buf, 0, p.getLength());
                if (p.getLength() < HEADER || !new String(buf, 0, 4, StandardCharsets.ISO_8859_1).equals("spdt")) {
                    System.out.println("SPEED UDP from " + p.getSocketAddress() + ": ignored " + p.getLength() + " bytes, not a spdt packet");
                    continue;
                }
                UUID id = new UUID(in.getLong(4), in.getLong(12));
                UdpClient c = clients.get(id);
                if (c == null) {
                    c = new UdpClient();
                    clients.put(id, c);
                    System.out.println("SPEED UDP new client " + id + " from " + p.getSocketAddress());
                }
                int seq = in.getInt(20);
                c.packets++;
                c.bytes += p.getLength();
                if (seq < c.maxSeq) {
                    c.outOfOrder++;
                }
                c.maxSeq = Math.max(c.maxSeq, seq);
                c.lost = Math.max(0, c.maxSeq + 1 - c.packets);
                int count = Math.max(1, Math.min(1000, in.getShort(60)));
                int size = HEADER + Math.max(0, Math.min(65507 - HEADER, in.getShort(62)));
                for (int i = 0; i < count; i++) {
                    ByteBuffer out = ByteBuffer.allocate(size);
                    out.put(buf, 0, 20);
                    out.putInt(20, ++c.replies);
                    out.putLong(24, in.getLong(24));
                    out.putInt(32, seq);
                    out.putInt(36, c.packets);
                    out.putLong(40, c.bytes);
                    out.putInt(48, c.outOfOrder);
                    out.putInt(52, c.lost);
                    udp.send(new DatagramPacket(out.array(), size, p.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!udp.isClosed()) {
                    System.out.println("SPEED UDP error: " + e);
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: SpeedTestStandIn <secret> <window-seconds> [tcpPort] [udpPort]");
            System.exit(2);
        }
        new SpeedTestStandIn(args.length > 2 ? Integer.parseInt(args[2]) : 18081,
                args.length > 3 ? Integer.parseInt(args[3]) : 18082, args[0], Integer.parseInt(args[1])).start();
    }
}
