// Stand-in for net.querz.nbt.tag.DoubleTag.
package net.querz.nbt.tag;

/**
 * Unlike the library's class: no no-argument constructor, no setValue.
 */
public class DoubleTag extends Tag<Double> {

	public DoubleTag(double value) {
		super(value);
	}

	@Override
	public byte getID() {
		return 6;
	}
}
