/*
 * Checks LegacySNBTWriter's text directly. One compound covers every number type, a string needing
 * escapes, an int array and a list. A written compound is embedded in another command and parsed
 * back with SNBTParser to an equal tree. The depth limit is tested on both sides of the boundary.
 */
package com.weltemex.ezpatch.engines.v4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import com.weltemex.ezpatch.common.Tags;

import net.querz.nbt.io.SNBTParser;
import net.querz.nbt.tag.CompoundTag;
import net.querz.nbt.tag.Tag;

class LegacySNBTWriterTest {

	static String write(Tag<?> tag, int depth) throws Exception {
		StringWriter sw = new StringWriter();
		new LegacySNBTWriter(sw).write(tag, depth);
		return sw.toString();
	}

	@Test
	void writesEveryTypeInThePre113Form() throws Exception {
		CompoundTag tag = new Tags.CompoundTagBuilder().put("b", Tags.of((byte) 1)).put("s", (short) 2).put("i", 3).put("l", 4L)
				.put("f", 0.5f).put("d", 1.5d).put("str", "say \"hi\" \\").put("ints", 1, 2).putList("list", Tags.of(1), Tags.of(2)).build();
		// The expected string fixes the key order, so it passes only while the compound iterates
		// in insertion order. The int array is written like the list, with no type prefix.
		assertEquals("{b:1b,s:2s,i:3,l:4L,f:0.5f,d:1.5d,str:\"say \\\"hi\\\" \\\\\",ints:[1,2],list:[1,2]}", write(tag, 512));
	}

	@Test
	void aWrittenCommandNestsAsAnotherCommandAndReadsBack() throws Exception {
		CompoundTag inner = new Tags.CompoundTagBuilder().put("Command", "say \"a\\b\"").build();
		CompoundTag outer = new Tags.CompoundTagBuilder().put("Command", "summon FallingSand ~ ~1 ~ " + write(inner, 512)).build();
		CompoundTag read = (CompoundTag) new SNBTParser(write(outer, 512)).parse();
		assertEquals(outer, read);
	}

	@Test
	void nestingDeeperThanTheLimitFails() throws Exception {
		CompoundTag tag = new CompoundTag();
		tag.put("a", new Tags.CompoundTagBuilder().put("b", new CompoundTag()).build());
		assertEquals("{a:{b:{}}}", write(tag, 2));
		assertThrows(IllegalArgumentException.class, () -> write(tag, 1));
	}
}
