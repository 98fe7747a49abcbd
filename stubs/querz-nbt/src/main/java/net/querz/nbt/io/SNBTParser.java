// Stand-in for net.querz.nbt.io.SNBTParser: the parsing is handed to adventure-nbt.
package net.querz.nbt.io;

import java.io.IOException;

import net.kyori.adventure.nbt.TagStringIO;
import net.querz.nbt.tag.AdventureTags;
import net.querz.nbt.tag.Tag;

public class SNBTParser {

	private final String text;

	public SNBTParser(String text) {
		this.text = text;
	}

	public Tag<?> parse() throws ParseException {
		try {
			// Accepts only a top-level compound; Querz's SNBTParser parses any tag.
			return AdventureTags.from(TagStringIO.builder().acceptLegacy(true).build().asCompound(text));
		} catch (IOException | RuntimeException e) {
			throw new ParseException(e.getMessage(), e);
		}
	}
}
