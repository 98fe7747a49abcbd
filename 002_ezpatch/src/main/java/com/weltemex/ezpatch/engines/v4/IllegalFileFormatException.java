/*
 * Unchecked exception with the four standard message and cause constructors, so callers need not
 * declare it.
 */
package com.weltemex.ezpatch.engines.v4;

public class IllegalFileFormatException extends RuntimeException {
	public IllegalFileFormatException() { }
	public IllegalFileFormatException(String message) { super(message); }
	public IllegalFileFormatException(Throwable cause) { super(cause); }
	public IllegalFileFormatException(String message, Throwable cause) { super(message, cause); }
}
