package com.zalvora.vnelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.RouterStandIn;

public class ProtocolTest {

  private static final long WAIT = 10000;
  private RouterStandIn router;
  private VNEConnection vnec;
  private final BlockingQueue<String> log = new LinkedBlockingQueue<String>();
  private final CountDownLatch connected = new CountDownLatch(1);

  @Before
  public void setUp() throws Exception {
    router = new RouterStandIn(0);
    router.start();
  }

  @After
  public void tearDown() throws Exception {
    if (vnec != null && vnec.connection_manager != null) {
      vnec.shutdown();
    }
    router.stop();
  }

  private VNEConnection connection(int mode, final String... groups) {
    ConnectionSettings cs = new ConnectionSettings("localhost", router.getPort(), "Test", "Client", mode);
    cs.heartbeatInterval = 200;
    vnec = new VNEConnection(cs);
    vnec.addLogMessageListener(new LogListener() {
      public void handleLogMessage(LogMessage m) {
        log.add(m.toString());
      }
    });
    vnec.addConnectionStateListener(new ConnectionStateListener() {
      public void handleConnectionStateNotification(ConnectionState s) {
        if (s.current_state == ConnectionState.CONNECTED) {
          connected.countDown();
          try {
            for (String g : groups) {
              vnec.subscribe(g);
            }
          } catch (VNEException e) {
            log.add(e.toString());
          }
        }
      }
    });
    return vnec;
  }

  private DataReader reader(byte[] bytes) {
    return new DataReader(new ByteArrayInputStream(bytes), connection(ConnectionSettings.MODE_LIVE));
  }

  @Test
  public void varintsAndStringsRoundTrip() throws Exception {
    assertArrayEquals(new byte[] {0}, DataMessage.generateUint(0L));
    assertArrayEquals(new byte[] {0x7f}, DataMessage.generateUint(127L));
    assertArrayEquals(new byte[] {(byte) 0x80, 0x01}, DataMessage.generateUint(128L));
    assertArrayEquals(new byte[] {(byte) 0xAC, 0x02}, DataMessage.generateUint(300L));
    char[] longText = new char[200];
    Arrays.fill(longText, 'x');
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    long[] values = {0L, 127L, 128L, 300L, 1900000000123L};
    for (long v : values) {
      b.writeBytes(DataMessage.generateUint(v));
    }
    b.writeBytes(DataMessage.serializeString("cmas/922 2546"));
    b.writeBytes(DataMessage.serializeString(new String(longText)));
    assertEquals(13, DataMessage.serializeString("cmas/922 2546")[0]);

    DataReader r = reader(b.toByteArray());
    for (long v : values) {
      assertEquals(v, r.expectVLUint());
    }
    assertEquals("cmas/922 2546", r.parseString());
    assertEquals(new String(longText), r.parseString());
  }

  @Test
  public void headerBits() {
    assertEquals(0x2A, new DataHeader(DataHeader.PUBLISH, 0, 1, 0, 0).generate()[0]);
    assertEquals((byte) 0x86, DataMessage.generateStatRequest(StatRequest.STATE, 1000, 1, 0)[0]);
    assertEquals(0x46, DataMessage.generateStatRequest(StatRequest.AVERAGE, 1000, 1, 0)[0]);
    DataHeader h = DataHeader.parse((byte) 0x86);
    assertEquals(Arrays.asList(DataHeader.STAT, 0, 0, 1), Arrays.asList(h.type, h.ack, h.u, h.d));
    h = DataHeader.parse((byte) 0x28);
    assertEquals(Arrays.asList(DataHeader.SUBSCRIBE, 1, 0, 0), Arrays.asList(h.type, h.ack, h.u, h.d));
  }

  @Test
  public void unknownFrameTypeEndsTheReader() throws Exception {
    final List<String> acks = new ArrayList<String>();
    DataReader r = reader(new byte[] {'V', 'N', 'P', '1', 0x05, 0x28, 1, 'g'});
    vnec.addSubscribeAckListener(new SubscribeAckListener() {
      public void handleSubscribeAck(SubscribeAckMessage m) {
        acks.add(m.group);
      }
    });
    r.run();
    assertEquals(0, connected.getCount());
    assertTrue(log.toString(), log.toString().contains("Unexpected message (type=5)"));
    assertTrue(acks.isEmpty());
  }

  @Test
  public void framesWrittenBeforeLoginFollowTheLoginFrames() throws Exception {
    connection(ConnectionSettings.MODE_LIVE);
    // Holding the output buffer keeps the manager thread from logging in once the socket is open.
    synchronized (vnec.output_buffer) {
      vnec.connect();
      assertTrue(connected.await(WAIT, TimeUnit.MILLISECONDS));
      vnec.subscribe("config/ORG");
    }
    assertTrue(router.awaitLine("1 -> SUBSCRIBED config/ORG", WAIT));
    assertTrue(log.contains("[DEBUG] Queued up a message since we're not logged in yet"));
    List<String> got = new ArrayList<String>();
    for (String l : router.lines()) {
      if (l.startsWith("1 <- ")) {
        got.add(l.substring(5).replaceAll("CHALLENGE .*", "CHALLENGE"));
      }
    }
    assertEquals(Arrays.asList("VNP1", "CHALLENGE", "AUTHENTICATE role=0 Test Client", "SUBSCRIBE config/ORG"), got);
  }

  @Test
  public void cmasPublishCarriesTheAlertAndKvSerialZeroIsNoKey() throws Exception {
    final BlockingQueue<PublishMessage> pubs = new LinkedBlockingQueue<PublishMessage>();
    final BlockingQueue<KVMessage> kvs = new LinkedBlockingQueue<KVMessage>();
    router.publishAlert("cmas/rmt/ORG", "alert-7", 1900000000L, CMASMessage.TYPE_RMT, "M-7",
        CMASMessage.SEVERITY_SEVERE, CMASMessage.URGENCY_EXPECTED, CMASMessage.CERTAINTY_LIKELY,
        CMASMessage.SH_RMT, CMASMessage.LANG_ENGLISH, "/cap/7", "Monthly test");
    router.setKV("config-data/ORG", "{\"a\":1}");
    connection(ConnectionSettings.MODE_LIVE, "cmas/rmt/ORG");
    vnec.addPublishMessageListener(new PublishMessageListener() {
      public void handlePublishedMessage(PublishMessage m) {
        pubs.add(m);
      }
    });
    vnec.addKVMessageListener(new KVMessageListener() {
      public void handleKVMessage(KVMessage m) {
        kvs.add(m);
      }
    });
    vnec.connect();

    PublishMessage m = pubs.poll(WAIT, TimeUnit.MILLISECONDS);
    assertNotNull(m);
    assertEquals(Arrays.asList(1L, "alert-7", 1900000000L, 0L, Arrays.asList("cmas/rmt/ORG")),
        Arrays.asList(m.item_serial, m.itemid, m.timestamp, m.priority, m.groups));
    CMASMessage c = m.body;
    assertEquals(Arrays.asList(3L, "M-7", 2L, 2L, 2L, 3L, 1L, "Monthly test", "/cap/7"),
        Arrays.asList(c.message_type, c.message_number, c.severity, c.urgency, c.certainty,
            c.special_handling, c.text_language, c.text_alert_message, c.cap_view_uri));

    vnec.kvget("config-data/ORG");
    vnec.kvget("no/such/key");
    KVMessage k = kvs.poll(WAIT, TimeUnit.MILLISECONDS);
    assertEquals(Arrays.asList("config-data/ORG", "{\"a\":1}", true), Arrays.asList(k.key, k.value, k.is_valid));
    k = kvs.poll(WAIT, TimeUnit.MILLISECONDS);
    assertEquals(Arrays.asList("no/such/key", "", false), Arrays.asList(k.key, k.value, k.is_valid));
  }

  @Test
  public void shutdownDuringTheReconnectWaitEndsTheConnection() throws Exception {
    connection(ConnectionSettings.MODE_LIVE);
    vnec.connection_settings.reconnectWaitTimeMin = 3000;
    vnec.connection_settings.reconnectWaitTimeMax = 3001;
    vnec.connect();
    assertTrue(connected.await(WAIT, TimeUnit.MILLISECONDS));
    vnec.close();
    while (!log.poll(WAIT, TimeUnit.MILLISECONDS).contains("ms to reconnect.")) {
    }
    vnec.shutdown();
    vnec.connection_manager.join(WAIT);
    assertFalse(vnec.connection_manager.isAlive());
  }

  @Test
  public void pollCycleEndsOnTheSubscribeAck() throws Exception {
    connection(ConnectionSettings.MODE_POLL, "config/ORG").connect();
    assertTrue(router.awaitLine("1 -> SUBSCRIBED config/ORG", WAIT));
    assertTrue(router.awaitLine("1 closed", WAIT));
    // the next cycle, heartbeatInterval later, connects and subscribes again
    assertTrue(router.awaitLine("2 <- SUBSCRIBE config/ORG", WAIT));
  }
}
