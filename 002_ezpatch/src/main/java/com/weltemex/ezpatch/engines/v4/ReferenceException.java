package com.weltemex.ezpatch.engines.v4;

/**
 * Thrown by Compressor.validate when node collections refer to each other in a cycle.
 */
public class ReferenceException extends RuntimeException {
	public ReferenceException() { }
	public ReferenceException(String arg0) { super(arg0); }
	public ReferenceException(Throwable arg0) { super(arg0); }
	public ReferenceException(String arg0, Throwable arg1) { super(arg0, arg1); }
}
