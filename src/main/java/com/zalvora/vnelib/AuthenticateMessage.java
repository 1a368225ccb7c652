/*
 * Value holder pairing an id with a node; toString prints both.
 */
package com.zalvora.vnelib;

public class AuthenticateMessage {
  public String id;
  public String node;

  public AuthenticateMessage(String _id, String _node) {
    id = _id;
    node = _node;
  }

  public String toString() {
    String disp = "AuthenticateMessage (" + id + ", " + node + ")";
    return disp;
  }
}
