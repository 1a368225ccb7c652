/*
 * Checked base exception for the library; each constructor passes straight to Exception.
 */
package com.zalvora.vnelib;

@SuppressWarnings("serial")
public class VNEException extends Exception {
	
	public VNEException() {
		super();
	}
	public VNEException(String message) {
		super(message);
	}
	
}
