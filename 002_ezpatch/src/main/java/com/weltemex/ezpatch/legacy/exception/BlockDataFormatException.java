/*
 * Checked exception, message only; PatchInfo throws it for a bad damage value or an unlisted block
 * ID.
 */
package com.weltemex.ezpatch.legacy.exception;

public class BlockDataFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public BlockDataFormatException(String msg) {
		super(msg);
	}
}
