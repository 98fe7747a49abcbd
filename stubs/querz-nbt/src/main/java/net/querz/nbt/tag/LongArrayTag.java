// Stand-in for net.querz.nbt.tag.LongArrayTag.
package net.querz.nbt.tag;

/**
 * Unlike the library's class: no no-argument constructor, no setValue.
 */
public class LongArrayTag extends Tag<long[]> {

	public LongArrayTag(long[] value) {
		super(value);
	}

	@Override
	public byte getID() {
		return 12;
	}
}
