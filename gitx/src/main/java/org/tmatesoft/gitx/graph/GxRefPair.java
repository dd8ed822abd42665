/*
 * Pairs a ref in the parent repository with a ref in a module under one set of ref-pair options,
 * and resolves each side to an object id through the matching refs view. Instances come only from
 * Builder. The constructor makes one GxModuleFilter that serves as this pair's ref filter, parent
 * filter, mapping filter and module-options provider. It also registers a GxFlagsUpdater for this
 * pair as a listener on the progress monitor. Equality and hashing depend only on the ref-pair
 * options.
 */
package org.tmatesoft.gitx.graph;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.module.GxModuleLog;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.GxRefAction;
import org.tmatesoft.gitx.options.GxRefPairOptions;
import org.tmatesoft.gitx.options.GxSquashRule;
import org.tmatesoft.gitx.options.ref.GxOperation;
import org.tmatesoft.gitx.sync.GxFlagsUpdater;
import org.tmatesoft.gitx.sync.GxModule;
import org.tmatesoft.gitx.sync.GxModuleFilter;
import org.tmatesoft.gitx.sync.GxModuleOptionsProvider;
import org.tmatesoft.gitx.sync.GxRefsView;
import org.tmatesoft.util.event.GxProgressMonitor;

public class GxRefPair {
	@NotNull
	private final GxModule module;
	@NotNull
	private final GxRefPairOptions refPairOptions;
	
	@NotNull
	private final GxMappingFlags flags;
	
	@NotNull
	private final GxRefFilter refFilter;
	@NotNull
	private final GxParentFilter parentFilter;
	@NotNull
	private final GxMappingFilter mappingFilter;
	@NotNull
	private final GxModuleOptionsProvider provider;
	
	@NotNull
	private final GxFlagsUpdater flagsUpdater;

	/**
	 * Module, options and flags are assigned before `this` is handed to GxModuleFilter and
	 * GxFlagsUpdater, so their getters already return values at that point; the filter getters do
	 * not yet.
	 */
	private GxRefPair(@NotNull Builder builder) {
		module = builder.module;
		refPairOptions = builder.refPairOptions;
		
		flags = builder.flags;

		// A single instance backs all four filter and provider fields, so their getters return the
		// same object.
		GxModuleFilter filter = new GxModuleFilter(builder.moduleLog, this, flags);
		this.refFilter = filter;
		this.parentFilter = filter;
		this.mappingFilter = filter;
		this.provider = filter;

		flagsUpdater = new GxFlagsUpdater(builder.graph, this);

		// The builder's monitor must be set, or this call throws NullPointerException.
		builder.monitor.addListener(flagsUpdater);
	}

	@NotNull
	public GxModule getModule() {
		return module;
	}

	@NotNull
	public GxRefPairOptions getRefPairOptions() {
		return refPairOptions;
	}

	@NotNull
	public GxModuleOptions getModuleOptions() {
		return refPairOptions.getModuleOptions();
	}

	@NotNull
	public GxRefsView getParentView() {
		return module.getParentView();
	}

	@NotNull
	public GxRefsView getModuleView() {
		return module.getModuleView();
	}

	@NotNull
	public String getRepositoryRef() {
		return refPairOptions.getRepositoryRef();
	}
	
	/**
	 * Asks the parent view whether the repository ref name is recorded as a push update.
	 */
	public boolean isRepositoryRefPushed() {
		return getParentView().isPushUpdate(getRepositoryRef());
	}

	@NotNull
	public String getModuleRef() {
		return refPairOptions.getModuleRef();
	}
	
	/**
	 * Module-side counterpart of isRepositoryRefPushed, checked against the module view.
	 */
	public boolean isModuleRefPushed() {
		return getModuleView().isPushUpdate(getModuleRef());
	}
	
	@NotNull
	public GxSquashRule getSquashRule(@NotNull GxOperation operation) {
		return refPairOptions.getRefActionOptions(operation).getSquashRule();
	}
	
	@NotNull
	public GxRefAction.Type getRefActionType() {
		return refPairOptions.getRefActionType();
	}
	
	@NotNull
	public GxMappingFlags getFlags() {
		return flags;
	}
	
	/**
	 * Looks the ref name up in the parent view's visible refs and returns null when that lookup
	 * finds nothing.
	 */
	@Nullable
	public ObjectId resolveRepositoryRef() {
		return getParentView().getVisibleRefs().getObjectId(getRepositoryRef());
	}

	@NotNull
	public GxRefFilter getRefFilter() {
		return refFilter;
	}

	@NotNull
	public GxParentFilter getParentFilter() {
		return parentFilter;
	}

	@NotNull
	public GxMappingFilter getMappingFilter() {
		return mappingFilter;
	}

	@NotNull
	public GxModuleOptionsProvider getModuleOptionsProvider() {
		return provider;
	}

	/**
	 * A module ref that is already a full hex object id is parsed directly, with no view lookup; a
	 * name such as "refs/heads/main" is looked up in the module view's visible refs instead.
	 */
	@Nullable
	public ObjectId resolveModuleRef() {
		if (ObjectId.isId(getModuleRef())) {
			return ObjectId.fromString(getModuleRef());
		}
		return getModuleView().getVisibleRefs().getObjectId(getModuleRef());
	}

	/**
	 * Two pairs with equal options compare equal even if their module or flags objects differ.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof GxRefPair)) return false;
		GxRefPair that = (GxRefPair) o;
		return refPairOptions.equals(that.refPairOptions);
	}

	@Override
	public int hashCode() {
		return refPairOptions.hashCode();
	}

	/**
	 * No setter checks its argument and build() does no validation, so any field left unset
	 * reaches the constructor as null.
	 */
	public static final class Builder {
		private GxProgressMonitor monitor;
		private GxGraph graph;
		private GxModule module;
		private GxRefPairOptions refPairOptions;
		private GxModuleLog moduleLog;
		private GxMappingFlags flags;

		public Builder setMonitor(GxProgressMonitor monitor) {
			this.monitor = monitor;
			return this;
		}

		public Builder setGraph(GxGraph graph) {
			this.graph = graph;
			return this;
		}

		public Builder setModule(GxModule module) {
			this.module = module;
			return this;
		}

		public Builder setRefPairOptions(GxRefPairOptions refPairOptions) {
			this.refPairOptions = refPairOptions;
			return this;
		}

		public Builder setModuleLog(GxModuleLog moduleLog) {
			this.moduleLog = moduleLog;
			return this;
		}

		public Builder setFlags(GxMappingFlags flags) {
			this.flags = flags;
			return this;
		}

		public GxRefPair build() {
			return new GxRefPair(this);
		}
	}
}
