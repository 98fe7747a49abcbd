/*
 * Adapts a PrintStream to the Writer interface: each write encodes the given character range with
 * the chosen charset and passes the bytes straight to the stream, while flush and close are
 * forwarded to it.
 */
package com.weltemex.ezpatch.debug;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class AutoFlashPrintStreamWriter extends Writer {
	PrintStream target;
	Charset charset;

	public AutoFlashPrintStreamWriter(PrintStream target, Charset charset) {
		this.target = target;
		this.charset = charset;
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		var chars = CharBuffer.wrap(cbuf);
		// Position and limit restrict encoding to cbuf[off, off+len).
		chars.position(off);
		chars.limit(off + len);
		var bytes = charset.encode(chars);
		target.write(bytes.array(), bytes.arrayOffset(), bytes.limit() - bytes.position());
	}

	@Override
	public void flush() throws IOException {
		target.flush();
	}

	@Override
	public void close() throws IOException {
		target.close();
	}
}
