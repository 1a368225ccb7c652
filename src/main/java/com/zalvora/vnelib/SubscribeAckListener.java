/*
 * Callback that VNEConnection calls with each SubscribeAckMessage it emits.
 */
package com.zalvora.vnelib;

public interface SubscribeAckListener {
    public abstract void handleSubscribeAck(SubscribeAckMessage m);
}
