/*
 * Command block whose command is generated from another node collection: each getNbt call runs a
 * fresh Compressor over nodes at the stored coordinates, so the nested summon command is validated
 * and length-capped like the outer one.
 */
package com.weltemex.ezpatch.engines.v4;

import com.weltemex.ezpatch.common.Tags;

import java.util.Collection;

import net.querz.nbt.tag.CompoundTag;

/**
 * 他の関数系に繋げられるコマンドブロックの機能です。
 */
public class ReferenceBlock extends MCCommandBlockVariant {
	
	Collection<Node> nodes;
	String coordinates;
	boolean auto;
	
	public ReferenceBlock(Facing facing, Collection<Node> nodes, Type type, boolean conditional, boolean auto) {
		this(facing, nodes, "~ ~1 ~", type, conditional, auto);
	}
	
	public ReferenceBlock(Facing facing, Collection<Node> nodes, String coordinates, Type type, boolean conditional, boolean auto) {
		super(facing, type, conditional);
		this.nodes = nodes;
		this.coordinates = coordinates;
		this.auto = auto;
	}
	
	@Override
	public CompoundTag getNbt() {
		CompoundTag tag = new CompoundTag();
		Compressor compressor = new Compressor(nodes);
		compressor.setCoordinates(coordinates);
		tag.put("Command", Tags.of(compressor.getResult()));
		// auto is kept in this class because the inherited constructor it calls does not store it.
		if (auto) tag.put("auto", Tags.of(true));
		return tag;
	}

}
