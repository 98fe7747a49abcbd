// Stand-in for net.querz.nbt.tag.ByteTag.
package net.querz.nbt.tag;

/**
 * Unlike the library's class: no no-argument constructor, no setValue.
 */
public class ByteTag extends Tag<Byte> {

	public ByteTag(byte value) {
		super(value);
	}

	public ByteTag(boolean value) {
		this((byte) (value ? 1 : 0));
	}

	@Override
	public byte getID() {
		return 1;
	}
}
