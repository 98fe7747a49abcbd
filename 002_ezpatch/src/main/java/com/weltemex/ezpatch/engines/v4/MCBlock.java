/*
 * Node.toNBT reads these three values to build a falling-block entity tag.
 */
package com.weltemex.ezpatch.engines.v4;

import net.querz.nbt.tag.CompoundTag;

/**
 * ブロックのID、ダメージ値、NBTを提供する共通のインターフェイスです。
 */
public interface MCBlock {
	
	String getId();
	int getDamage();
	CompoundTag getNbt();
	
}
