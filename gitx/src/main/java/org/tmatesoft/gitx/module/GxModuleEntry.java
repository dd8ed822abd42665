/*
 * Holds one module's options together with the parents it was matched to, each parent being an
 * object id paired with that parent's module options. Entries are assembled through the nested
 * Builder, which starts with an empty parent list and appends one Parent per addParent call, in
 * call order; build() then wraps the builder's module and that list.
 */
package org.tmatesoft.gitx.module;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.options.GxModuleOptions;

public class GxModuleEntry {
    public static class Parent {
        @NotNull
        private final GxModuleOptions parentModule;
        @NotNull
        private final ObjectId objectId;

        public Parent(@NotNull ObjectId objectId, @NotNull GxModuleOptions parentModule) {
            this.parentModule = parentModule;
            this.objectId = objectId;
        }

        @NotNull
        public GxModuleOptions getParentModule() {
            return parentModule;
        }

        @NotNull
        public ObjectId getObjectId() {
            return objectId;
        }
    }

    @NotNull
    private final GxModuleOptions module;
    @NotNull
    private final List<Parent> parents;

    /**
     * Takes the builder's list itself rather than a copy, so parents added to the same builder
     * after build() also show up here, and two builds from one builder share one list.
     */
    private GxModuleEntry(Builder builder) {
        module = builder.module;
        parents = builder.parents;
    }

    @NotNull
    public GxModuleOptions getModule() {
        return module;
    }

    @NotNull
    public List<Parent> getParents() {
        return parents;
    }

    public static final class Builder {
        @NotNull
        private final GxModuleOptions module;
        private final List<Parent> parents;

        public Builder(@NotNull GxModuleOptions module) {
            this.module = module;
            parents = new ArrayList<>();
        }

        @NotNull
        public GxModuleOptions getModule() {
            return module;
        }

        public List<Parent> getParents() {
            return parents;
        }

        /**
         * No duplicate check is made: adding the same id and module twice records two parents.
         */
        public Builder addParent(@NotNull ObjectId objectId, @NotNull GxModuleOptions parentModule) {
            parents.add(new Parent(objectId, parentModule));
            return this;
        }

        public GxModuleEntry build() {
            return new GxModuleEntry(this);
        }
    }
}
