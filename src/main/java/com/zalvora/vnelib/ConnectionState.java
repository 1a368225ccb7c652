/*
 * Wraps one connection state code; toString maps codes 1 to 4 to readable names and any other
 * value to Unknown.
 */
package com.zalvora.vnelib;

public class ConnectionState {
  /**
   * Connection reports DISCONNECTED_RETRYING before each reconnect wait, DISCONNECTED_FATAL when
   * its loop fails, and DISCONNECTED_REQUESTED when live mode stops on request.
   */
  public static int CONNECTED = 1;
  public static int DISCONNECTED_RETRYING = 2;
  public static int DISCONNECTED_FATAL = 3;
  public static int DISCONNECTED_REQUESTED = 4;

  public int current_state;

  public ConnectionState(int _current_state) {
    current_state = _current_state;
  }

  public String toString() {
    String state_str = "Unknown";
    if (current_state == CONNECTED) {
      state_str = "Connected";
    } else if (current_state == DISCONNECTED_RETRYING) {
      state_str = "Disconnected [Retrying]";
    } else if (current_state == DISCONNECTED_FATAL) {
      state_str = "Disconnected [Fatal]";
    } else if (current_state == DISCONNECTED_REQUESTED) {
      state_str = "Disconnected [Requested]";
    }

    String s = "ConnectionState (State: " + state_str + ")";
    return s;
  }
}
