/*
 * Callback receiving each state change a connection emits.
 */
package com.zalvora.vnelib;

public interface ConnectionStateListener {
  public void handleConnectionStateNotification(ConnectionState state);
}
