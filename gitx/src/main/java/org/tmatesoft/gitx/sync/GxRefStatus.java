/*
 * Records the sync status of one ref: its name, a Type, and optionally its object id and canonical
 * object id. Each factory method fixes the type. createMissing is the only one that leaves both
 * ids null. hasNoChanges and isUpdated group the types into unchanged and updated sets, and
 * MISSING belongs to neither.
 */
package org.tmatesoft.gitx.sync;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GxRefStatus {


public static GxRefStatus createMissing(@NotNull final String ref) {
  return new GxRefStatus(ref, Type.MISSING, null, null);
}


@NotNull
public static GxRefStatus createUpToDate(@NotNull final String ref, @NotNull final ObjectId objectId,
    @NotNull final ObjectId canonicalObjectId) {
  return new GxRefStatus(ref, Type.UP_TO_DATE, objectId, canonicalObjectId);
}


@NotNull
public static GxRefStatus createCanonicalUpToDate(@NotNull final String ref, @NotNull final ObjectId objectId,
    @NotNull final ObjectId canonicalObjectId) {
  return new GxRefStatus(ref, Type.CANONICAL_UP_TO_DATE, objectId, canonicalObjectId);
}


@NotNull
public static GxRefStatus createRewind(@NotNull final String ref, @NotNull final ObjectId objectId,
    @NotNull final ObjectId canonicalObjectId) {
  return new GxRefStatus(ref, Type.REWIND, objectId, canonicalObjectId);
}


@NotNull
public static GxRefStatus createNewCanonical(@NotNull final String ref, @NotNull final ObjectId objectId,
    @NotNull final ObjectId canonicalObjectId) {
  return new GxRefStatus(ref, Type.NEW_CANONICAL, objectId, canonicalObjectId);
}


@NotNull
private final String ref;
@NotNull
private final Type type;
@Nullable
private final ObjectId objectId;
@Nullable
private final ObjectId canonicalObjectId;


/**
 * Public and unchecked, so callers can pair any type with null ids; the factories are what keep
 * ids present for non-missing types.
 */
public GxRefStatus(@NotNull final String ref, @NotNull final Type type, @Nullable final ObjectId objectId,
    @Nullable final ObjectId canonicalObjectId) {
  this.ref = ref;
  this.objectId = objectId;
  this.canonicalObjectId = canonicalObjectId;
  this.type = type;
}


@NotNull
public String getRef() {
  return ref;
}


@NotNull
public Type getType() {
  return type;
}


@Nullable
public ObjectId getObjectId() {
  return objectId;
}


@Nullable
public ObjectId getCanonicalObjectId() {
  return canonicalObjectId;
}


public boolean isMissing() {
  return type == Type.MISSING;
}


/**
 * Both up-to-date kinds count as unchanged, whether or not the canonical id was the one matched.
 */
public boolean hasNoChanges() {
  return type == Type.UP_TO_DATE || type == Type.CANONICAL_UP_TO_DATE;
}


/**
 * REWIND and NEW_CANONICAL are the only types reported as updates.
 */
public boolean isUpdated() {
  return type == Type.REWIND || type == Type.NEW_CANONICAL;
}


@Override
public String toString() {
  // Shows only the ref and the type name, for example "refs/heads/main: REWIND"; the ids are
  // omitted.
  return ref + ": " + type.name();
}


public enum Type {
  UP_TO_DATE, CANONICAL_UP_TO_DATE, REWIND, NEW_CANONICAL, MISSING
}
}
