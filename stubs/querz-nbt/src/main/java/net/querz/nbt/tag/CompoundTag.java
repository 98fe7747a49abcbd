// Stand-in for net.querz.nbt.tag.CompoundTag: named tags, kept in insertion order.
package net.querz.nbt.tag;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag extends Tag<Map<String, Tag<?>>> {

	public CompoundTag() {
		super(new LinkedHashMap<>());
	}

	@Override
	public byte getID() {
		return 10;
	}

	public Tag<?> put(String key, Tag<?> tag) {
		// Null keys and tags are stored here; the library rejects both.
		return getValue().put(key, tag);
	}

	public Tag<?> remove(String key) {
		return getValue().remove(key);
	}

	public boolean containsKey(String key) {
		return getValue().containsKey(key);
	}

	public ListTag<?> getListTag(String key) {
		return (ListTag<?>) getValue().get(key);
	}

	@Override
	public CompoundTag clone() {
		return (CompoundTag) super.clone();
	}
}
