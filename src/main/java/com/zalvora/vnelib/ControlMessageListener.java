/*
 * Callback that receives each control message a connection delivers.
 */
package com.zalvora.vnelib;

public interface ControlMessageListener {
  public void handleControlMessage(ControlMessage m);
}
