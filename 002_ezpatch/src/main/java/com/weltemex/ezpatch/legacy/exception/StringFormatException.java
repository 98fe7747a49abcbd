/*
 * Checked exception, message only; StrUtil.AsBoolean throws it for a word in neither of its lists.
 */
package com.weltemex.ezpatch.legacy.exception;

public class StringFormatException extends Exception {
	private static final long serialVersionUID = 1L;

	public StringFormatException(String msg) {
		super(msg);
	}
}
