// Stand-in for net.querz.nbt.tag.LongTag.
package net.querz.nbt.tag;

/**
 * Unlike the library's class: no no-argument constructor, no setValue.
 */
public class LongTag extends Tag<Long> {

	public LongTag(long value) {
		super(value);
	}

	@Override
	public byte getID() {
		return 4;
	}
}
