/*
 * Carries one CMAS publish item as DataReader decodes it: serial, item id, timestamp, group names,
 * parsed body, signature text and priority.
 */
package com.zalvora.vnelib;

import java.util.ArrayList;

public class PublishMessage {

	public long item_serial;
	public String itemid;
	public long timestamp;
	/**
	 * Raw list; DataReader fills it with String group names in wire order.
	 */
	public ArrayList groups;
	public CMASMessage body;
	public String signature;
	public long priority;

	public PublishMessage(long item_serial, String itemid, long timestamp,
			ArrayList groups, CMASMessage body, String signature, long priority) {
		this.item_serial = item_serial;
		this.itemid = itemid;
		this.timestamp = timestamp;
		this.groups = groups;
		this.body = body;
		this.signature = signature;
		this.priority = priority;
	}

	@Override
	public String toString() {
		return "PublishedMessage (" + String.valueOf(item_serial) + ") ["
				+ itemid + "]";
	}

}
