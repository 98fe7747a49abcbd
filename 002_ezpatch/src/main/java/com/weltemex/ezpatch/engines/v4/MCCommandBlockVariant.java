/*
 * Command block variant: Type supplies its id, and its damage packs the facing and the conditional
 * flag. It can be made directly, through the builder, or by subclasses that supply their own NBT.
 */
package com.weltemex.ezpatch.engines.v4;

import com.weltemex.ezpatch.common.Tags;

import java.util.Objects;

import net.querz.nbt.tag.CompoundTag;

public class MCCommandBlockVariant extends StandardMCBlock {
	/**
	 * Declaration order is the damage value, DOWN 0 through EAST 5, so reordering changes the
	 * output.
	 */
	public static enum Facing {
		DOWN,
		UP,
		NORTH,
		SOUTH,
		WEST,
		EAST
	}
	public static enum Type {
		IMPULSE("command_block"),
		CHAIN("chain_command_block"),
		REPEATING("repeating_command_block");
		private String id;
		private Type(String id) {
			this.id = id;
		}
	}
	
	/**
	 * コマンドブロックのバリエーションを段階的に作成します。
	 */
	public static class MCCommandBlockVariantBuilder {
		/**
		 * facing and type stay null until set, and build then fails with a NullPointerException.
		 */
		Facing facing;
		String command;
		Type type;
		boolean conditional;
		boolean auto;
		
		public MCCommandBlockVariantBuilder(String command) {
			if (command == null) throw new NullPointerException();
			this.command = command;
		}
		
		public MCCommandBlockVariantBuilder setFacing(Facing facing) {
			if (facing == null) throw new NullPointerException();
			this.facing = facing;
			return this;
		}
		
		public MCCommandBlockVariantBuilder setType(Type type) {
			if (type == null) throw new NullPointerException();
			this.type = type;
			return this;
		}
		
		public MCCommandBlockVariantBuilder setConditional(boolean value) {
			conditional = value;
			return this;
		}
		
		public MCCommandBlockVariantBuilder setAuto(boolean value) {
			auto = value;
			return this;
		}
		
		public MCCommandBlockVariant build() {
			return new MCCommandBlockVariant(this);
		}
	}
	
	
	
	/**
	 * Shadows StandardMCBlock's nbt, which stays null here; getNbt returns this field.
	 */
	CompoundTag nbt;
	String cmd_src;
	
	/**
	 * ビルダーの内容からコマンドブロックのバリエーションを作成します。
	 */
	private MCCommandBlockVariant(MCCommandBlockVariantBuilder builder) {
		// Damage is the facing ordinal with bit 8 set when conditional: EAST and conditional give
		// 5 | 8 = 13.
		super(	builder.type.id,
				builder.facing.ordinal() | (builder.conditional? 8 : 0));
		nbt = new CompoundTag();
		if (builder.auto) {
			nbt.put("auto", Tags.of(true));
		}
		// The builder stores the command as a plain string tag, with no source.
		nbt.put("Command", Tags.of(builder.command));
	}
	
	/**
	 * Leaves the tag empty for subclasses such as ReferenceBlock, which build their NBT in getNbt.
	 */
	protected MCCommandBlockVariant(Facing facing, Type type, boolean conditional) {
		super(	Objects.requireNonNull(type).id,
				Objects.requireNonNull(facing).ordinal() | (conditional? 8 : 0));
		this.nbt = new CompoundTag();
	}
	
	public MCCommandBlockVariant(Facing facing, String command, Type type, boolean conditional, boolean auto) {
		this(facing, command, null, type, conditional, auto);
	}
	
	public MCCommandBlockVariant(Facing facing, String command, String cmd_src, Type type, boolean conditional, boolean auto) {
		super(	Objects.requireNonNull(type).id,
				Objects.requireNonNull(facing).ordinal() | (conditional? 8 : 0));
		this.cmd_src = cmd_src;
		this.nbt = new CompoundTag();
		if (auto) {
			nbt.put("auto", Tags.of(true));
		}
		// Keeps cmd_src on the tag itself; the five-argument constructor passes null.
		nbt.put("Command", new SourcedStringTag(command, cmd_src));
	}

	@Override
	public CompoundTag getNbt() {
		return nbt;
	}
	
}
