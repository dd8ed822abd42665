/*
 * Base class for sync commands. It holds the operation, the result callbacks, the module mappings,
 * the module update mode and the override modules, and leaves parents, timestamp, execution and
 * display name to subclasses. The public run is the entry point: it publishes the command to the
 * monitor, has the object factory verify it, calls the subclass run, passes the result to every
 * callback in list order, and only then verifies the result. Callbacks that are GxRefCommand
 * instances also serve as the command's ref commands through getRefCommands. toBuilder uses
 * initBuilder to copy the shared fields into a builder, so that a changed copy can be made.
 */
package org.tmatesoft.gitx.sync;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.GxObjectMapping;
import org.tmatesoft.gitx.options.ref.GxOperation;
import org.tmatesoft.util.event.GxLogLevel;
import org.tmatesoft.util.event.GxProgressMonitor;
import org.tmatesoft.util.event.Level;

@Level(GxLogLevel.DEBUG)
public abstract class GxSyncCommand {
    @NotNull
    private final GxOperation operation;
    @NotNull
    private final List<? extends Consumer<GxCommandResult>> resultCallbacks;
    @NotNull
    protected final List<GxModuleMapping> moduleMappings;
    @NotNull
    private final GxModuleUpdateMode moduleUpdateMode;
    @NotNull
    private final List<? extends GxModuleOptions> overrideModules;

    /**
     * The lists are stored and returned as passed, without copying, so equals and hashCode reflect
     * any later change made to them by whoever holds them.
     */
    public GxSyncCommand(@NotNull GxOperation operation, @NotNull List<? extends Consumer<GxCommandResult>> resultCallbacks, @NotNull List<GxModuleMapping> moduleMappings, @NotNull GxModuleUpdateMode moduleUpdateMode, @NotNull List<? extends GxModuleOptions> overrideModules) {
        this.operation = operation;
        this.resultCallbacks = resultCallbacks;
        this.moduleMappings = moduleMappings;
        this.moduleUpdateMode = moduleUpdateMode;
        this.overrideModules = overrideModules;
    }

    @NotNull
    public GxOperation getOperation() {
        return operation;
    }

    @NotNull
    public List<? extends Consumer<GxCommandResult>> getResultCallbacks() {
        return resultCallbacks;
    }

    @NotNull
    public List<GxRefCommand> getRefCommands() {
        // Callbacks that are not GxRefCommand instances are dropped, and the remaining ones keep
        // their order.
        return resultCallbacks.stream()
                .filter(callback -> callback instanceof GxRefCommand)
                .map(callback -> (GxRefCommand) callback)
                .collect(Collectors.toList())
                ;
    }

    @NotNull
    public List<GxModuleMapping> getModuleMappings() {
        return moduleMappings;
    }

    @NotNull
    public GxModuleUpdateMode getModuleUpdateMode() {
        return moduleUpdateMode;
    }

    @NotNull
    public List<? extends GxModuleOptions> getOverrideModules() {
        return overrideModules;
    }

    @NotNull
    public List<? extends GxObjectMapping> getObjectMappings() {
        // Gives one object mapping per module mapping, in the same order;
        // GxResetMappingScheduler.onCommandResult searches this list for its own mapping.
        return moduleMappings.stream()
                .map(GxModuleMapping::getObjectMapping)
                .collect(Collectors.toList());
    }

    public boolean isNullMappingCommand() {
        // An empty list gives false, even though allMatch alone would be vacuously true. Otherwise
        // the result is true only when every object mapping is null, so two null mappings give
        // true and a mix of null and non-null gives false.
        return !moduleMappings.isEmpty()
                && moduleMappings.stream()
                .allMatch(mapping -> mapping.getObjectMapping().isNull());
    }

    @NotNull
    public abstract List<ObjectId> getParentIds();

    public abstract long getTimestamp();

    @NotNull
    public GxCommandResult run(@NotNull GxCommandObjectFactory objectFactory, GxProgressMonitor monitor) {
        monitor.publish(this);

        objectFactory.verifyCommand(this);

        GxCommandResult commandResult = run(objectFactory);

        // Callbacks see the result before verifyCommandResult runs, so they are notified even if
        // that check then throws. An exception from verifyCommand stops execution before the
        // subclass run is called.
        getResultCallbacks().forEach(callback -> callback.accept(commandResult));

        objectFactory.verifyCommandResult(commandResult);

        return commandResult;
    }

    @NotNull
    protected abstract GxCommandResult run(@NotNull GxCommandObjectFactory objectFactory);

    public abstract String getDisplayName();

    public abstract GxSyncCommandBuilder<?> toBuilder();

    @NotNull
    protected GxSyncCommandBuilder<?> initBuilder(@NotNull GxSyncCommandBuilder<?> builder) {
        // The builder receives the same list references that this command holds, not copies.
        builder.setOperation(getOperation());
        builder.setResultCallbacks(getResultCallbacks());
        builder.setModuleMappings(getModuleMappings());
        builder.setModuleUpdateMode(getModuleUpdateMode());
        builder.setOverrideModules(getOverrideModules());

        return builder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GxSyncCommand)) return false;

        GxSyncCommand that = (GxSyncCommand) o;

        // Only the five shared fields are compared: operation with ==, the rest with equals.
        // Subclass state such as parents or timestamp does not count unless a subclass overrides
        // this method.
        return operation == that.operation
                && resultCallbacks.equals(that.resultCallbacks)
                && moduleMappings.equals(that.moduleMappings)
                && moduleUpdateMode.equals(that.moduleUpdateMode)
                && Objects.equals(overrideModules, that.overrideModules)
                ;
    }

    @Override
    public int hashCode() {
        return Objects.hash(operation, resultCallbacks, moduleMappings, moduleUpdateMode, overrideModules);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();

        // A section is written only for a non-empty list. Override modules are listed only in
        // OVERRIDE mode; in any other mode the mode name is printed in lower case, for example
        // "modules=ignore".
        if (!resultCallbacks.isEmpty()) {
            buffer.append("refs=");
            buffer.append(resultCallbacks.stream().map(Objects::toString).collect(Collectors.joining(", ")));
            buffer.append(";\n");
        }
        if (!moduleMappings.isEmpty()) {
            buffer.append("module mappings=");
            buffer.append(moduleMappings.stream().map(Objects::toString).collect(Collectors.joining(", ")));
            buffer.append(";\n");
        }
        if (moduleUpdateMode == GxModuleUpdateMode.OVERRIDE) {
            buffer.append("override modules=");
            buffer.append(overrideModules.stream().map(Objects::toString).collect(Collectors.joining(", ")));
        } else {
            buffer.append("modules=");
            buffer.append(moduleUpdateMode.toString().toLowerCase(Locale.ROOT));
        }

        return buffer.toString();
    }
}
