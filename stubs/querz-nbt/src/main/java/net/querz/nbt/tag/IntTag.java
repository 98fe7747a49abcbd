// Stand-in for net.querz.nbt.tag.IntTag.
package net.querz.nbt.tag;

/**
 * Unlike the library's class: no no-argument constructor, no setValue.
 */
public class IntTag extends Tag<Integer> {

	public IntTag(int value) {
		super(value);
	}

	@Override
	public byte getID() {
		return 3;
	}
}
