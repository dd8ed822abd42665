/*
 * Fluent editor for ref action settings. Every setter goes through set, whose override here
 * returns GxRefActionOptionsEditor so that calls chain, and sync, pull and push move to the editor
 * of another action type through getRefActionOptions. The ifRef variants lead to a wildcard
 * editor, and commit returns the edited options as a GxRefActionOptionsEditor.
 */
package org.tmatesoft.gitx.options;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.options.ref.GxMergeType;
import org.tmatesoft.gitx.options.ref.GxRefWildcard;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.event.GxProgressMonitor;

public interface GxRefActionOptionsEditor extends GxRefActionOptions, GxOptionsEditor {
	
	default @NotNull GxRefActionOptionsEditor setMergeStrategy(@Nullable GxMergeType mergeStrategy) {
		// A null strategy is passed through to set unchanged.
		return set(GxOption.MERGE_TYPE, mergeStrategy);
	}
	
	default @NotNull GxRefActionOptionsEditor rebase() {
		return setMergeStrategy(GxMergeType.REBASE);
	}
	
	default @NotNull GxRefActionOptionsEditor subtree() {
		return setMergeStrategy(GxMergeType.SUBTREE);
	}
	
	default @NotNull GxRefActionOptionsEditor setSquashRule(GxSquashRule squashRule) {
		return set(GxOption.SQUASH, squashRule);
	}
	
	default @NotNull GxRefActionOptionsEditor setSquashType(GxSquashRule.Type type) {
		// Builds a rule of the given type with both of its other fields null.
		return setSquashRule(new GxSquashRule(type, null, null));
	}
	
	default @NotNull GxRefActionOptionsEditor squashNever() {
		return setSquashRule(GxSquashRule.NEVER);
	}
	
	default @NotNull GxRefActionOptionsEditor squashOnce() {
		return setSquashRule(GxSquashRule.ONCE);
	}
	
	default @NotNull GxRefActionOptionsEditor squashAlways() {
		return setSquashRule(GxSquashRule.ALWAYS);
	}
	
	default @NotNull GxRefActionOptionsEditor sync() {
		// Returns the editor for the SYNC action; pull and push do the same for their own types.
		return getRefActionOptions(GxRefAction.Type.SYNC);
	}
	
	default @NotNull GxRefActionOptionsEditor pull() {
		return getRefActionOptions(GxRefAction.Type.PULL);
	}
	
	default @NotNull GxRefActionOptionsEditor push() {
		return getRefActionOptions(GxRefAction.Type.PUSH);
	}
	
	@NotNull
	GxRefActionOptionsEditor getRefActionOptions(@NotNull GxRefAction.Type type);
	
	@Override
	@NotNull <T> GxRefActionOptionsEditor set(@NotNull GxOption<T> option, @Nullable T value) throws GxException;
	
	@NotNull GxRefWildcardOptionsEditor ifRef(@NotNull GxRefWildcard refWildcard);
	
	default @NotNull GxRefWildcardOptionsEditor ifRef(@NotNull String refWildcard) {
		// The string is wrapped in a GxRefWildcard; ifAnyRef uses the shared ANY wildcard instead.
		return ifRef(new GxRefWildcard(refWildcard));
	}
	
	default @NotNull GxRefWildcardOptionsEditor ifAnyRef() {
		return ifRef(GxRefWildcard.ANY);
	}
	
	@Override
	@NotNull GxRefActionOptionsEditor commit() throws GxException;
	
	void apply(GxProgressMonitor progressMonitor);
}
