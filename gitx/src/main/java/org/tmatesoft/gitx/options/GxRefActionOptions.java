/*
 * Read side of per-action settings, where merge strategy and squash rule are each read with a
 * default passed to get.
 */
package org.tmatesoft.gitx.options;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.options.ref.GxMergeType;
import org.tmatesoft.util.error.GxException;

public interface GxRefActionOptions extends GxOptions {
	
	@NotNull GxRefAction.Type getRefActionType();
	
	default @NotNull GxMergeType getMergeStrategy() {
		GxMergeType defaultType;
		// Pull defaults to SUBTREE, while push and sync default to REBASE; the throw covers only
		// values beyond these three.
		switch (getRefActionType()) {
			case PULL: defaultType = GxMergeType.SUBTREE; break;
			case SYNC:
			case PUSH: defaultType = GxMergeType.REBASE; break;
			default: throw new GxException("Unknown merge type: %s", getRefActionType());
		}
		return get(GxOption.MERGE_TYPE, defaultType);
	}
	
	default @NotNull GxSquashRule getSquashRule() {
		return get(GxOption.SQUASH, GxSquashRule.NEVER);
	}
}
