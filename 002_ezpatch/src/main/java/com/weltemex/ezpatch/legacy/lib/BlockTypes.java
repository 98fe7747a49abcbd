/*
 * Four shared BlockType instances; StrUtil.cmdgen compares by reference, so a new BlockType with
 * an equal code matches none of them.
 */
package com.weltemex.ezpatch.legacy.lib;

public class BlockTypes {
	public static final BlockType STONE = new BlockType((short) -1);
	public static final BlockType IMPALSE = new BlockType((short) 0);
	public static final BlockType CHAIN = new BlockType((short) 1);
	public static final BlockType REPEATING = new BlockType((short) 2);
}
