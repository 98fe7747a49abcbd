/*
 * Holds a short type code; StrUtil.cmdgen tells instances apart by reference, not by this code.
 */
package com.weltemex.ezpatch.legacy.lib;

public class BlockType {
	short type;
	public BlockType(short typeId) {
		this.type = typeId;
	}
}
