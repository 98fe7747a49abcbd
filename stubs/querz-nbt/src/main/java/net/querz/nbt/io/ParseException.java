// Stand-in for net.querz.nbt.io.ParseException: SNBT text that could not be parsed.
package net.querz.nbt.io;

public class ParseException extends Exception {

	public ParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
