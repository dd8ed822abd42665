/*
 * Keeps a set of graph flags in two forms at once, a BitSet of bit indices and a JGit RevFlagSet,
 * and tests, sets or merges them against commits, other objects and other sets. Single flags go
 * through GxGraphFlag, which decides how it is stored here. Most bulk operations touch both forms
 * together, but carryPermanentFlags moves bits only.
 */
package org.tmatesoft.gitx.graph;

import java.util.BitSet;

import org.eclipse.jgit.revwalk.RevFlag;
import org.eclipse.jgit.revwalk.RevFlagSet;
import org.jetbrains.annotations.NotNull;

public class GxGraphFlagSet {

  @NotNull
  private final BitSet bits;

  @NotNull
  private final RevFlagSet flags;

  public GxGraphFlagSet() {
    this.bits = new BitSet();
    this.flags = new RevFlagSet();
  }

  public GxGraphFlagSet(@NotNull GxGraphFlag... flags) {
    this.bits = new BitSet();
    this.flags = new RevFlagSet();

    for (GxGraphFlag flag : flags) {
      add(flag);
    }
  }

  public GxGraphFlagSet(@NotNull GxGraphFlagSet flagSet) {
    // The copy gets its own cloned storage, so later changes to either set do not reach the other.
    bits = (BitSet) flagSet.bits.clone();
    flags = new RevFlagSet(flagSet.flags);
  }

  /**
   * Returns the live BitSet, not a copy, so changes made through it alter this set.
   */
  @NotNull
  public BitSet getBits() {
    return bits;
  }

  @NotNull
  public RevFlagSet getFlags() {
    return flags;
  }

  public boolean has(@NotNull GxGraphFlag flag) {
    return flag.isOn(this);
  }

  public void add(@NotNull GxGraphFlag flag) {
    flag.addTo(this);
  }

  public void remove(@NotNull GxGraphFlag flag) {
    flag.removeFrom(this);
  }

  /**
   * True only when the commit carries every RevFlag and every bit of this set.
   */
  public boolean areOn(@NotNull GxGraphCommit commit) {
    return commit.hasAll(flags) && hasAllBits(commit.getBits(), bits);
  }

  public void addTo(@NotNull GxGraphCommit commit) {
    commit.add(flags);
    commit.getBits().or(bits);
  }

  /**
   * One match in either form is enough, so a commit sharing only a bit or only a RevFlag counts.
   */
  public boolean hasAny(@NotNull GxGraphCommit commit) {
    return commit.getBits().intersects(bits) || commit.hasAny(flags);
  }

  public boolean hasAny(@NotNull GxGraphFlagSet flags) {
    return flags.getBits().intersects(bits) || intersect(flags.getFlags(), this.flags);
  }

  /**
   * Scans flags1 and tests each flag against flags2; an empty flags1 gives false.
   */
  private boolean intersect(@NotNull RevFlagSet flags1, @NotNull RevFlagSet flags2) {
    for (RevFlag flag : flags1) {
      if (flags2.contains(flag)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Copies only those bits of this set that are on in from onto to; RevFlags are not carried and
   * bits already on to stay set. Example: this set holds bits 2 and 5 and from has 5 and 7, so to
   * gains bit 5 only.
   */
  public void carryPermanentFlags(@NotNull GxGraphObject from, @NotNull GxGraphObject to) {
    for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1)) {
      if (from.getBits().get(i)) {
        to.getBits().set(i);
      }
    }
  }

  public boolean hasAll(@NotNull GxGraphFlagSet flags) {
    return this.flags.containsAll(flags.flags) && hasAllBits(this.bits, flags.bits);
  }

  public void addAll(GxGraphFlagSet flags) {
    this.flags.addAll(flags.flags);
    this.bits.or(flags.bits);
  }

  /**
   * Walks the set bits of subset and fails on the first one missing from superset; an empty subset
   * gives true.
   */
  private static boolean hasAllBits(@NotNull BitSet superset, @NotNull BitSet subset) {
    for (int i = subset.nextSetBit(0); i >= 0; i = subset.nextSetBit(i + 1)) {
      if (!superset.get(i)) {
        return false;
      }
    }

    return true;
  }
}
