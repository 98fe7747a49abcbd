/*
 * Parses a block spec of the form id@damage@NBT into an ID stripped of its minecraft: prefix, a
 * damage value and optional NBT. An empty string keeps the defaults: minecraft:air, damage 0, no
 * NBT, and isEmpty true. Any other spec must name an ID in StrUtil.BLOCKID, and its NBT, if
 * present, must pass StrUtil.CheckNBTFormat.
 */
package com.weltemex.ezpatch.legacy.lib;

import com.weltemex.ezpatch.legacy.exception.BlockDataFormatException;
import com.weltemex.ezpatch.legacy.exception.NBTFormatException;

import java.util.Arrays;

public class PatchInfo {
	String id = "minecraft:air";
	short damage = 0;
	String NBT = null;
	boolean isEmpty = true;

	public PatchInfo() {}
	public PatchInfo(String FormedBlockInfo) throws BlockDataFormatException, NBTFormatException {
		this();
		if (!FormedBlockInfo.equals("")) {
			isEmpty = false;
			// format: id@damage@NBT
			String[] parts = FormedBlockInfo.split("@", 3);
			id = parts[0];
			// BLOCKID entries carry no prefix, so it is removed before lookup; e.g.
			// minecraft:stone@1 gives id stone and damage 1.
			if (id.startsWith("minecraft:")) {
				id = id.substring(10);
			}
			try {
				damage = Short.parseShort(parts[1]);
			} catch (NumberFormatException e) {
				throw new BlockDataFormatException("ダメージ値の形式が間違っています");
			} catch (ArrayIndexOutOfBoundsException e) {
				// Without an @ the damage stays 0; an empty damage part, as in stone@@{}, fails
				// parseShort and throws.
				damage = 0;
			}
			try {
				NBT = parts[2];
			} catch (ArrayIndexOutOfBoundsException e) {
				NBT = null;
			}
			if (NBT != null) {
				StrUtil.CheckNBTFormat(NBT);
			}
			if (Arrays.binarySearch(StrUtil.BLOCKID, new Block(id)) < 0) {
				throw new BlockDataFormatException("有効なブロックIDが指定されていません");
			}
		}
	}

	public String getId() {
		return id;
	}

	public short getDamage() {
		return damage;
	}

	public String getNBT() {
		return NBT;
	}

	public boolean isEmpty() {
		return isEmpty;
	}
}
