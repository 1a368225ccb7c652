/*
 * A small working stand-in for the VNE router, written from the client's side of the protocol
 * (com.zalvora.vnelib: DataMessage, DataHeader, DataReader, VNEConnection). It is not the real
 * router; it does what the client code expects of one.
 *
 * It listens on a TCP port (argument, default 4443; 0 picks a free one). Per client it sends VNP1,
 * reads the client's VNP1, CHALLENGE and AUTHENTICATE, then answers SUBSCRIBE (28 group, then every
 * item queued for the group), UNSUBSCRIBE (29), PING (27) and KV get (0D KEYVALUE), and logs STAT,
 * ping acks and publish/retract acks. An item published to a group goes to every client subscribed
 * to it and stays queued for the group until it is retracted. Item serials increase.
 * Every frame it gets or sends is printed as one line, e.g. "1 <- SUBSCRIBE cmas/922 2546"
 * (1 = the client's number, <- from the client, -> to it).
 *
 * Input, one command a line on standard input (a token in double quotes may hold spaces; the last
 * argument is the rest of the line):
 *   alert <group> <itemid> <expiry-epoch-seconds|+secondsFromNow> <message_type> <message_number>
 *         <severity> <urgency> <certainty> <special_handling> <language> <cap_view_uri> <text...>
 *   control <group> <key> <value...>      (itemid "<group>:<key>", body = the value's bytes)
 *   kv <key> <value...>                   kvfile <key> <path>   (value = the file's text)
 *   retract <itemid>                      ping (sends 07 to every client)          quit
 * Start: java -cp target/classes stubs.RouterStandIn 4443
 * Tests use the same calls as public methods, and lines()/awaitLine() to see what the client did.
 */
package stubs;

import com.zalvora.vnelib.DataHeader;
import com.zalvora.vnelib.DataMessage;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class RouterStandIn {

  private final int requestedPort;
  private ServerSocket server;
  private final List<Peer> peers = new CopyOnWriteArrayList<Peer>();
  private final AtomicInteger peerCount = new AtomicInteger();
  private final List<String> lines = new ArrayList<String>();
  /** itemid -> item, in publish order; guarded by this. */
  private final Map<String, Item> queue = new LinkedHashMap<String, Item>();
  /** key -> (serial, value). */
  private final Map<String, Map.Entry<Long, String>> kv = new ConcurrentHashMap<String, Map.Entry<Long, String>>();
  private long serial = 0;

  private Thread acceptor;

  public RouterStandIn(int port) {
    requestedPort = port;
  }

  public void start() throws IOException {
    server = new ServerSocket(requestedPort);
    acceptor = new Thread(new Runnable() {
      public void run() {
        try {
          while (true) {
            Peer p = new Peer(server.accept(), peerCount.incrementAndGet());
            peers.add(p);
            new Thread(p).start();
          }
        } catch (IOException e) {
          // the server socket was closed by stop()
        }
      }
    }, "router-accept");
    acceptor.start();
    log("listening on port " + getPort());
  }

  public int getPort() {
    return server.getLocalPort();
  }

  public void stop() {
    try {
      server.close();
      // the port is free only once the thread blocked in accept() has left it
      acceptor.join(2000);
    } catch (IOException | InterruptedException e) {
    }
    for (Peer p : peers) {
      p.close();
    }
  }

  public void publishAlert(String group, String itemid, long expiry, long messageType, String messageNumber,
      long severity, long urgency, long certainty, long specialHandling, long language,
      String capViewUri, String text) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.writeBytes(DataMessage.generateUint(messageType));
    b.writeBytes(DataMessage.serializeString(messageNumber));
    for (long v : new long[] {severity, urgency, certainty, specialHandling, language}) {
      b.writeBytes(DataMessage.generateUint(v));
    }
    b.writeBytes(DataMessage.serializeString(text));
    b.writeBytes(DataMessage.serializeString(capViewUri));
    publish(group, itemid, expiry, b.toByteArray());
  }

  /** Returns the itemid, "<group>:<key>", which retract() takes. */
  public String publishControl(String group, String key, String value) {
    String itemid = group + ":" + key;
    publish(group, itemid, System.currentTimeMillis() / 1000, value.getBytes());
    return itemid;
  }

  public void setKV(String key, String value) {
    synchronized (this) {
      kv.put(key, Map.entry(++serial, value));
    }
    log("kv " + key + " set (" + value.length() + " chars)");
  }

  public synchronized boolean retract(String itemid) {
    Item it = queue.remove(itemid);
    if (it == null) {
      log("retract: no queued item " + itemid);
      return false;
    }
    byte[] f = frame(DataHeader.RETRACT, 0, DataMessage.generateUint(++serial), DataMessage.serializeString(itemid),
        DataMessage.generateUint(System.currentTimeMillis() / 1000), DataMessage.serializeString(""));
    for (Peer p : peers) {
      if (p.groups.contains(it.group)) {
        p.send(f, "RETRACT " + serial + " " + itemid);
      }
    }
    return true;
  }

  public void ping() {
    for (Peer p : peers) {
      p.send(frame(DataHeader.PING, 0), "PING");
    }
  }

  /** Every line printed so far, oldest first. */
  public List<String> lines() {
    synchronized (lines) {
      return new ArrayList<String>(lines);
    }
  }

  /** Waits at most timeoutMs for a line containing the text; true if one came. */
  public boolean awaitLine(String contains, long timeoutMs) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMs;
    synchronized (lines) {
      while (true) {
        for (String l : lines) {
          if (l.contains(contains)) {
            return true;
          }
        }
        long left = end - System.currentTimeMillis();
        if (left <= 0) {
          return false;
        }
        lines.wait(left);
      }
    }
  }

  private void log(String line) {
    System.out.println(line);
    synchronized (lines) {
      lines.add(line);
      lines.notifyAll();
    }
  }

  private synchronized void publish(String group, String itemid, long timestamp, byte[] body) {
    Item it = new Item();
    it.serial = ++serial;
    it.group = group;
    byte[] len = DataMessage.generateUint((long) body.length);
    it.frame = frame(DataHeader.PUBLISH, 0, DataMessage.generateUint(it.serial), DataMessage.serializeString(itemid),
        DataMessage.generateUint(timestamp), DataMessage.generateUint(0L), DataMessage.generateUint(1L),
        DataMessage.serializeString(group), len, body, DataMessage.serializeString(""));
    it.text = "PUBLISH " + it.serial + " " + itemid + " " + group + " ts=" + timestamp + " body=" + body.length + "B";
    queue.remove(itemid);
    queue.put(itemid, it);
    for (Peer p : peers) {
      if (p.groups.contains(group)) {
        p.send(it.frame, it.text);
      }
    }
  }

  private synchronized void subscribed(Peer p, String group) {
    p.groups.add(group);
    p.send(frame(DataHeader.SUBSCRIBE, 1, DataMessage.serializeString(group)), "SUBSCRIBED " + group);
    for (Item it : queue.values()) {
      if (it.group.equals(group)) {
        p.send(it.frame, it.text);
      }
    }
  }

  private static byte[] frame(int type, int ack, byte[]... parts) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.writeBytes(new DataHeader(type, 0, ack, 0, 0).generate());
    for (byte[] part : parts) {
      b.writeBytes(part);
    }
    return b.toByteArray();
  }

  private static class Item {
    long serial;
    String group;
    byte[] frame;
    String text;
  }

  private class Peer implements Runnable {
    final Socket socket;
    final int n;
    final Set<String> groups = ConcurrentHashMap.newKeySet();
    DataInputStream in;

    Peer(Socket s, int number) {
      socket = s;
      n = number;
    }

    public void run() {
      try {
        in = new DataInputStream(socket.getInputStream());
        send("VNP1".getBytes(), "VNP1");
        byte[] vnp1 = new byte[4];
        in.readFully(vnp1);
        log(n + " <- " + new String(vnp1));
        while (frame()) {
        }
      } catch (IOException e) {
        // the client hung up
      }
      close();
      peers.remove(this);
      log(n + " closed");
    }

    /** Reads and handles one frame; false on a frame type the client never sends. */
    private boolean frame() throws IOException {
      DataHeader h = DataHeader.parse(in.readByte());
      if (h.type == DataHeader.CHALLENGE) {
        log(n + " <- CHALLENGE " + str());
      } else if (h.type == DataHeader.AUTHENTICATE) {
        int role = in.readByte();
        log(n + " <- AUTHENTICATE role=" + role + " " + str() + " " + str());
      } else if (h.type == DataHeader.SUBSCRIBE && h.ack == 0) {
        String g = str();
        log(n + " <- SUBSCRIBE " + g);
        subscribed(this, g);
      } else if (h.type == DataHeader.UNSUBSCRIBE && h.ack == 0) {
        String g = str();
        log(n + " <- UNSUBSCRIBE " + g);
        groups.remove(g);
        send(RouterStandIn.frame(DataHeader.UNSUBSCRIBE, 1, DataMessage.serializeString(g)), "UNSUBSCRIBED " + g);
      } else if (h.type == DataHeader.PING && h.ack == 0) {
        log(n + " <- PING");
        send(RouterStandIn.frame(DataHeader.PING, 1), "PING-ACK");
      } else if (h.type == DataHeader.PING) {
        log(n + " <- PING-ACK");
      } else if (h.type == DataHeader.KEYVALUE && h.ack == 0) {
        String key = str();
        log(n + " <- KV " + key);
        Map.Entry<Long, String> v = kv.getOrDefault(key, Map.entry(0L, ""));
        send(RouterStandIn.frame(DataHeader.KEYVALUE, 0, DataMessage.generateUint(0L), DataMessage.generateUint(v.getKey()),
            DataMessage.serializeString(key), DataMessage.serializeString(v.getValue()), DataMessage.serializeString("")),
            "KEYVALUE " + v.getKey() + " " + key);
      } else if (h.type == DataHeader.STAT && h.ack == 0) {
        String kind = h.d == 1 ? "state" : h.u == 1 ? "average" : "counter";
        log(n + " <- STAT id=" + uint() + " value=" + uint() + " count=" + uint() + " " + kind);
      } else if (h.type == DataHeader.PUBLISH && h.ack == 1) {
        log(n + " <- PUBLISH-ACK " + uint() + " " + str());
      } else if (h.type == DataHeader.RETRACT && h.ack == 1) {
        log(n + " <- RETRACT-ACK " + uint() + " " + str());
      } else {
        log(n + " <- unexpected frame type " + h.type + " ack " + h.ack + "; closing");
        return false;
      }
      return true;
    }

    private long uint() throws IOException {
      long v = 0;
      int shift = 0;
      int b;
      do {
        b = in.readByte();
        v = DataMessage.parseUint(new byte[] {(byte) b}, v, shift);
        shift += 7;
      } while ((b & 0x80) != 0);
      return v;
    }

    private String str() throws IOException {
      byte[] b = new byte[(int) uint()];
      in.readFully(b);
      return new String(b);
    }

    synchronized void send(byte[] bytes, String text) {
      try {
        log(n + " -> " + text);
        OutputStream out = socket.getOutputStream();
        out.write(bytes);
        out.flush();
      } catch (IOException e) {
        log(n + " -> " + text + " failed: " + e.getMessage());
      }
    }

    void close() {
      try {
        socket.close();
      } catch (IOException e) {
      }
    }
  }

  /** Splits off n-1 tokens (double quotes keep spaces) and the rest of the line as the nth. */
  private static String[] split(String line, int n) {
    String[] out = new String[n];
    int i = 0;
    for (int k = 0; k < n; k++) {
      while (i < line.length() && line.charAt(i) == ' ') {
        i++;
      }
      if (k == n - 1) {
        out[k] = line.substring(i);
      } else if (i < line.length() && line.charAt(i) == '"') {
        int e = line.indexOf('"', i + 1);
        if (e < 0) {
          throw new IllegalArgumentException("unclosed quote");
        }
        out[k] = line.substring(i + 1, e);
        i = e + 1;
      } else {
        int e = line.indexOf(' ', i);
        e = e < 0 ? line.length() : e;
        out[k] = line.substring(i, e);
        i = e;
      }
    }
    return out;
  }

  private void command(String line) throws IOException {
    String cmd = split(line.trim(), 2)[0];
    if (cmd.equals("alert")) {
      String[] a = split(line.trim(), 13);
      long expiry = a[3].startsWith("+") ? System.currentTimeMillis() / 1000 + Long.parseLong(a[3].substring(1))
          : Long.parseLong(a[3]);
      publishAlert(a[1], a[2], expiry, Long.parseLong(a[4]), a[5], Long.parseLong(a[6]), Long.parseLong(a[7]),
          Long.parseLong(a[8]), Long.parseLong(a[9]), Long.parseLong(a[10]), a[11], a[12]);
    } else if (cmd.equals("control")) {
      String[] a = split(line.trim(), 4);
      publishControl(a[1], a[2], a[3]);
    } else if (cmd.equals("kv")) {
      String[] a = split(line.trim(), 3);
      setKV(a[1], a[2]);
    } else if (cmd.equals("kvfile")) {
      String[] a = split(line.trim(), 3);
      setKV(a[1], new String(Files.readAllBytes(Paths.get(a[2])), StandardCharsets.UTF_8));
    } else if (cmd.equals("retract")) {
      retract(split(line.trim(), 2)[1]);
    } else if (cmd.equals("ping")) {
      ping();
    } else if (!cmd.isEmpty()) {
      log("unknown command: " + cmd);
    }
  }

  public static void main(String[] args) throws IOException {
    RouterStandIn router = new RouterStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 4443);
    router.start();
    BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
    String line;
    // At the end of input the router keeps serving; only "quit" stops it.
    while ((line = stdin.readLine()) != null) {
      if (line.trim().equals("quit")) {
        router.stop();
        return;
      }
      try {
        router.command(line);
      } catch (RuntimeException e) {
        router.log("bad command (" + e + "): " + line);
      }
    }
  }
}
