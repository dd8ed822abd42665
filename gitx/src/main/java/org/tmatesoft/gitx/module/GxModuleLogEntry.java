/*
 * Represents the list of module entries matched for one ref or object, each entry optionally
 * linked to parent modules. The Builder merges additions for an equal module into a single entry
 * and keeps the order in which modules first appeared. build() turns each per-module builder into
 * a GxModuleEntry. Two factories cover the common cases: modules with no parents, and modules
 * linked to the parent's module at the same path.
 */
package org.tmatesoft.gitx.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.gitx.options.GxModuleOptions;

public class GxModuleLogEntry {
    /**
     * Holds no entries, so getModules and getEntries both yield empty lists.
     */
    public static final GxModuleLogEntry EMPTY = new GxModuleLogEntry(Collections.emptyList());

    @NotNull
    public static GxModuleLogEntry noParentEntry(@NotNull List<? extends GxModuleOptions> modules) {
        Builder builder = new Builder();
        for (GxModuleOptions module : modules)
            builder.addEntry(module);
        return builder.build();
    }

    @NotNull
    public static GxModuleLogEntry matchParentByPath(@NotNull List<? extends GxModuleOptions> modules, @NotNull List<? extends GxModuleOptions> parentModules, @NotNull ObjectId parentId) {
        Builder builder = new Builder();
        // Collectors.toMap throws IllegalStateException if two parent modules share a path.
        // Example: modules A at x and B at y, with parents [P at x], give A linked to (parentId,
        // P) and B with no parent.
        Map<GxPath, GxModuleOptions> parentModulesMap = parentModules.stream()
                .collect(Collectors.toMap(GxModuleOptions::getPath, module -> module));
        for (GxModuleOptions module : modules) {
            GxModuleOptions parentModule = parentModulesMap.get(module.getPath());
            if (parentModule != null) {
                builder.addEntry(module, parentId, parentModule);
            } else {
                builder.addEntry(module);
            }
        }
        return builder.build();
    }

    @NotNull
    private final List<GxModuleEntry> entries;

    public GxModuleLogEntry(@NotNull List<GxModuleEntry> entries) {
        // Copies the list, so later changes to the caller's list do not affect this entry.
        this.entries = new ArrayList<>(entries);
    }

    /**
     * Builds a fresh list on every call, in entry order.
     */
    public List<? extends GxModuleOptions> getModules() {
        return entries.stream().map(GxModuleEntry::getModule).collect(Collectors.toList());
    }

    @NotNull
    public List<GxModuleEntry> getEntries() {
        return entries;
    }

    public static class Builder {
        private final List<GxModuleEntry.Builder> entries = new ArrayList<>();

        public Builder addEntry(@NotNull GxModuleOptions module) {
            findEntry(module);
            return this;
        }

        /**
         * Searches linearly using equals and returns the existing builder for an equal module, or
         * appends a new one; this keeps one entry per module in first-seen order.
         */
        private GxModuleEntry.Builder findEntry(@NotNull GxModuleOptions module) {
            GxModuleEntry.Builder targetEntry = null;
            for (GxModuleEntry.Builder entry : entries) {
                if (entry.getModule().equals(module)) {
                    targetEntry = entry;
                    break;
                }
            }
            if (targetEntry == null) {
                targetEntry = new GxModuleEntry.Builder(module);
                entries.add(targetEntry);
            }
            return targetEntry;
        }

        public Builder addEntry(@NotNull GxModuleOptions module, @NotNull ObjectId parent, @NotNull GxModuleOptions parentModule) {
            GxModuleEntry.Builder entry = findEntry(module);
            entry.addParent(parent, parentModule);
            return this;
        }

        public GxModuleLogEntry build() {
            return new GxModuleLogEntry(entries.stream().map(GxModuleEntry.Builder::build).collect(Collectors.toList()));
        }
    }
}
