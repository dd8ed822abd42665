/*
 * Collects the settings every sync command shares: operation, result callbacks, module mappings,
 * module update mode and override modules. A subclass's build() then turns them into a
 * GxSyncCommand. Each subclass names itself as the type parameter and returns this from self(), so
 * every chained setter returns the concrete builder and subclass setters can follow shared ones in
 * one chain. The getters hand out the builder's own lists, so changes made through them also
 * change what build() later reads.
 */
package org.tmatesoft.gitx.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.ref.GxOperation;

public abstract class GxSyncCommandBuilder<B extends GxSyncCommandBuilder<B>> {

    private GxOperation operation;
    @NotNull
    private final List<Consumer<GxCommandResult>> resultCallbacks = new ArrayList<>();
    @NotNull
    private final List<GxModuleMapping> moduleMappings = new ArrayList<>();
    /**
     * Defaults to IGNORE, while operation starts as null until setOperation is called.
     */
    private GxModuleUpdateMode moduleUpdateMode = GxModuleUpdateMode.IGNORE;
    @NotNull
    private final List<GxModuleOptions> overrideModules = new ArrayList<>();

    protected GxSyncCommandBuilder() {
    }

    /**
     * Each fluent setter here ends with this call, so a chain keeps the subclass type, e.g. a tag
     * builder's setOperation(...) can be followed by setTag(...).
     */
    protected abstract B self();

    public GxOperation getOperation() {
        return operation;
    }

    public B setOperation(GxOperation operation) {
        this.operation = operation;
        return self();
    }

    /**
     * Replaces the contents rather than the list object, so a list obtained earlier from
     * getResultCallbacks sees the new callbacks; an empty argument leaves no callbacks at all.
     */
    public B setResultCallbacks(@NotNull List<? extends Consumer<GxCommandResult>> resultCallbacks) {
        this.resultCallbacks.clear();
        this.resultCallbacks.addAll(resultCallbacks);
        return self();
    }

    public B addResultCallback(@NotNull Consumer<GxCommandResult> resultCallback) {
        resultCallbacks.add(resultCallback);
        return self();
    }

    /**
     * The ref command is stored as one more result callback, in call order among the others, so it
     * receives the command result like any other consumer.
     */
    public B addRefCommand(@NotNull GxRefCommand refCommand) {
        resultCallbacks.add(refCommand);
        return self();
    }

    @NotNull
    public List<Consumer<GxCommandResult>> getResultCallbacks() {
        return resultCallbacks;
    }

    @NotNull
    public List<GxModuleMapping> getModuleMappings() {
        return moduleMappings;
    }

    public B addModuleMapping(@NotNull GxModuleMapping moduleMapping) {
        moduleMappings.add(moduleMapping);
        return self();
    }

    public B setModuleMappings(@NotNull List<GxModuleMapping> moduleMappings) {
        this.moduleMappings.clear();
        this.moduleMappings.addAll(moduleMappings);
        return self();
    }

    public GxModuleUpdateMode getModuleUpdateMode() {
        return moduleUpdateMode;
    }

    public B setModuleUpdateMode(GxModuleUpdateMode moduleUpdateMode) {
        this.moduleUpdateMode = moduleUpdateMode;
        return self();
    }

    public B addOverrideModule(@NotNull GxModuleOptions moduleOptions) {
        overrideModules.add(moduleOptions);
        return self();
    }

    /**
     * Follows the same clear-then-add pattern as the other set methods; duplicates in the argument
     * are kept as they are.
     */
    public B setOverrideModules(@NotNull List<? extends GxModuleOptions> modules) {
        overrideModules.clear();
        overrideModules.addAll(modules);
        return self();
    }

    @NotNull
    public List<GxModuleOptions> getOverrideModules() {
        return overrideModules;
    }

    @NotNull
    public abstract GxSyncCommand build();
}
