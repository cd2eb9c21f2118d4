/*
 * A checked exception whose message AsyncDataLoader passes on with error code 65497.
 */
package com.torlatra.weather3d.utils;

public class ExceptionOnProviderSide extends Exception {
	private static final long serialVersionUID = 1L;
	
	public ExceptionOnProviderSide(String message) {
		super(message);
	}
}
