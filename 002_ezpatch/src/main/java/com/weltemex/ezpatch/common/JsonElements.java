/*
 * Wraps Gson so JSON trees can be built in one expression: the static of overloads turn Java
 * primitives, strings and element lists into Gson values, and JsonObjectBuilder chains put and
 * remove calls that route through those same overloads into one JsonObject. The builder keeps one
 * object for its whole life, so build can be called at any point, and later calls still change
 * what it returned.
 */
package com.weltemex.ezpatch.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Objects;

public class JsonElements {

	public static class JsonObjectBuilder {
		/**
		 * The object that every put and remove edits and that build hands back; it is never
		 * replaced after construction.
		 */
		JsonObject jo;

		public JsonObjectBuilder() {
			jo = new JsonObject();
		}

		public JsonObjectBuilder(JsonObject from) {
			Objects.requireNonNull(from);
			// A deep copy, so edits made through the builder leave the caller's object unchanged.
			jo = from.deepCopy();
		}

		public JsonObjectBuilder put(String key, JsonElement value) {
			// Gson keeps one value per key, so putting an existing key replaces its value instead
			// of adding a second one.
			jo.add(key, value);
			return this;
		}

		public JsonObjectBuilder put(String key, boolean value) {
			put(key, of(value));
			return this;
		}

		public JsonObjectBuilder put(String key, byte value) {
			put(key, of(value));
			return this;
		}

		public JsonObjectBuilder put(String key, short value) {
			put(key, of(value));
			return this;
		}

		public JsonObjectBuilder put(String key, int value) {
			put(key, of(value));
			return this;
		}

		public JsonObjectBuilder put(String key, long value) {
			put(key, of(value));
			return this;
		}

		public JsonObjectBuilder put(String key, float value) {
			put(key, of(value));
			return this;
		}

		public JsonObjectBuilder put(String key, double value) {
			put(key, of(value));
			return this;
		}

		public JsonObjectBuilder put(String key, String value) {
			// A null string is stored as JSON null instead of being wrapped in a primitive, so
			// put("a", (String) null) yields {"a":null}.
			if (value == null) {
				putNull(key);
			} else {
				put(key, of(value));
			}
			return this;
		}

		public JsonObjectBuilder putNull(String key) {
			put(key, ofNull());
			return this;
		}

		public JsonObjectBuilder remove(String key) {
			jo.remove(key);
			return this;
		}

		public JsonObject build() {
			return jo;
		}
	}

	private JsonElements() {
		throw new UnsupportedOperationException();
	}

	public static JsonArray of(JsonElement... values) {
		// Sized to the argument count, with elements added in argument order, so of(of(1),
		// of("x")) yields [1,"x"].
		JsonArray array = new JsonArray(values.length);
		for (JsonElement value : values) {
			array.add(value);
		}
		return array;
	}

	public static JsonPrimitive of(boolean value) {
		return new JsonPrimitive(value);
	}

	public static JsonPrimitive of(byte value) {
		return new JsonPrimitive(value);
	}

	public static JsonPrimitive of(short value) {
		return new JsonPrimitive(value);
	}

	public static JsonPrimitive of(int value) {
		return new JsonPrimitive(value);
	}

	public static JsonPrimitive of(long value) {
		return new JsonPrimitive(value);
	}

	public static JsonPrimitive of(float value) {
		return new JsonPrimitive(value);
	}

	public static JsonPrimitive of(double value) {
		return new JsonPrimitive(value);
	}

	public static JsonPrimitive of(String value) {
		return new JsonPrimitive(value);
	}

	public static JsonNull ofNull() {
		return JsonNull.INSTANCE;
	}
}
