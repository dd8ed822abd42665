/*
 * Object mapping kept as a plain in-memory option map that acts as its own editor. set and delete
 * change the wrapped GxPlainOptions in place, while commit returns a new mapping holding a copy of
 * the map, so later edits do not reach the committed result.
 */
package org.tmatesoft.gitx.options;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.error.GxException;

public class GxPlainObjectMapping implements GxObjectMappingEditor {
	
	public static @NotNull GxPlainObjectMapping copy(@NotNull GxObjectMapping objectMapping) {
		return new GxPlainObjectMapping(GxPlainOptions.copy(objectMapping));
	}
	
	private final @NotNull GxPlainOptions options;
	
	public GxPlainObjectMapping() {
		options = new GxPlainOptions();
	}
	
	public GxPlainObjectMapping(@NotNull GxPlainObjectMapping objectMapping) {
		options = new GxPlainOptions(objectMapping.options);
	}
	
	private GxPlainObjectMapping(@NotNull GxPlainOptions options) {
		this.options = options;
	}
	
	@Override
	public @Nullable <T> T getNoDefault(@NotNull GxOption<T> option) throws GxException {
		return options.get(option);
	}
	
	@Override
	public @NotNull <T> GxObjectMappingEditor set(@NotNull GxOption<T> option, @Nullable T value)
			throws GxException {
		options.set(option, value);
		return this;
	}
	
	@Override
	public @NotNull GxPlainObjectMapping commit() throws GxException {
		// The copy constructor builds a new HashMap, so the snapshot and this editor no longer
		// share entries.
		return new GxPlainObjectMapping(this);
	}
	
	@Override
	public void delete() throws GxException {
		options.delete();
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Any GxOptions may compare equal here, via the equals(GxOptions) overload; hashCode uses
		// getHashCode so the two stay consistent.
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
		return Objects.toString(options);
	}
}
