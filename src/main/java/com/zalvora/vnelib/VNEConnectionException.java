/*
 * VNEException subtype that VNEConnection throws when no socket is open or its DataReader cannot
 * be made.
 */
package com.zalvora.vnelib;

@SuppressWarnings("serial")
public class VNEConnectionException extends VNEException {
	
	public VNEConnectionException() {
		super();
	}
	public VNEConnectionException(String message) {
		super(message);
	}
	
}
