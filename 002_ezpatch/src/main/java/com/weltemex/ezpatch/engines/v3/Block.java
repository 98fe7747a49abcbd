/*
 * Holds a block as an id, a metadata value in 0 to 15 and an optional NBT compound, compared by
 * value over all three. loadFrom builds one from text of the form id[@meta[@snbt]].
 */
package com.weltemex.ezpatch.engines.v3;

import java.util.Objects;

import net.querz.nbt.io.ParseException;
import net.querz.nbt.io.SNBTParser;
import net.querz.nbt.tag.CompoundTag;

/**
 * パッチソースに現れるブロックについての情報を保持するクラス
 */
public class Block {
	public static final Block AIR = new Block("air");
	public static final Block BEDROCK = new Block("bedrock");
	public static final Block NOTEBLOCK = new Block("noteblock");
	
	/**
	 * [minecraft:]stone
	 */
	String id;
	int meta;
	CompoundTag nbt;
	
	public Block(String id) { this(id, 0); }
	public Block(String id, int meta) { this(id, meta, null); }
	public Block(String id, int meta, CompoundTag nbt) {
		if(id == null) throw new NullPointerException("id");
		// The mask rejects any value outside 0 to 15: 16 leaves bit 0x10 set, and -1 leaves every
		// high bit set.
		if((meta & 0xFFFFFFF0) != 0) throw new IllegalArgumentException("meta must be in range [0, 16)");
		this.id = id;
		this.meta = meta;
		this.nbt = nbt;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof Block)) return false;
		Block casted = (Block)obj;
		if(!(
			meta == casted.meta &&
			Objects.equals(id, casted.id) &&
			Objects.equals(nbt, casted.nbt)
		)) return false;
		return true;
	}
	
	@Override
	public int hashCode() { return Objects.hash(id, meta, nbt); }
	
	@Override
	public Block clone() {
		// The id string is shared, while the NBT compound is copied through its own clone so the
		// two blocks do not share tags.
		Block retval = new Block(id, meta);
		if(nbt != null) retval.nbt = nbt.clone();
		return retval;
	}
	
	/**
	 * 渡された文字列からブロック情報を取り出して返す
	 * @throws IllegalArgumentException ブロックに想定外の数値が渡された
	 */
	static Block loadFrom(String str) {
		try {
			// The limit of 3 keeps any further '@' inside the SNBT part, so "stone@2@{a:\"x@y\"}"
			// gives id stone, meta 2 and the full compound; "stone@" gives an empty meta, which
			// fails parseInt.
			String[] split = str.split("@", 3);
			String id = split[0];
			int meta = split.length > 1 ? Integer.parseInt(split[1]) : 0;
			CompoundTag nbt = split.length > 2 ? (CompoundTag)new SNBTParser(split[2]).parse() : null;
			return new Block(id, meta, nbt);
		} catch(NumberFormatException e) {
			throw new IllegalArgumentException("メタデータは整数である必要があります", e);
		} catch(ParseException e) {
			throw new IllegalArgumentException("NBTが必要です", e);
		} catch(ClassCastException e) {
			throw new IllegalArgumentException("入力されるNBTはCompoundTagである必要があります", e);
		}
	}
}
