/*
 * String tag that also carries the source text of a command; it reports ID 8, the NBT string tag
 * type.
 */
package com.weltemex.ezpatch.engines.v4;

import net.querz.nbt.tag.StringTag;

public class SourcedStringTag extends StringTag {
	public static final byte ID = 8;
	String source;
	public SourcedStringTag(String value, String source) {
		super(value);
		this.source = source;
	}
	@Override
	public byte getID() {
		return ID;
	}
	/**
	 * @return source of string
	 */
	public String getSource() {
		return source;
	}
}
