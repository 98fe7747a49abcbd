// Part of the stand-in for net.querz.nbt: converts between this stand-in's tags and adventure-nbt's.
package net.querz.nbt.tag;

import java.util.Map;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.ByteArrayBinaryTag;
import net.kyori.adventure.nbt.ByteBinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.DoubleBinaryTag;
import net.kyori.adventure.nbt.FloatBinaryTag;
import net.kyori.adventure.nbt.IntArrayBinaryTag;
import net.kyori.adventure.nbt.IntBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.LongArrayBinaryTag;
import net.kyori.adventure.nbt.LongBinaryTag;
import net.kyori.adventure.nbt.ShortBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

/**
 * Converts tags both ways between this stub's tags and adventure-nbt's, recursing into compounds
 * and lists, and Tag's clone and toString rely on that round trip. from builds each list with a
 * null argument to ListTag's constructor, and either direction throws IllegalArgumentException for
 * a kind it has no branch for, such as adventure-nbt's end tag.
 */
public final class AdventureTags {

	private AdventureTags() {
	}

	public static Tag<?> from(BinaryTag tag) {
		if (tag instanceof CompoundBinaryTag) {
			CompoundTag result = new CompoundTag();
			for (Map.Entry<String, ? extends BinaryTag> entry : (CompoundBinaryTag) tag) {
				result.put(entry.getKey(), from(entry.getValue()));
			}
			return result;
		} else if (tag instanceof ListBinaryTag) {
			ListTag<Tag<?>> result = new ListTag<>(null);
			for (BinaryTag element : (ListBinaryTag) tag) {
				result.add(from(element));
			}
			return result;
		} else if (tag instanceof StringBinaryTag) {
			return new StringTag(((StringBinaryTag) tag).value());
		} else if (tag instanceof ByteBinaryTag) {
			return new ByteTag(((ByteBinaryTag) tag).value());
		} else if (tag instanceof ShortBinaryTag) {
			return new ShortTag(((ShortBinaryTag) tag).value());
		} else if (tag instanceof IntBinaryTag) {
			return new IntTag(((IntBinaryTag) tag).value());
		} else if (tag instanceof LongBinaryTag) {
			return new LongTag(((LongBinaryTag) tag).value());
		} else if (tag instanceof FloatBinaryTag) {
			return new FloatTag(((FloatBinaryTag) tag).value());
		} else if (tag instanceof DoubleBinaryTag) {
			return new DoubleTag(((DoubleBinaryTag) tag).value());
		} else if (tag instanceof ByteArrayBinaryTag) {
			return new ByteArrayTag(((ByteArrayBinaryTag) tag).value());
		} else if (tag instanceof IntArrayBinaryTag) {
			return new IntArrayTag(((IntArrayBinaryTag) tag).value());
		} else if (tag instanceof LongArrayBinaryTag) {
			return new LongArrayTag(((LongArrayBinaryTag) tag).value());
		}
		throw new IllegalArgumentException("unsupported tag: " + tag);
	}

	public static BinaryTag to(Tag<?> tag) {
		Object value = tag.getValue();
		switch (tag.getID()) {
		case 1: return ByteBinaryTag.byteBinaryTag((Byte) value);
		case 2: return ShortBinaryTag.shortBinaryTag((Short) value);
		case 3: return IntBinaryTag.intBinaryTag((Integer) value);
		case 4: return LongBinaryTag.longBinaryTag((Long) value);
		case 5: return FloatBinaryTag.floatBinaryTag((Float) value);
		case 6: return DoubleBinaryTag.doubleBinaryTag((Double) value);
		case 7: return ByteArrayBinaryTag.byteArrayBinaryTag((byte[]) value);
		case 8: return StringBinaryTag.stringBinaryTag((String) value);
		case 9:
			ListBinaryTag.Builder<BinaryTag> list = ListBinaryTag.builder();
			for (Tag<?> element : (ListTag<?>) tag) {
				list.add(to(element));
			}
			return list.build();
		case 10:
			CompoundBinaryTag.Builder compound = CompoundBinaryTag.builder();
			for (Map.Entry<String, Tag<?>> entry : ((CompoundTag) tag).getValue().entrySet()) {
				compound.put(entry.getKey(), to(entry.getValue()));
			}
			return compound.build();
		case 11: return IntArrayBinaryTag.intArrayBinaryTag((int[]) value);
		case 12: return LongArrayBinaryTag.longArrayBinaryTag((long[]) value);
		default: throw new IllegalArgumentException("unsupported tag: " + tag.getID());
		}
	}
}
