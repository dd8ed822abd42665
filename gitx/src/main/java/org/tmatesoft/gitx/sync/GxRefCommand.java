/*
 * Carries one ref change to apply to a refs view once a command result arrives. The factories
 * record the ref's currently visible object id, or zero when the ref is absent, as the expected
 * id. accept later moves the ref from whatever id is visible at that moment to the result's object
 * id.
 */
package org.tmatesoft.gitx.sync;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.git.ref.GxRefDelta;

/**
 * Updates or deletes a ref of a {@link GxRefsView} once the {@link GxCommandResult} is known.
 */
public class GxRefCommand implements Consumer<GxCommandResult> {

    private static final Logger LOG = LoggerFactory.getLogger(GxRefCommand.class);

    public static enum Action {
        UPDATE,
        DELETE
    }

    @NotNull
    private final Action action;
    @NotNull
    private final String ref;
    @NotNull
    private final GxRefsView view;
    /**
     * Nullable; toString prints null when it is absent.
     */
    @Nullable
    private final ObjectId expectedObjectId;

    public static GxRefCommand delete(@NotNull String ref, @NotNull GxRefsView view) {
        return new GxRefCommand(Action.DELETE, ref, view, view.getVisibleRefs().getObjectIdOrZero(ref));
    }

    public static GxRefCommand update(@NotNull String ref, @NotNull GxRefsView view) {
        return new GxRefCommand(Action.UPDATE, ref, view, view.getVisibleRefs().getObjectIdOrZero(ref));
    }

    public GxRefCommand(@NotNull Action action, @NotNull String ref, @NotNull GxRefsView view, @Nullable ObjectId expectedObjectId) {
        this.action = action;
        this.ref = ref;
        this.view = view;
        this.expectedObjectId = expectedObjectId;
    }

    @NotNull
    public Action getAction() {
        return action;
    }

    @NotNull
    public String getRef() {
        return ref;
    }

    @NotNull
    public GxRefsView getView() {
        return view;
    }

    @Nullable
    public ObjectId getExpectedObjectId() {
        return expectedObjectId;
    }

    /**
     * The old id is read again at call time rather than taken from expectedObjectId, and the new
     * id comes from the result. The delta is logged at info level before the view applies it.
     */
    @Override
    public void accept(@NotNull GxCommandResult result) {
        ObjectId oldObjectId = view.getVisibleRefs().getObjectIdOrZero(ref);
        GxRefDelta refDelta = new GxRefDelta(ref, oldObjectId, result.getObjectId());
        LOG.info("update {}: {} => {}", refDelta.getRefName(), refDelta.getOldObjectId().name(), refDelta.getNewObjectId().name());
        view.updateRefs(refDelta);
    }

    /**
     * Equal only when action, ref, view and expected id all match, where two null expected ids
     * count as equal; hashCode uses the same four fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GxRefCommand)) return false;
        GxRefCommand that = (GxRefCommand) o;
        return action == that.action &&
                ref.equals(that.ref) &&
                view.equals(that.view) &&
                Objects.equals(expectedObjectId, that.expectedObjectId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, ref, view, expectedObjectId);
    }

    /**
     * Yields text such as "update refs/heads/topic of NAME expect ID", with the action in lower
     * case and null printed when there is no expected id.
     */
    @Override
    public String toString() {
        return action.toString().toLowerCase(Locale.US) + " " + ref + " of " + view.getDescriptor().getDisplayName() + " expect " + (expectedObjectId == null ? null : expectedObjectId.name());
    }
}
