/*
 * A checked exception carrying a numeric error code, which is also its message text;
 * AsyncDataLoader reports that code.
 */
package com.torlatra.weather3d.utils;

public class ExceptionDataLoading extends Exception {
	private static final long serialVersionUID = 1L;
	public final int ErrorCode;
	
	public ExceptionDataLoading(int errorCode) {
		super(String.valueOf(errorCode));
		ErrorCode = errorCode;
	}
}
