/*
 * Holds one key/value pair read from the stream; DataReader sets is_valid from whether the message
 * serial is non-zero.
 */
package com.zalvora.vnelib;

public class KVMessage {

  public String key;
  public String value;
  public boolean is_valid;

  public KVMessage(String key, String value, boolean is_valid) {
    this.key = key;
    this.value = value;
    this.is_valid = is_valid;
  }

  @Override
  public String toString() {
    return "KVMessage (" + this.key + ": " + this.value + ")";
  }

}
