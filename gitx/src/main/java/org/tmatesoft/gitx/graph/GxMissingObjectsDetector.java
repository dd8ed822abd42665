/*
 * Finds objects reachable from updated refs that the target module's reader does not have. The
 * constructor resolves the module reader from the graph's reader using the view's descriptor.
 * detect walks from the new ids of changed refs, excludes whatever is reachable from the view's
 * original refs, and passes each walked object the module reader lacks to the listener, commits
 * first and then the remaining objects.
 */
package org.tmatesoft.gitx.graph;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.revwalk.ObjectWalk;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.git.ref.GxResolvedRef;
import org.tmatesoft.gitx.sync.GxRefsView;
import org.tmatesoft.util.error.GxAssert;
import org.tmatesoft.util.error.GxException;

public class GxMissingObjectsDetector {

    @NotNull
    private final GxGraph graph;
    @NotNull
    private final GxRefsView view;
    @NotNull
    private final ObjectReader targetObjectReader;

    public GxMissingObjectsDetector(@NotNull GxGraph graph, @NotNull GxRefsView view) {
        this.graph = graph;
        this.view = view;
        // Asserted non-null here, so isObjectMissing can use it without further checks.
        this.targetObjectReader = GxAssert.assertNotNull(graph.getObjectReader().getModuleObjectReader(view.getDescriptor()));
    }

    public void detect(@NotNull Consumer<RevObject> listener) {
        // The walk reads through the graph-wide reader, while presence is tested only against the
        // module-specific reader.
        try (ObjectWalk objectWalk = new ObjectWalk(graph.getObjectReader())) {
            objectWalk.reset();

            for (ObjectId head : collectHeads()) {
                objectWalk.markStart(objectWalk.parseAny(head));
            }

            for (ObjectId uninteresting : collectUninteresting()) {
                objectWalk.markUninteresting(objectWalk.parseAny(uninteresting));
            }

            // ObjectWalk hands out commits through next before nextObject yields the trees and
            // blobs they reach, so the two loops must run in this order.
            for (RevCommit r = objectWalk.next(); r != null; r = objectWalk.next()) {
                if (isObjectMissing(r)) {
                    listener.accept(r);
                }
            }

            for (RevObject r = objectWalk.nextObject(); r != null; r = objectWalk.nextObject()) {
                if (isObjectMissing(r)) {
                    listener.accept(r);
                }
            }
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    @NotNull
    private List<ObjectId> collectUninteresting() {
        return StreamSupport.stream(view.getOriginalRefs().spliterator(), false)
                .map(GxResolvedRef::getObjectId)
                .filter(objectId -> !ObjectId.zeroId().equals(objectId))
                .collect(Collectors.toList());
    }

    @NotNull
    protected List<ObjectId> collectHeads() {
        return view
                .getRefUpdates()
                .stream()
                .filter(refDelta -> !refDelta.isDeletion() && !refDelta.isNoChange() && !refDelta.isBogusChange())
                .map(GxRefDelta::getNewObjectId)
                .collect(Collectors.toList());
    }

    private boolean isObjectMissing(RevObject revObject) throws IOException {
        return !targetObjectReader.has(revObject, revObject.getType());
    }
}
