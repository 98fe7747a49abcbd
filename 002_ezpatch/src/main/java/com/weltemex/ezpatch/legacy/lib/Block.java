/*
 * Wraps a block ID so that StrUtil.BLOCKID entries sort and binary-search by the ID's String
 * order.
 */
package com.weltemex.ezpatch.legacy.lib;

public class Block implements Comparable<Block> {
	String ID;

	public Block(String id) {
		ID = id;
	}

	public int compareTo(Block o) {
		return ID.compareTo(o.ID);
	}
}
