/*
 * Options stored in a HashMap keyed by option, serving as both a readable option set and its own
 * editor. commit snapshots the map into a new instance, and copy fills a new empty instance
 * through copyFrom.
 */
package org.tmatesoft.gitx.options;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.error.GxException;

public class GxPlainOptions implements GxOptions, GxOptionsEditor {
	
	public static GxPlainOptions copy(@NotNull GxOptions options) {
		return new GxPlainOptions().copyFrom(options);
	}
	
	private final @NotNull Map<GxOption<?>, Object> map;
	
	public GxPlainOptions() {
		map = new HashMap<>();
	}
	
	public GxPlainOptions(@NotNull GxPlainOptions options) {
		// Shallow copy: keys and values are shared, and only the map itself is new.
		map = new HashMap<>(options.map);
	}
	
	@Override
	public @NotNull <T> GxOptionsEditor set(@NotNull GxOption<T> option, @Nullable T value) throws GxException {
		// A null value is stored under its key; getNoDefault returns null for it just as it does
		// for an absent key.
		map.put(option, value);
		return this;
	}
	
	@Override
	public void delete() throws GxException {
		map.clear();
	}
	
	@Override
	public @NotNull GxOptions commit() throws GxException {
		return new GxPlainOptions(this);
	}
	
	@Override
	public @Nullable <T> T getNoDefault(@NotNull GxOption<T> option) throws GxException {
		return option.cast(map.get(option));
	}
	
	@Override
	public GxPlainOptions copyFrom(@Nullable GxOptions options) {
		// Overridden only to narrow the return type to GxPlainOptions for chaining.
		GxOptionsEditor.super.copyFrom(options);
		return this;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof GxOptions)) return false;
		GxOptions options = (GxOptions)o;
		return equals(options);
	}
	
	@Override
	public int hashCode() {
		return getHashCode();
	}
	
	@Override
	public String toString() {
		return Objects.toString(map);
	}
}
