/*
 * Walks a Querz tag tree depth first and writes it straight to the given Writer, choosing the form
 * by tag ID. IDs 1 to 6 print the value followed by the suffix from SUFFIXES. IDs 9 and 10 recurse
 * one level deeper, with commas between items. Any other ID is read as an array and written as a
 * bracketed list. Depth is checked as each tag is entered, so a failure leaves the text already
 * written in the Writer.
 */
package com.weltemex.ezpatch.engines.v4;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.Map;

import net.querz.nbt.tag.CompoundTag;
import net.querz.nbt.tag.ListTag;
import net.querz.nbt.tag.Tag;

/**
 * 1.13以前のコマンドが読めるNBT文字列を書き出すライターです。
 * キーは引用符なし、文字列は二重引用符で囲み \ と " をエスケープするため、圧縮済みのコマンドを別のブロックのCommandへ何重にも入れられます。
 */
public class LegacySNBTWriter {

	/** The suffix of each number type, by tag ID: byte 1 to double 6; an int has none. */
	private static final String[] SUFFIXES = { null, "b", "s", "", "L", "f", "d" };

	Writer writer;

	public LegacySNBTWriter(Writer writer) {
		this.writer = writer;
	}

	/**
	 * @throws IllegalArgumentException 入れ子がmaxDepthより深い場合
	 */
	public void write(Tag<?> tag, int maxDepth) throws IOException {
		write(tag, maxDepth, 0);
	}

	private void write(Tag<?> tag, int maxDepth, int depth) throws IOException {
		// The root is depth 0. In {a:{b:{}}} the innermost compound is at depth 2, so maxDepth 2
		// passes and maxDepth 1 throws there.
		if (maxDepth < depth) {
			throw new IllegalArgumentException(String.format("NBTの入れ子が深すぎます (最大 %s)", maxDepth));
		}
		Object value = tag.getValue();
		switch (tag.getID()) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			writer.write(value + SUFFIXES[tag.getID()]);
			break;
		case 8:
			writer.write('"');
			// Backslashes are doubled first, because escaping quotes first would double the
			// backslash each quote has just gained.
			writer.write(((String) value).replace("\\", "\\\\").replace("\"", "\\\""));
			writer.write('"');
			break;
		case 9:
			writer.write('[');
			for (Iterator<? extends Tag<?>> iterator = ((ListTag<?>) tag).iterator(); iterator.hasNext();) {
				write(iterator.next(), maxDepth, depth + 1);
				if (iterator.hasNext()) writer.write(',');
			}
			writer.write(']');
			break;
		case 10:
			writer.write('{');
			for (Iterator<Map.Entry<String, Tag<?>>> iterator = ((CompoundTag) tag).getValue().entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, Tag<?>> entry = iterator.next();
				writer.write(entry.getKey());
				writer.write(':');
				write(entry.getValue(), maxDepth, depth + 1);
				if (iterator.hasNext()) writer.write(',');
			}
			writer.write('}');
			break;
		default:
			// 配列は数値のリストとして書き出す
			writer.write('[');
			for (int i = 0, length = Array.getLength(value); i < length; i++) {
				if (i != 0) writer.write(',');
				writer.write(String.valueOf(Array.get(value, i)));
			}
			writer.write(']');
		}
	}
}
