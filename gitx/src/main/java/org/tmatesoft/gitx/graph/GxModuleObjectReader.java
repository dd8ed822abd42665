/*
 * Binds a JGit ObjectReader to a module descriptor and a graph flag while forwarding resolve,
 * open, shallow-commit lookup and close to the delegate unchanged. Callers use getDescriptor and
 * getFlag to tell which module a reader belongs to.
 */
package org.tmatesoft.gitx.graph;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.sync.GxModuleDescriptor;

/**
 * ObjectReader bound to a module, delegating all reads to another reader
 */
public class GxModuleObjectReader extends ObjectReader {

    /**
     * Module descriptor
     */
    @NotNull
    private final GxModuleDescriptor descriptor;

    /**
     * Owned by this reader: close closes it.
     */
    @NotNull
    private final ObjectReader delegate;

    /**
     * Carried unchanged into readers made by newReader.
     */
    @NotNull
    private final GxGraphFlag flag;

    public GxModuleObjectReader(@NotNull GxModuleDescriptor descriptor, @NotNull ObjectReader delegate, @NotNull GxGraphFlag flag) {
        this.descriptor = descriptor;
        this.delegate = delegate;
        this.flag = flag;
    }

    @Override
    public GxModuleObjectReader newReader() {
        // Keeps the same descriptor and flag but wraps a fresh delegate from delegate.newReader,
        // so the copy can be closed independently of this one.
        return new GxModuleObjectReader(descriptor, delegate.newReader(), flag);
    }

    @Override
    public Collection<ObjectId> resolve(AbbreviatedObjectId id) throws IOException {
        return delegate.resolve(id);
    }

    @Override
    public ObjectLoader open(AnyObjectId objectId, int typeHint) throws IOException {
        // Module binding does not restrict lookup: any object the delegate can open is returned.
        return delegate.open(objectId, typeHint);
    }

    @Override
    public Set<ObjectId> getShallowCommits() throws IOException {
        return delegate.getShallowCommits();
    }

    @Override
    public void close() {
        delegate.close();
    }

    @NotNull
    public GxModuleDescriptor getDescriptor() {
        return descriptor;
    }

    @NotNull
    public GxGraphFlag getFlag() {
        return flag;
    }

    @NotNull
    public ObjectReader getDelegate() {
        return delegate;
    }
}
