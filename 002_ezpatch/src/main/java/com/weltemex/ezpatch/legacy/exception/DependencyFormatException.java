/*
 * Checked exception, message only; PatchDependency throws it for missing or non-numeric
 * coordinates or a disallowed empty filter.
 */
package com.weltemex.ezpatch.legacy.exception;

public class DependencyFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public DependencyFormatException(String msg) {
		super(msg);
	}
}
