/*
 * Builds NBT tags from the Querz library. Each static of overload maps one Java value or array to
 * its matching tag class, and listOf makes a typed list tag. CompoundTagBuilder chains puts that
 * route through those factories into one CompoundTag, and build returns the same instance the
 * builder keeps editing.
 */
package com.weltemex.ezpatch.common;

import java.util.Arrays;

import net.querz.nbt.tag.ByteArrayTag;
import net.querz.nbt.tag.ByteTag;
import net.querz.nbt.tag.CompoundTag;
import net.querz.nbt.tag.DoubleTag;
import net.querz.nbt.tag.FloatTag;
import net.querz.nbt.tag.IntArrayTag;
import net.querz.nbt.tag.IntTag;
import net.querz.nbt.tag.ListTag;
import net.querz.nbt.tag.LongArrayTag;
import net.querz.nbt.tag.LongTag;
import net.querz.nbt.tag.ShortTag;
import net.querz.nbt.tag.StringTag;
import net.querz.nbt.tag.Tag;

public class Tags {

	public static class CompoundTagBuilder {
		CompoundTag tag;

		public CompoundTagBuilder() {
			tag = new CompoundTag();
		}

		public CompoundTagBuilder put(String key, Tag<?> value) {
			tag.put(key, value);
			return this;
		}

		/**
		 * Varargs overloads sit beside the scalar ones, so put("a", 1) picks the int overload and
		 * gives an IntTag, while put("a", 1, 2) gives an IntArrayTag of length 2; long works the
		 * same way.
		 */
		public CompoundTagBuilder put(String key, byte... values) {
			tag.put(key, Tags.of(values));
			return this;
		}
		
		public CompoundTagBuilder put(String key, boolean value) {
			tag.put(key, Tags.of(value));
			return this;
		}

		public CompoundTagBuilder put(String key, double value) {
			tag.put(key, Tags.of(value));
			return this;
		}

		public CompoundTagBuilder put(String key, float value) {
			tag.put(key, Tags.of(value));
			return this;
		}

		public CompoundTagBuilder put(String key, int... values) {
			tag.put(key, Tags.of(values));
			return this;
		}

		public CompoundTagBuilder put(String key, int value) {
			tag.put(key, Tags.of(value));
			return this;
		}

		public CompoundTagBuilder put(String key, long... values) {
			tag.put(key, Tags.of(values));
			return this;
		}

		public CompoundTagBuilder put(String key, long value) {
			tag.put(key, Tags.of(value));
			return this;
		}

		public CompoundTagBuilder put(String key, short value) {
			tag.put(key, Tags.of(value));
			return this;
		}

		public CompoundTagBuilder put(String key, String value) {
			tag.put(key, Tags.of(value));
			return this;
		}

		@SafeVarargs
		public final <T extends Tag<?>> CompoundTagBuilder putList(String key, T... values) {
			tag.put(key, listOf(values));
			return this;
		}

		public CompoundTag build() {
			return tag;
		}
	}

	private Tags() {
		throw new UnsupportedOperationException();
	}

	@SafeVarargs
	public static <T extends Tag<?>> ListTag<T> listOf(T... values) {
		@SuppressWarnings("unchecked")
		ListTag<T> lt = new ListTag<>((Class<T>) (values.getClass().getComponentType()));
		lt.addAll(Arrays.asList(values));
		return lt;
	}

	public static ByteArrayTag of(byte... values) {
		return new ByteArrayTag(values);
	}

	public static ByteTag of(byte value) {
		return new ByteTag(value);
	}

	public static ByteTag of(boolean value) {
		// NBT has no boolean type, so the flag is stored as a byte tag.
		return new ByteTag(value);
	}

	public static DoubleTag of(double value) {
		return new DoubleTag(value);
	}

	public static FloatTag of(float value) {
		return new FloatTag(value);
	}

	public static IntArrayTag of(int... values) {
		return new IntArrayTag(values);
	}

	public static IntTag of(int value) {
		return new IntTag(value);
	}

	public static LongArrayTag of(long... values) {
		return new LongArrayTag(values);
	}

	public static LongTag of(long value) {
		return new LongTag(value);
	}

	public static ShortTag of(short value) {
		return new ShortTag(value);
	}

	public static StringTag of(String value) {
		return new StringTag(value);
	}
}
