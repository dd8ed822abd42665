/*
 * Reads typed option values in two layers: getNoDefault returns what is stored, and get falls back
 * to getDefaults when that is null. Presence checks, equality and hashing look only at stored
 * values across the whole option registry.
 */
package org.tmatesoft.gitx.options;

import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.error.GxException;

public interface GxOptions {

	GxOptions EMPTY = new GxOptions() {
		@Override
		public <T> T get(@NotNull GxOption<T> option) throws GxException {
			return null;
		}

		@Override
		public <T> T getNoDefault(@NotNull GxOption<T> option) throws GxException {
			return null;
		}
	};

	default @NotNull GxOptions getDefaults() {
		return EMPTY;
	}

	<T> T getNoDefault(@NotNull GxOption<T> option) throws GxException;

	/**
	 * A value that comes only from defaults counts as absent here.
	 */
	default <T> boolean has(@NotNull GxOption<T> option) {
		return getNoDefault(option) != null;
	}

	default <T> T get(@NotNull GxOption<T> option) throws GxException {
		final T value = getNoDefault(option);
		return value != null ? value : getDefaults().get(option);
	}

	/**
	 * The order is stored value, then defaults, then defaultValue.
	 */
	default <T> T get(@NotNull GxOption<T> option, @NotNull T defaultValue) throws GxException {
		final T value = get(option);
		return value != null ? value : defaultValue;
	}

	default @NotNull <T> T getNotNull(@NotNull GxOption<T> option) {
		final T result = get(option);
		if (result == null) {
			// Thrown when the option is absent from both the stored values and the defaults.
			throw new GxException("Option '%s' is missing", option.getName());
		}
		return result;
	}

	static boolean equal(@NotNull GxOptions o1, @NotNull GxOptions o2, @NotNull Collection<GxOption<?>> options) {
		for (GxOption<?> option : options) {
			final Object v1 = o1.getNoDefault(option);
			final Object v2 = o2.getNoDefault(option);
			if (!Objects.equals(v1, v2)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * An overload taking GxOptions, not an override of Object.equals, so collections that call
	 * equals never reach it.
	 */
	default boolean equals(@NotNull GxOptions options) {
		return equal(this, options, GxOption.getAllOptions());
	}

	/**
	 * Options are visited in registry order, and each step depends on the previous result, so
	 * reordering the declarations changes the hash. Like equals, it looks at stored values only.
	 */
	default int getHashCode() {
		int result = 1;
		for (GxOption<?> option : GxOption.getAllOptions()) {
			final Object value = getNoDefault(option);
			if (value != null) {
				result = 17 * result + option.hashCode();
				result = 31 * result + value.hashCode();
			}
		}
		return result;
	}

}
