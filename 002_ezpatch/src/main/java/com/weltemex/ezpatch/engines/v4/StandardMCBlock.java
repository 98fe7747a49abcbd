/*
 * Plain block value with a required id, a damage value and optional NBT; the two-argument
 * constructor leaves the NBT null, so Node.toNBT omits TileEntityData.
 */
package com.weltemex.ezpatch.engines.v4;

import net.querz.nbt.tag.CompoundTag;

public class StandardMCBlock implements MCBlock {
	
	String id;
	int damage;
	CompoundTag nbt;
	
	public StandardMCBlock(String id, int damage) {
		if (id == null) throw new NullPointerException();
		this.id = id;
		this.damage = damage;
	}
	
	public StandardMCBlock(String id, int damage, CompoundTag nbt) {
		if (id == null) throw new NullPointerException();
		this.id = id;
		this.damage = damage;
		this.nbt = nbt;
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public int getDamage() {
		return damage;
	}

	@Override
	public CompoundTag getNbt() {
		return nbt;
	}
}
