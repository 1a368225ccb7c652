package com.zalvora.vnelib;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.RouterStandIn;

/** The CLI job: java -cp target/classes com.zalvora.vnelib.Client ... against the router stand-in. */
public class ClientTest {

  private static final long WAIT = 10000;
  private RouterStandIn router;
  private Process cli;
  private final List<String> out = new ArrayList<String>();

  @Before
  public void setUp() throws Exception {
    router = new RouterStandIn(0);
    router.start();
  }

  @After
  public void tearDown() throws Exception {
    if (cli != null) {
      cli.destroy();
      cli.waitFor(WAIT, TimeUnit.MILLISECONDS);
    }
    router.stop();
  }

  @Test
  public void cliSubscribesSendsStatAndPrintsWhatArrives() throws Exception {
    String classes = Paths.get(Client.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    cli = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classes,
        "com.zalvora.vnelib.Client", "localhost", String.valueOf(router.getPort()), "Test", "Client",
        "config/ORG", "live", "cmas/922 2546").redirectErrorStream(true).start();
    Thread pump = new Thread(new Runnable() {
      public void run() {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(cli.getInputStream()))) {
          for (String l; (l = r.readLine()) != null; ) {
            synchronized (out) {
              out.add(l);
              out.notifyAll();
            }
          }
        } catch (Exception e) {
        }
      }
    });
    pump.setDaemon(true);
    pump.start();

    assertTrue(router.awaitLine("1 <- AUTHENTICATE role=0 Test Client", WAIT));
    assertTrue(router.awaitLine("1 <- STAT id=1000 value=1 count=0 counter", WAIT));
    awaitOut("[DEBUG] Acknowledged Group Subscribe: config/ORG");
    awaitOut("[DEBUG] Acknowledged Group Subscribe: cmas/922 2546");

    router.publishAlert("cmas/922 2546", "alert-1", 1900000000L, 1, "M-42", 1, 1, 1, 0, 1, "/cap/42", "Flash flood");
    awaitOut("ItemId: alert-1", "Timestamp: 1900000000", "Body: CMASMessage (M-42)");
    assertTrue(router.awaitLine("1 <- PUBLISH-ACK 1 alert-1", WAIT));

    router.publishControl("config/ORG", "supportUrl", "http://localhost/support");
    awaitOut("Client Received Control Message:", "Key: supportUrl", "Value: http://localhost/support");

    router.retract("alert-1");
    awaitOut("Client Received Retract Message:", "ItemId: alert-1");
    assertTrue(router.awaitLine("1 <- RETRACT-ACK 3 alert-1", WAIT));
  }

  /** Waits for the given lines to appear one after another in the CLI's output. */
  private void awaitOut(String... seq) throws InterruptedException {
    long end = System.currentTimeMillis() + WAIT;
    synchronized (out) {
      while (true) {
        for (int i = 0; i + seq.length <= out.size(); i++) {
          int k = 0;
          while (k < seq.length && out.get(i + k).equals(seq[k])) {
            k++;
          }
          if (k == seq.length) {
            return;
          }
        }
        long left = end - System.currentTimeMillis();
        assertTrue("CLI did not print " + String.join(" / ", seq) + " in:\n" + String.join("\n", out), left > 0);
        out.wait(left);
      }
    }
  }
}
