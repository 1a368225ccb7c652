/*
 * Carries one retraction read from the stream: the serial and item id it names, its timestamp and
 * its signature text.
 */
package com.zalvora.vnelib;

public class RetractMessage {

	public long item_serial;
	public String itemid;
	public long timestamp;
	public String signature;

	public RetractMessage(long item_serial, String itemid, long timestamp,
			String signature) {
		this.item_serial = item_serial;
		this.itemid = itemid;
		this.timestamp = timestamp;
		this.signature = signature;
	}

	@Override
	public String toString() {
		return "RetractMessage (" + String.valueOf(item_serial) + ") ["
				+ itemid + "]";
	}

}
