/*
 * Checked exception, message only; StrUtil throws it for unbalanced braces, brackets or double
 * quotes.
 */
package com.weltemex.ezpatch.legacy.exception;

public class NBTFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public NBTFormatException(String msg) {
		super(msg);
	}
}
