/*
 * Adds prefix and state reads to options; EMPTY stores nothing, so all its reads fall through to
 * the inherited defaults.
 */
package org.tmatesoft.gitx.options;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.util.error.GxException;

public interface GxObjectOptions extends GxOptions {

	GxObjectOptions EMPTY = new GxObjectOptions() {
		@Override
		public <T> T getNoDefault(@NotNull GxOption<T> option) throws GxException {
			return null;
		}
	};

	@Nullable
	default GxPath getPrefixOrNull() {
		return get(GxOption.PREFIX);
	}

	@NotNull
	default GxPath getPrefixOrRoot() {
		// Falls back to GxPath.ROOT only when neither a stored nor a default prefix exists.
		return get(GxOption.PREFIX, GxPath.ROOT);
	}

	@Nullable
	default GxPath getPrefix() {
		return getNotNull(GxOption.PREFIX);
	}

	default boolean isInitial() {
		return get(GxOption.OBJECT_STATE) == GxMetaObjectState.INITIAL;
	}

}
