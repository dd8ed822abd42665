/*
 * Carries the ref updates of one push plus an optional quarantine path, with value equality over
 * both fields.
 */
package org.tmatesoft.gitx;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.ref.GxRefDelta;

public class GxPushDetails implements Serializable {
  
  /**
   * Has no ref updates and no quarantine path.
   */
  public static final GxPushDetails EMPTY = new GxPushDetails(Collections.emptyList(), null);

  @Nullable private final String quarantinePath;
  @NotNull private final List<GxRefDelta> refUpdates;

  public GxPushDetails(@NotNull List<GxRefDelta> refUpdates, @Nullable String quarantinePath) {
    this.quarantinePath = quarantinePath;
    this.refUpdates = refUpdates;
  }

  @Nullable
  public String getQuarantinePath() {
    return this.quarantinePath;
  }

  @NotNull
  public List<GxRefDelta> getRefUpdates() {
    return this.refUpdates;
  }

  public boolean isEmpty() {
    // Only ref updates count: details with a quarantine path but no updates are still empty.
    return refUpdates.isEmpty();
  }
  
  public boolean isPushUpdate(@NotNull String ref) {
    // Requires an exact, case-sensitive match of the full ref name.
    return refUpdates.stream().anyMatch(refUpdate -> refUpdate.getRefName().equals(ref));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    GxPushDetails that = (GxPushDetails) o;
    return Objects.equals(quarantinePath, that.quarantinePath) && refUpdates.equals(that.refUpdates);
  }

  @Override
  public int hashCode() {
    return Objects.hash(quarantinePath, refUpdates);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    // A missing quarantine path prints as 'null' inside the quotes; the raw ref update text
    // follows on the next line.
    sb.append("Push: '").append(quarantinePath).append("'").append('\n');
    sb.append(GxRefDelta.asRawString(refUpdates));
    return sb.toString();
  }

}
