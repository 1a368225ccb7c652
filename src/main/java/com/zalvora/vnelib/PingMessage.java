/*
 * Records one ping event and whether it was an acknowledgement.
 */
package com.zalvora.vnelib;

public class PingMessage {

  boolean isAck;

  public PingMessage(boolean ack) {
    this.isAck = ack;
  }

  @Override
  public String toString() {
    return (this.isAck ? "Ping (Acknowledge)" : "Ping ()");
  }

}
