/*
 * Defines one flag contract with two storage schemes. Temporary wraps a JGit RevFlag kept in the
 * commit's own RevObject flags, and Permanent names a bit offset in the commit's BitSet. Each
 * operation has a form for a single commit and a form for a GxGraphFlagSet, so a flag can be
 * tested, set or cleared on either. Only Temporary flags have a RevFlag form: addAsRevFlag and
 * dispose act for them and do nothing for Permanent.
 */
package org.tmatesoft.gitx.graph;

import java.util.Objects;

import org.eclipse.jgit.revwalk.RevFlag;
import org.eclipse.jgit.revwalk.RevFlagSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface GxGraphFlag {

    boolean isOn(@NotNull GxGraphCommit commit);

    void addTo(@NotNull GxGraphCommit commit);

    void removeFrom(@NotNull GxGraphCommit commit);

    boolean isOn(@NotNull GxGraphFlagSet set);

    void addTo(@NotNull GxGraphFlagSet set);

    void removeFrom(@NotNull GxGraphFlagSet set);

    /**
     * Releases whatever the graph allocated for this flag; for a RevFlag this hands it back
     * through GxGraph.disposeFlag.
     */
    void dispose(@NotNull GxGraph graph);

    /**
     * Lets callers build a JGit RevFlagSet from mixed flags; only RevFlag-backed flags end up in
     * it.
     */
    void addAsRevFlag(@NotNull RevFlagSet set);

    class Temporary implements GxGraphFlag {

        @NotNull
        private final RevFlag revFlag;

        public Temporary(@NotNull RevFlag revFlag) {
            this.revFlag = revFlag;
        }

        @Override
        public boolean isOn(@NotNull GxGraphCommit commit) {
            return commit.has(revFlag);
        }

        @Override
        public void addTo(@NotNull GxGraphCommit commit) {
            commit.add(revFlag);
        }

        @Override
        public void removeFrom(@NotNull GxGraphCommit commit) {
            commit.remove(revFlag);
        }

        @Override
        public boolean isOn(@NotNull GxGraphFlagSet set) {
            // Membership in a set is tested against its RevFlag collection, not its bits.
            return set.getFlags().contains(this.revFlag);
        }

        @Override
        public void addTo(@NotNull GxGraphFlagSet set) {
            set.getFlags().add(this.revFlag);
        }

        @Override
        public void removeFrom(@NotNull GxGraphFlagSet set) {
            set.getFlags().remove(this.revFlag);
        }

        @Override
        public void dispose(@NotNull GxGraph graph) {
            graph.disposeFlag(this.revFlag);
        }

        @Override
        public void addAsRevFlag(@NotNull RevFlagSet set) {
            set.add(revFlag);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Temporary temporary = (Temporary) o;
            // Two Temporary flags are equal when they wrap equal RevFlags.
            return revFlag.equals(temporary.revFlag);
        }

        @Override
        public int hashCode() {
            return Objects.hash(revFlag);
        }

        @Override
        public String toString() {
            return revFlag.toString();
        }
    }

    class Permanent implements GxGraphFlag {

        /**
         * Bit index used in both commit and flag-set BitSets; it must not be negative, since
         * BitSet throws on negative indexes.
         */
        private final int offset;
        @Nullable
        private final String name;

        public Permanent(int offset, @Nullable String name) {
            this.offset = offset;
            this.name = name;
        }

        public int getOffset() {
            return offset;
        }

        @Override
        public boolean isOn(@NotNull GxGraphCommit commit) {
            return commit.getBits().get(offset);
        }

        @Override
        public void addTo(@NotNull GxGraphCommit commit) {
            commit.getBits().set(offset);
        }

        @Override
        public void removeFrom(@NotNull GxGraphCommit commit) {
            commit.getBits().clear(offset);
        }

        @Override
        public boolean isOn(@NotNull GxGraphFlagSet set) {
            return set.getBits().get(this.offset);
        }

        @Override
        public void addTo(@NotNull GxGraphFlagSet set) {
            set.getBits().set(this.offset);
        }

        @Override
        public void removeFrom(@NotNull GxGraphFlagSet set) {
            set.getBits().clear(this.offset);
        }

        /**
         * Nothing to release, because the bit lives inside each commit's BitSet.
         */
        @Override
        public void dispose(@NotNull GxGraph graph) {
        }

        /**
         * A bit offset has no RevFlag form, so this adds nothing.
         */
        @Override
        public void addAsRevFlag(@NotNull RevFlagSet set) {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Permanent that = (Permanent) o;
            // Equality uses the offset alone and ignores the name, so two flags at offset 3 are
            // equal whatever they are called.
            return offset == that.offset;
        }

        @Override
        public int hashCode() {
            return Objects.hash(offset);
        }

        @Override
        public String toString() {
            // Offset 3 named seen prints as "[3] seen"; with a null name it prints "[3]".
            StringBuilder buffer = new StringBuilder();
            buffer.append("[");
            buffer.append(offset);
            buffer.append("]");
            if (name != null) {
                buffer.append(" ");
                buffer.append(name);
            }
            return buffer.toString();
        }
    }
}
