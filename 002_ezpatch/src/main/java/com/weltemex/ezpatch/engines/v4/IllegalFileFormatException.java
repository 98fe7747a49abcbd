package com.weltemex.ezpatch.engines.v4;

/**
 * Unchecked; each constructor passes message and cause straight to RuntimeException.
 */
public class IllegalFileFormatException extends RuntimeException {
	public IllegalFileFormatException() { }
	public IllegalFileFormatException(String arg0) { super(arg0); }
	public IllegalFileFormatException(Throwable arg0) { super(arg0); }
	public IllegalFileFormatException(String arg0, Throwable arg1) { super(arg0, arg1); }
}
