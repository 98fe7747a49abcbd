// Stand-in for net.querz.nbt.tag.Tag (the library is served by no registry reached here).
package net.querz.nbt.tag;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Objects;

import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.TagStringIO;

public abstract class Tag<T> implements Cloneable {

	private final T value;

	protected Tag(T value) {
		this.value = Objects.requireNonNull(value);
	}

	public abstract byte getID();

	public T getValue() {
		return value;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Tag && getID() == ((Tag<?>) other).getID() && Objects.deepEquals(value, ((Tag<?>) other).value);
	}

	@Override
	public int hashCode() {
		return Arrays.deepHashCode(new Object[] { getID(), value });
	}

	/** A deep copy, made by a round trip through adventure-nbt's immutable tags. */
	@Override
	public Tag<T> clone() {
		@SuppressWarnings("unchecked")
		Tag<T> copy = (Tag<T>) AdventureTags.from(AdventureTags.to(this));
		return copy;
	}

	/** The tag as SNBT text: adventure-nbt writes compounds only, so the tag is written as the value of an empty key. */
	@Override
	public String toString() {
		try {
			String text = TagStringIO.get().asString(CompoundBinaryTag.builder().put("", AdventureTags.to(this)).build());
			return text.substring(text.indexOf(':') + 1, text.length() - 1);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
