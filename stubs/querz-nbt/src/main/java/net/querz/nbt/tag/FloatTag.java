// Stand-in for net.querz.nbt.tag.FloatTag.
package net.querz.nbt.tag;

/**
 * Unlike the library's class: no no-argument constructor, no setValue.
 */
public class FloatTag extends Tag<Float> {

	public FloatTag(float value) {
		super(value);
	}

	@Override
	public byte getID() {
		return 5;
	}
}
