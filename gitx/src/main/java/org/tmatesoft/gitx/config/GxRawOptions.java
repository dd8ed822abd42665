/*
 * String-level access to options by name: implementers supply the four get/set methods, and the
 * presence check and default-value lookup are built on getString.
 */
package org.tmatesoft.gitx.config;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.options.GxOptionsEditor;

/**
 * Low level access to raw git options.
 */
public interface GxRawOptions extends GxOptionsEditor {
	default boolean hasOption(@NotNull String option) {
		// An option counts as present only when getString returns non-null, so an option set to
		// null reads as absent.
		return getString(option) != null;
	}

	@Nullable
	default String getString(@NotNull String option, @Nullable String def) {
		var v = getString(option);
		return v == null ? def : v;
	}

	@Nullable
	String getString(@NotNull String option);

	void setString(@NotNull String option, @Nullable String value);

	@NotNull
	List<String> getStringList(@NotNull String option);

	void setStringList(@NotNull String option, @NotNull List<String> values);
}
