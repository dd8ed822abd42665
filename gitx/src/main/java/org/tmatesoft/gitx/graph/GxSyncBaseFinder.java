/*
 * Searches the commit graph for a sync base, starting from repository-side and module-side objects
 * and visiting objects in the order GxDateQueue gives. It follows both parent links and object
 * mappings, and GxMappingFlags decides which flags each object passes on. A caller adds start
 * objects, may set filters, then calls run(). Each popped object is expanded, its flags are pushed
 * downstream by carryFlags, and the walk stops early once a base is found and every queued object
 * is a base ancestor. The pending and popped flags record which objects have been queued and which
 * have already been processed.
 */
package org.tmatesoft.gitx.graph;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.gitx.options.GxObjectMapping;
import org.tmatesoft.util.error.GxAssert;

public class GxSyncBaseFinder {
	private static final Logger LOG = LoggerFactory.getLogger(GxSyncBaseFinder.class);

	@NotNull
	private final GxGraph graph;

	@NotNull
	private final GxMappingFlags flags;

	/**
	 * LinkedHashSet keeps insertion order and drops duplicates, so setup queues each start object
	 * once.
	 */
	@NotNull
	private final Set<GxGraphObject> objects;

	@Nullable
	private GxMappingFilter mappingFilter;
	@Nullable
	private GxParentFilter parentFilter;

	@NotNull
	private final GxDateQueue queue;
	
	/**
	 * Set whenever an object is queued, so the enqueue steps add each object at most once.
	 */
	@NotNull
	private final GxGraphFlag pending;
	/**
	 * Marks objects walk has finished with; carryFlagsOntoObject uses it to put such an object
	 * back into the queue.
	 */
	@NotNull
	private final GxGraphFlag popped;
	
	public GxSyncBaseFinder(@NotNull GxGraph graph, @NotNull GxMappingFlags flags) {
		this.graph = graph;
		this.flags = flags;

		this.objects = new LinkedHashSet<>();

		this.queue = new GxDateQueue();

		// Both flags are created once per finder, in the constructor.
		this.pending = graph.newPermanentFlag("pending");
		this.popped = graph.newPermanentFlag("popped");
	}
	
	@NotNull
	public GxGraph getGraph() {
		return graph;
	}

	@NotNull
	public GxGraphFlag getRepositoryFlag() {
		return flags.getRepositoryFlag();
	}

	@NotNull
	public GxGraphFlag getModuleFlag() {
		return flags.getModuleFlag();
	}
	
	/**
	 * The repository flag is set right away, before run(), so the object already carries it when
	 * setup queues it.
	 */
	public void addRepositoryObject(@NotNull GxGraphObject repositoryObject) {
		repositoryObject.addFlag(getRepositoryFlag());
		objects.add(repositoryObject);
	}

	public void addModuleObject(@NotNull GxGraphObject moduleObject) {
		moduleObject.addFlag(getModuleFlag());
		objects.add(moduleObject);
	}

	/**
	 * A null filter means GxMappingFilter.ANY, so every mapping passes.
	 */
	public GxMappingFilter getMappingFilter() {
		return mappingFilter == null ? GxMappingFilter.ANY : mappingFilter;
	}
	
	public void setMappingFilter(@Nullable GxMappingFilter filter) {
		this.mappingFilter = filter;
	}
	
	public GxParentFilter getParentFilter() {
		return parentFilter == null ? GxParentFilter.ANY : parentFilter;
	}

	public void setParentFilter(@Nullable GxParentFilter parentFilter) {
		this.parentFilter = parentFilter;
	}

	/**
	 * reset() runs in finally, so the graph's retained state is cleared even when walk throws.
	 */
	public void run() {
		try {
			setup();
			walk();
		} finally {
			reset();
		}

	}
	
	private void setup() {
		for (GxGraphObject object : objects) {
			object.addFlag(pending);
			queue.add(object);
		}
	}
	
	/**
	 * The walk ends when the queue is empty. For each popped object it queues mapped objects and
	 * parents that would receive interesting flags, updates the object's base flags, and then
	 * propagates its flags.
	 */
	private void walk() {
		while (true) {
			GxGraphObject object = queue.next();
			if (object == null) {
				return;
			}

			enqueueObjectMappings(object);
			enqueueParents(object);
			
			flags.updateBaseFlags(object);
			
			carryFlags(object);
			
			// allMatch on an empty queue is true, so a base object popped last ends the walk at
			// once.
			if (flags.isBase(object) && queuedObjectsAreBaseAncestors()) {
				return;
			}
			
			object.addFlag(popped);
		}
	}

	private void enqueueObjectMappings(GxGraphObject object) {
		for (GxObjectMapping mapping : graph.walkObjectMappings(object, getMappingFilter())) {
			LOG.debug("enqueue {} {}", object.getObjectId().name(), mapping.toPrettyString());
			// Null mappings have no target object and are skipped.
			if (mapping.isNull()) {
				continue;
			}
			GxGraphFlagSet objectMappingFlags = new GxGraphFlagSet();
			
			flags.updateMapFlags(object, mapping.getTreeAction(), objectMappingFlags);
			
			// The mapped object is loaded only when the flags it would get are interesting, so
			// other mappings never load anything.
			if (flags.hasInterestingFlags(objectMappingFlags)) {
				GxGraphObject mappedObject = graph.loadObject(mapping.getObjectId());
				if (!mappedObject.hasFlag(pending)) {
					queue.add(mappedObject);
					mappedObject.addFlag(pending);
				}
			}
		}
	}

	private void enqueueParents(@NotNull GxGraphObject object) {
		List<? extends GxObjectMapping> objectMappings = graph.getObjectMappings(object, getMappingFilter());
		GxGraphObject[] parentObjects = object.getParentObjects(getMappingParentFilter(objectMappings));
		LOG.debug("enqueue parents of {}: {}", object.getObjectId().name(), Arrays.stream(parentObjects).map(o -> o.getObjectId().name()).collect(Collectors.joining(", ")));
		for (GxGraphObject parent : parentObjects) {
			GxGraphFlagSet parentFlags = new GxGraphFlagSet();

			// The carry set depends only on the child object, so each parent gets the same flags.
			flags.updateCarryFlags(object, parentFlags);

			if (flags.hasInterestingFlags(parentFlags)) {
				// The parent is parsed with the graph before it is queued.
				parent.parse(graph);
				if (!parent.hasFlag(pending)) {
					queue.add(parent);
					parent.addFlag(pending);
				}
			}
		}
	}
	
	private boolean queuedObjectsAreBaseAncestors() {
		return queue.toList().stream().allMatch(flags::isBaseAncestor);
	}

	private void reset() {
		graph.resetRetain();
	}
	
	/*
	 * Propagates flags from the start object to its parents and mapped objects, and further on,
	 * as long as some object receives flags it did not have yet.
	 */
	public void carryFlags(@NotNull GxGraphObject start) {
		// A FIFO queue spreads the flags breadth-first, and an object is re-added only when it
		// gained a flag it lacked. Because of this, propagation stops once no object receives
		// anything new.
		GxFIFOQueue q = new GxFIFOQueue();
		q.add(start);

		while (true) {
			GxGraphObject object = q.next();
			if (object == null) {
				break;
			}

			List<? extends GxObjectMapping> mappedObjects = graph.getObjectMappings(object, getMappingFilter());
			GxGraphObject[] parentObjects = object.getParentObjects(getMappingParentFilter(mappedObjects));
			for (GxGraphObject parent : parentObjects) {
				GxGraphFlagSet carry = new GxGraphFlagSet();
				flags.updateCarryFlags(object, carry);
				if (carryFlagsOntoObject(parent, carry)) {
					q.add(parent);
				}
			}

			for (GxObjectMapping mapping : graph.walkObjectMappings(object, getMappingFilter())) {
				if (mapping.isNull()) {
					continue;
				}
				
				GxGraphObject mappedObject = graph.loadObject(mapping.getObjectId());
				GxGraphFlagSet carry = new GxGraphFlagSet();
				flags.updateMapFlags(object, mapping.getTreeAction(), carry);
				if (carryFlagsOntoObject(mappedObject, carry)) {
					q.add(mappedObject);
				}
			}
		}
	}
	
	/**
	 * Returns true only if the object was missing at least one carried flag.
	 */
	private boolean carryFlagsOntoObject(@NotNull GxGraphObject object, @NotNull GxGraphFlagSet carry) {
		boolean hasAllFlags = object.hasFlags(carry);
		object.addFlags(carry);
		GxAssert.assertTrue(object.hasFlags(carry));

		GxMappingFlags.BaseUpdateType updateType = flags.updateBaseFlags(object);
		
		// If an object first becomes a base here after walk has already popped it, its own flags
		// are carried on, its popped mark is cleared, and it goes back into the main date queue to
		// be processed again. Returning false keeps the local FIFO from visiting it a second time.
		if (updateType == GxMappingFlags.BaseUpdateType.JUST_DISCOVERED && object.hasFlag(popped)) {
			carryFlags(object);
			object.removeFlag(popped);
			queue.add(object);
			return false;
		}
		return !hasAllFlags;
	}
	
	@NotNull
	private GxParentFilter getMappingParentFilter(List<? extends GxObjectMapping> objectMappings) {
		// With no mappings only the configured parent filter applies; otherwise it is combined
		// with a filter built from the mappings.
		if (objectMappings.isEmpty()) {
			return getParentFilter();
		}

		GxMappingParentFilter mappingParentFilter = new GxMappingParentFilter(objectMappings);
		return mappingParentFilter.and(getParentFilter());
	}
}
