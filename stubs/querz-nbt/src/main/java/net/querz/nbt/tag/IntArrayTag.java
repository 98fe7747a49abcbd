// Stand-in for net.querz.nbt.tag.IntArrayTag.
package net.querz.nbt.tag;

/**
 * Unlike the library's class: no no-argument constructor, no setValue.
 */
public class IntArrayTag extends Tag<int[]> {

	public IntArrayTag(int[] value) {
		super(value);
	}

	@Override
	public byte getID() {
		return 11;
	}
}
