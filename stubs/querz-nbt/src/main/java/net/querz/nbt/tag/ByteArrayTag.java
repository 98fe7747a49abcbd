// Stand-in for net.querz.nbt.tag.ByteArrayTag.
package net.querz.nbt.tag;

/**
 * Unlike the library's class: no no-argument constructor, no setValue.
 */
public class ByteArrayTag extends Tag<byte[]> {

	public ByteArrayTag(byte[] value) {
		super(value);
	}

	@Override
	public byte getID() {
		return 7;
	}
}
