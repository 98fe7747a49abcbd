/*
 * Unchecked exception that Compressor.validate throws when reference blocks form a cycle.
 */
package com.weltemex.ezpatch.engines.v4;

public class ReferenceException extends RuntimeException {
	public ReferenceException() { }
	public ReferenceException(String message) { super(message); }
	public ReferenceException(Throwable cause) { super(cause); }
	public ReferenceException(String message, Throwable cause) { super(message, cause); }
}
