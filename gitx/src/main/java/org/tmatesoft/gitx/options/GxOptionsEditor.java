/*
 * Writes option values; copyFrom moves stored values from another source key by key through the
 * type-checking static set, and commit returns the resulting options.
 */
package org.tmatesoft.gitx.options;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.error.GxException;

public interface GxOptionsEditor extends GxOptions {

	default GxOptionsEditor copyFrom(@Nullable GxOptions source) {
		return copyFrom(source, GxOption.getAllOptions());
	}

	default GxOptionsEditor copyFrom(@Nullable GxOptions source, @NotNull Collection<GxOption<?>> options) {
		if (source == null) {
			return this;
		}
		for (GxOption<?> option : options) {
			// Only stored values are read and nulls are skipped, so options missing from source
			// keep their current value here.
			final Object value = source.getNoDefault(option);
			if (value != null) {
				set(this, option, value);
			}
		}
		return this;
	}

	@NotNull
	static <T> GxOptionsEditor set(@NotNull GxOptionsEditor editor, @NotNull GxOption<T> option, @Nullable Object value) {
		// Bridges the wildcard key to the typed set; option.cast throws ClassCastException if
		// value is not of the key's class.
		return editor.set(option, option.cast(value));
	}

	@NotNull
	<T> GxOptionsEditor set(@NotNull GxOption<T> option, @Nullable T value) throws GxException;

	@NotNull
	GxOptions commit() throws GxException;

	void delete() throws GxException;

}
