/*
 * Turns a node's block into a FallingSand entity tag: block id and Time 1 always, Data only for a
 * nonzero damage, and TileEntityData only when the block has NBT.
 */
package com.weltemex.ezpatch.engines.v4;

import com.weltemex.ezpatch.common.Tags;

import net.querz.nbt.tag.CompoundTag;

public interface Node {
	
	default CompoundTag toNBT() {
		MCBlock block = getBlockData();
		int damage = block.getDamage();
		CompoundTag nbt = block.getNbt();
		CompoundTag root = new Tags.CompoundTagBuilder()
				.put("id", "FallingSand")
				.put("Block", block.getId())
				.put("Time", 1)
				.build();
		if (damage != 0) {
			root.put("Data", Tags.of(damage));
		}
		if (nbt != null) {
			root.put("TileEntityData", nbt);
		}
		return root;
	}
	
	MCBlock getBlockData();
	
}
