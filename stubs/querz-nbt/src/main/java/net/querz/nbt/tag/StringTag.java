// Stand-in for net.querz.nbt.tag.StringTag.
package net.querz.nbt.tag;

/**
 * Unlike the library's class: no no-argument constructor, no setValue.
 */
public class StringTag extends Tag<String> {

	public StringTag(String value) {
		super(value);
	}

	@Override
	public byte getID() {
		return 8;
	}
}
