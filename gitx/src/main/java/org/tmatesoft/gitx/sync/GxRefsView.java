/*
 * Keeps three snapshots of one module's refs: the map it was built with, that map with the push's
 * ref deltas applied, and a working map that later updateRefs calls move forward. getRefUpdates
 * diffs the post-push map against the working map, so it lists only changes made through
 * updateRefs or forceUpdate after construction. Names under refs/gx/ count as hidden and all
 * others as visible, and each snapshot can be filtered either way. A view for a missing repository
 * starts from an empty map and empty push details and is marked UNAVAILABLE.
 */
package org.tmatesoft.gitx.sync;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.git.ref.GxRefMap;
import org.tmatesoft.git.ref.GxResolvedRef;
import org.tmatesoft.gitx.GxPushDetails;

public class GxRefsView {
	/**
	 * Any ref whose name starts with "refs/gx/" is internal; VISIBLE is its exact complement, so
	 * each ref falls into exactly one of the two filters.
	 */
	private static final Predicate<GxResolvedRef> HIDDEN = ref -> ref.getName().startsWith("refs/gx/");
	private static final Predicate<GxResolvedRef> VISIBLE = HIDDEN.negate();

	@NotNull
	private final GxModuleDescriptor descriptor;
	@NotNull
	private final RepositoryState state;
	@NotNull
	private final GxPushDetails pushDetails;

	@NotNull
	private final GxRefMap prePushRefs;
	@NotNull
	private final GxRefMap postPushRefs;
	@NotNull
	private GxRefMap refs;

	@NotNull
	public static GxRefsView forMissingRepository(@NotNull GxModuleDescriptor descriptor) {
		return new GxRefsView(
				descriptor,
				RepositoryState.UNAVAILABLE,
				GxRefMap.EMPTY,
				GxPushDetails.EMPTY);
	}

	private GxRefsView(@NotNull GxModuleDescriptor descriptor, @NotNull RepositoryState state,
	                   @NotNull GxRefMap refs, @NotNull GxPushDetails pushDetails) {
		this.descriptor = descriptor;
		this.state = state;
		this.pushDetails = pushDetails;

		this.prePushRefs = refs;
		// Push deltas are applied once here: getOriginal* returns this result, while getPrePush*
		// keeps the map as passed in.
		this.postPushRefs = refs.applyRefDeltas(pushDetails.getRefUpdates());
		// The working map starts equal to the post-push map, so getRefUpdates is empty until
		// updateRefs or forceUpdate is called.
		this.refs = this.postPushRefs;
	}

	public GxRefsView(@NotNull GxModuleDescriptor descriptor, @NotNull GxRefMap refs, @NotNull GxPushDetails pushDetails) {
		this(descriptor, RepositoryState.NORMAL, refs, pushDetails);
	}

	public GxRefsView(@NotNull GxModuleDescriptor descriptor, @NotNull GxRefMap refs) {
		this(descriptor, refs, GxPushDetails.EMPTY);
	}

	@NotNull
	public GxModuleDescriptor getDescriptor() {
		return this.descriptor;
	}

	@NotNull
	public RepositoryState getState() {
		return this.state;
	}

	@NotNull
	public GxPushDetails getPushDetails() {
		return this.pushDetails;
	}

	@NotNull
	public GxRefMap getPrePushRefs() {
		return this.prePushRefs;
	}

	@NotNull
	public GxRefMap getPrePushVisibleRefs() {
		return this.getPrePushRefs().filterBy(VISIBLE);
	}

	@NotNull
	public GxRefMap getPrePushHiddenRefs() {
		return this.getPrePushRefs().filterBy(HIDDEN);
	}

	@NotNull
	public GxRefMap getOriginalRefs() {
		return this.postPushRefs;
	}

	@NotNull
	public GxRefMap getOriginalVisibleRefs() {
		return this.getOriginalRefs().filterBy(VISIBLE);
	}

	@NotNull
	public GxRefMap getOriginalHiddenRefs() {
		return this.getOriginalRefs().filterBy(HIDDEN);
	}

	@NotNull
	public GxRefMap getRefs() {
		return this.refs;
	}

	@NotNull
	public GxRefMap getVisibleRefs() {
		return this.getRefs().filterBy(VISIBLE);
	}

	@NotNull
	public GxRefMap getHiddenRefs() {
		return this.getRefs().filterBy(HIDDEN);
	}

	@NotNull
	public GxRefMap updateRefs(@NotNull GxRefDelta update) {
		return this.updateRefs(Collections.singletonList(update));
	}

	@NotNull
	public GxRefDelta forceUpdate(@NotNull String refName, @NotNull ObjectId newObjectId) {
		// The old id comes from the working map, or is the zero id when the ref is absent, so the
		// delta creates the ref in that case and is otherwise taken as-is, with no check against
		// any other expected value.
		ObjectId oldObjectId = this.getRefs().getObjectIdOrZero(refName);
		GxRefDelta refUpdate = new GxRefDelta(refName, oldObjectId, newObjectId);
		this.updateRefs(refUpdate);
		return refUpdate;
	}

	@NotNull
	public GxRefMap updateRefs(@NotNull List<GxRefDelta> updates) {
		// The working map is the only field that changes; it is replaced by the map applyRefDeltas
		// returns, and that same map is returned to the caller.
		this.refs = this.refs.applyRefDeltas(updates);
		return this.refs;
	}

	@NotNull
	public List<GxRefDelta> getRefUpdates() {
		// Example: if the push set refs/heads/a and forceUpdate later set refs/heads/b, only the
		// delta for b is listed, because a is already in the post-push map.
		return this.postPushRefs.diff(this.refs);
	}

	public boolean isPushUpdate(@NotNull String refName) {
		return this.pushDetails.isPushUpdate(refName);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof GxRefsView)) {
			return false;
		}

		GxRefsView that = (GxRefsView) o;
		// State is not compared here or in hashCode, so two views that differ only in NORMAL
		// versus UNAVAILABLE are equal.
		return this.descriptor.equals(that.descriptor)
				&& this.pushDetails.equals(that.pushDetails)
				&& this.prePushRefs.equals(that.prePushRefs)
				&& this.postPushRefs.equals(that.postPushRefs)
				&& this.refs.equals(that.refs);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.descriptor, this.pushDetails, this.prePushRefs, this.postPushRefs, this.refs);
	}

	/**
	 * NORMAL is used by both public constructors; UNAVAILABLE only by forMissingRepository.
	 */
	public enum RepositoryState {
		NORMAL, UNAVAILABLE
	}
}
