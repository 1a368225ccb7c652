/*
 * Command-line demo that builds a live or polling connection from seven positional arguments and
 * prints every log, published, control and retract message it receives. On each CONNECTED
 * notification it subscribes to two groups and reports an app-start stat. All listeners are
 * registered before connect is called.
 */
package com.zalvora.vnelib;

public class Client {

  private static final String cliHelp = "java -jar java-vnelib.jar [-h] [<host> <port> <ident> <node> <group> <mode> <location_group>]";
  public static void main(String[] args) {

    String host = "localhost";
    int port = 4443;
    String ident = "Test";
    String node = "Client";
    String sub_node = "Test";
    String mode = "live";
    String location_node = "cmas/922 2546";

    // With no arguments or -h it prints usage and exits; otherwise all seven arguments are read by
    // position, and port must parse as an int or Integer.parseInt throws NumberFormatException.
    if (args.length < 1 || args[0].equals("-h")) {
      System.out.println(cliHelp);
      System.exit(0);
    } else {
      host = args[0];
      port = Integer.parseInt(args[1]);
      ident = args[2];
      node = args[3];
      sub_node = args[4];
      mode = args[5];
      location_node = args[6];
    }

    // Any mode other than "live" or "poll" keeps MODE_LIVE.
    int mode_setting = ConnectionSettings.MODE_LIVE;
    if (mode.equals("live")) {
      mode_setting =  ConnectionSettings.MODE_LIVE;
    } else if (mode.equals("poll")) {
      mode_setting =  ConnectionSettings.MODE_POLL;
    }
    final VNEConnection vnec =  new VNEConnection(host, port, ident, node, mode_setting);
    // Final copies let the anonymous listeners below capture values that were reassigned above.
    final String sub_node_f = sub_node;
    final String location_node_f = location_node;
    vnec.addLogMessageListener( new LogListener() {
      public void handleLogMessage(LogMessage m) {
        System.out.println(m);
      }
    });
    vnec.addPublishMessageListener( new PublishMessageListener() {
      public void handlePublishedMessage(PublishMessage m) {
        System.out.println("\nClient Received Message:");
        System.out.println("Serial: " + String.valueOf(m.item_serial));
        System.out.println("ItemId: " + m.itemid);
        System.out.println("Timestamp: " + String.valueOf(m.timestamp));
        System.out.println("Body: " + m.body);
        System.out.println("Sig: " + m.signature);
      }
    });
    vnec.addControlMessageListener( new ControlMessageListener() {
      public void handleControlMessage(ControlMessage m) {
        System.out.println("\nClient Received Control Message:");
        System.out.println("Key: " + m.key);
        System.out.println("Value: " + m.value);
      }
    });
    vnec.addRetractMessageListener( new RetractMessageListener() {
      public void handleRetractMessage(RetractMessage m) {
        System.out.println("\nClient Received Retract Message:");
        System.out.println("ItemId: " + m.itemid);
      }
    });
    vnec.addConnectionStateListener( new ConnectionStateListener() {
      public void handleConnectionStateNotification(ConnectionState m) {
        System.out.println("Connection State Change Event: " + m.toString());
        // Runs on every CONNECTED notification, so both subscriptions and the stat are sent again
        // each time one arrives; a failure is only printed.
        if (m.current_state == ConnectionState.CONNECTED)  {
          try {
            vnec.subscribe(sub_node_f);
            vnec.subscribe(location_node_f);
            // Counter stat for app starts with value 1 and count 0.
            vnec.stat(StatRequest.C_APP_STARTS, StatRequest.COUNTER, 1, 0);
          } catch (VNEException e) {
            System.out.println("Exception caught trying to login: " + e);
          }
        }
      }
    });
    // Connecting only once every listener is registered, so a CONNECTED that comes at once is not
    // missed.
    try {
      vnec.connect();
    } catch (VNEException e) {
      System.out.println("Error connecting: " + e.getMessage());
    }
  }
}
