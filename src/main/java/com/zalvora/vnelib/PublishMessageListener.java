/*
 * Callback that receives each decoded CMAS publish message.
 */
package com.zalvora.vnelib;

public interface PublishMessageListener {
	
	public void handlePublishedMessage(PublishMessage m);
	
}
