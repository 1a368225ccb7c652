/*
 * Callback that receives each retraction the reader emits.
 */
package com.zalvora.vnelib;

public interface RetractMessageListener {

  public void handleRetractMessage(RetractMessage rm);

}
