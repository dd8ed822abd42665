/*
 * Writes the two options, PREFIX and OBJECT_STATE, that the object option reads use, with set
 * narrowed so the setters chain.
 */
package org.tmatesoft.gitx.options;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.util.error.GxException;

public interface GxObjectOptionsEditor extends GxOptionsEditor, GxObjectOptions {

	@NotNull
	<T> GxObjectOptionsEditor set(@NotNull GxOption<T> option, @Nullable T value) throws GxException;

	@NotNull
	default GxObjectOptionsEditor setPrefix(@Nullable GxPath prefix) {
		return set(GxOption.PREFIX, prefix);
	}

	@NotNull
	default GxObjectOptionsEditor setInitial() {
		// isInitial reads this back through get, and a stored value wins over defaults, so it then
		// returns true.
		return set(GxOption.OBJECT_STATE, GxMetaObjectState.INITIAL);
	}

}
