/*
 * Mutable settings for one connection; times are in milliseconds (reconnect wait 30 to 60 seconds,
 * heartbeat 5 minutes), and mode is MODE_LIVE or MODE_POLL.
 */
package com.zalvora.vnelib;

public class ConnectionSettings {
  public static int MODE_LIVE = 1;
  public static int MODE_POLL = 2;
  public String host;
  public int port;
  public String ident;
  public String node;
  public int reconnectWaitTimeMin = 30000;
  public int reconnectWaitTimeMax = 60000;
  public int heartbeatInterval = 300000;
  public int mode;
  
  public ConnectionSettings(String _host, int _port, String _ident, String _node, int _mode) {
    host = _host;
    port = _port;
    ident = _ident;
    node = _node;
    mode = _mode;
  }
}
