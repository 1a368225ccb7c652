/*
 * Callback that receives each key/value message the reader emits.
 */
package com.zalvora.vnelib;

public interface KVMessageListener {

  public void handleKVMessage(KVMessage km);

}
