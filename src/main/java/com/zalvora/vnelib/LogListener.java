/*
 * Callback that receives each LogMessage the library emits.
 */
package com.zalvora.vnelib;

public interface LogListener {

  public void handleLogMessage(LogMessage lm);

}
