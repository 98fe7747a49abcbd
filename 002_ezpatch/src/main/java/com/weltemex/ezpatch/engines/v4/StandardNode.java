/*
 * Wraps one non-null block as a node and uses Node's default falling-block conversion.
 */
package com.weltemex.ezpatch.engines.v4;

public class StandardNode implements Node {
	MCBlock block;
	public StandardNode(MCBlock block) {
		if (block == null) throw new NullPointerException();
		this.block = block;
	}
	@Override
	public MCBlock getBlockData() {
		return block;
	}
}
