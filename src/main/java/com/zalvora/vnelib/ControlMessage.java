/*
 * Holds one key-value control entry with the serial and item id it arrived under; toString shows
 * only the key and value.
 */
package com.zalvora.vnelib;

public class ControlMessage {
  public String key;
  public String value;
  public long item_serial;
  public String itemid;

  public ControlMessage(String _key, String _value, long _item_serial, String _itemid) {
    key = _key;
    value = _value;
    item_serial = _item_serial;
    itemid = _itemid;
  }

  public String toString() {
    String disp = "ControlMessage (" + key + " = " + value + ")";
    return disp;
  }
}
