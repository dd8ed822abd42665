/*
 * Records the outcome of running a sync command: the resulting object id, its parents, module
 * options, object mappings and the command itself. getType and isNoOp derive their answers from
 * these fields and from the command's own mode and mappings.
 */
package org.tmatesoft.gitx.sync;

import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.GxObjectMapping;
import org.tmatesoft.util.event.GxLogLevel;
import org.tmatesoft.util.event.Level;

@Level(GxLogLevel.DEBUG)
public class GxCommandResult {
    @NotNull private final ObjectId objectId;
    @NotNull private final List<ObjectId> parents;
    @NotNull private final List<? extends GxModuleOptions> modules;
    @NotNull private final List<? extends GxObjectMapping> objectMappings;

    @NotNull private final GxSyncCommand command;

    public GxCommandResult(
            @NotNull final ObjectId objectId, @NotNull final List<ObjectId> parents,
            @NotNull final List<? extends GxModuleOptions> modules,
            @NotNull final List<? extends GxObjectMapping> objectMappings,
            @NotNull final GxSyncCommand command) {
        this.objectId = objectId;
        this.parents = parents;
        this.modules = modules;
        this.objectMappings = objectMappings;
        this.command = command;
    }

    @NotNull
    public Type getType() {
        // Example: parents [X] with object id X means the command collapsed into its parent; empty
        // parents, two parents, or a different id all give NEW_OBJECT.
        if (parents.size() == 1 && objectId.equals(parents.get(0))) {
            return Type.COLLAPSED_INTO_PARENT;
        } else {
            return Type.NEW_OBJECT;
        }
    }

    @NotNull
    public ObjectId getObjectId() {
        return objectId;
    }

    @NotNull
    public List<ObjectId> getParents() {
        return parents;
    }

    @NotNull
    public List<? extends GxModuleOptions> getModules() {
        return modules;
    }

    @NotNull
    public List<? extends GxObjectMapping> getObjectMappings() {
        return objectMappings;
    }

    @NotNull
    public GxSyncCommand getCommand() {
        return command;
    }

    @NotNull
    public GxModuleUpdateMode getModuleUpdateMode() {
        // Delegates to the command, so this value always matches the command's mode.
        return command.getModuleUpdateMode();
    }

    public boolean isNoOp() {
        // OVERRIDE mode always counts as real work, even when the ids already match.
        if (command.getModuleUpdateMode() == GxModuleUpdateMode.OVERRIDE) {
            return false;
        }

        // Otherwise this is a no-op when every mapping of the command already points at the result
        // id; allMatch returns true for an empty list, so a command without mappings is a no-op.
        // The command's mappings are used here, not this result's objectMappings field.
        return command.getObjectMappings().stream()
                .allMatch(
                        mapping -> objectId.equals(mapping.getObjectId())
                );
    }

    @Override
    public String toString() {
        return "CommandResult: " + objectId.name();
    }

    public enum Type {
        COLLAPSED_INTO_PARENT,
        NEW_OBJECT
    }
}
