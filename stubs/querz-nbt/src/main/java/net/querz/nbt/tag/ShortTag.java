// Stand-in for net.querz.nbt.tag.ShortTag.
package net.querz.nbt.tag;

/**
 * Unlike the library's class: no no-argument constructor, no setValue.
 */
public class ShortTag extends Tag<Short> {

	public ShortTag(short value) {
		super(value);
	}

	@Override
	public byte getID() {
		return 2;
	}
}
