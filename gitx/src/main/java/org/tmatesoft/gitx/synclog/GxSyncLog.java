/*
 * Contract for a registry holding the latest sync record per parent ref, with record deletion,
 * single and batch lookup and rotation; close does nothing by default, so implementations without
 * resources need not override it.
 */
package org.tmatesoft.gitx.synclog;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds a registry of latest gitx sync records.
 */
public interface GxSyncLog extends AutoCloseable {

  void addRecord(@NotNull final GxSyncRecord record);

  void deleteModule(@NotNull final String parentRef, @NotNull final String moduleRef);

  @Nullable
  GxSyncRecord getLastRecord(@NotNull final String parentRef);

  @NotNull
  List<GxSyncRecord> getLastRecords(@NotNull final Collection<String> refs);

  List<GxSyncRecord> getAllLastRecords();

  void rotate();

  @Override
  default void close() {}
}
