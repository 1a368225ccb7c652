/*
 * Callback that receives each ping event the reader emits.
 */
package com.zalvora.vnelib;

public interface PingMessageListener {

  public void handlePingMessage(PingMessage pm);

}
