// Stand-in for net.querz.nbt.tag.ListTag.
package net.querz.nbt.tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ListTag<T extends Tag<?>> extends Tag<List<T>> implements Iterable<T> {

	/** The element class is taken for the caller's typing only; any tag may be added. */
	public ListTag(Class<? super T> typeClass) {
		// A null class passes here; the library throws NullPointerException.
		super(new ArrayList<>());
	}

	@Override
	public byte getID() {
		return 9;
	}

	public void add(T tag) {
		// Null is stored here; the library rejects it.
		getValue().add(tag);
	}

	public void addAll(Collection<T> tags) {
		getValue().addAll(tags);
	}

	public T get(int index) {
		return getValue().get(index);
	}

	@SuppressWarnings("unchecked")
	public ListTag<CompoundTag> asCompoundTagList() {
		for (T element : this) {
			if (!(element instanceof CompoundTag)) {
				throw new ClassCastException("not a list of compound tags");
			}
		}
		return (ListTag<CompoundTag>) this;
	}

	@Override
	public Iterator<T> iterator() {
		return getValue().iterator();
	}
}
