/*
 * VNEException subtype with the same two constructors, empty or message-only.
 */
package com.zalvora.vnelib;

@SuppressWarnings("serial")
public class VNEMessageException extends VNEException {
	
	public VNEMessageException() {
		super();
	}
	public VNEMessageException(String message) {
		super(message);
	}
	
}
