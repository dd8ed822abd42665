/*
 * Finds a visible ref whose module configuration by ref name drops paths that the configuration
 * tied to its current commit still has, and builds a commit command that removes them. nextCommand
 * scans the graph's parent view, computes the dropped paths per ref, and returns a command for the
 * first ref that has any. That command uses the ref's current commit as its parent, updates the
 * same ref, overrides modules with the ref-name list, and carries a message expanded from the
 * configured delete template.
 */
package org.tmatesoft.gitx.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.git.ref.GxRefMap;
import org.tmatesoft.git.ref.GxResolvedRef;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.gitx.graph.GxGraph;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.GxRepositoryOptions;
import org.tmatesoft.gitx.options.GxRuntimeDefaults;
import org.tmatesoft.gitx.options.ref.GxOperation;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.template.GxMessagePlaceholder;
import org.tmatesoft.util.template.GxMessageTemplate;

public class GxDeleteScheduler implements GxSyncCommandScheduler {
	
	private static final Logger LOG = LoggerFactory.getLogger(GxDeleteScheduler.class);
	
	private final GxGraph graph;
	
	public GxDeleteScheduler(@NotNull GxGraph graph) {
		this.graph = graph;
	}
	
	@Override
	@NotNull
	public GxOperation getOperation() {
		// The built commit command is given this operation through setOperation.
		return GxOperation.PULL;
	}
	
	@Override
	@Nullable
	public GxSyncCommand nextCommand() {
		// Each call returns at most one command, for the first ref in iteration order that has
		// dropped paths, or null when none has.
		GxRefMap refs = graph.getParentView().getVisibleRefs();
		for (GxResolvedRef ref : refs) {
			GxSyncCommand command = createCommandFor(ref);
			if (command != null) {
				return command;
			}
		}
		return null;
	}
	
	@Nullable
	private GxSyncCommand createCommandFor(@NotNull GxResolvedRef ref) {
		GxRepositoryOptions repositoryOptions = graph.getRepositoryOptions();
		String repositoryRef = ref.getName();
		ObjectId objectId = ref.getObjectId();
		// New modules come from the ref name, old ones from the commit the ref points at; their
		// path difference decides whether a deletion is needed.
		List<? extends GxModuleOptions> newModules = repositoryOptions.getModulesByRef(repositoryRef);
		List<? extends GxModuleOptions> oldModules = repositoryOptions.getModulesByObject(objectId);
		List<GxPath> deletedPaths = getDeletedPaths(newModules, oldModules);
		// An empty difference means this ref needs no deletion, so nextCommand moves on to the
		// next ref.
		if (deletedPaths.isEmpty()) {
			return null;
		}
		return createDeletePathsCommand(repositoryRef, objectId, deletedPaths, newModules);
	}
	
	@NotNull
	private GxSyncCommand createDeletePathsCommand(
			@NotNull String repositoryRef,
			@NotNull ObjectId parentId,
			@NotNull List<GxPath> deletedPaths,
			List<? extends GxModuleOptions> newModules) {
		PersonIdent defaultAuthor = GxRuntimeDefaults.getDefaultAuthor();
		GxCommitCommand.Builder builder = new GxCommitCommand.Builder();
		builder.setOperation(getOperation());
		builder.setAuthor(defaultAuthor);
		builder.setCommitter(defaultAuthor);
		builder.setMessage(generateMessage(deletedPaths));
		builder.setEncoding("UTF-8");
		// The ref's current commit is a mandatory parent, so the deletion commit builds on the
		// state being trimmed.
		GxCommandParent parent = new GxCommandParent(parentId, GxCommandParent.Priority.MANDATORY, true);
		builder.addParent(parent);
		builder.addRefCommand(GxRefCommand.update(repositoryRef, graph.getParentView()));
		// Override mode with the ref-name module list makes the commit's modules exactly the
		// current configuration, without the dropped paths.
		builder.setModuleUpdateMode(GxModuleUpdateMode.OVERRIDE);
		builder.setOverrideModules(newModules);
		return builder.build();
	}
	
	private String generateMessage(@NotNull List<GxPath> deletedPaths) {
		return expand(graph.getRepositoryOptions().getCoreOptions().getDeleteMessageTemplate(), deletedPaths);
	}
	
	@NotNull
	private String expand(@NotNull String message, @NotNull List<GxPath> deletedPaths) {
		GxMessageTemplate messageTemplate = GxMessageTemplate.parse(message, GxRuntimeDefaults.DEFAULT_PLACEHOLDERS);
		// Every placeholder found in the template gets a value; only the delete-message
		// placeholder is replaced, others map back to their own text.
		Map<GxMessagePlaceholder, Object> variables = messageTemplate.getPlaceholders().stream()
			.collect(Collectors.toMap(Function.identity(), placeholder -> expandPlaceholder(placeholder, deletedPaths)));
		// Trimming drops whitespace left around the expansion, e.g. when a placeholder sits at the
		// template's start or end.
		return messageTemplate.expand(variables).trim();
	}
	
	@NotNull
	private String expandPlaceholder(GxMessagePlaceholder placeholder, @NotNull List<GxPath> deletedPaths) {
		if (GxRuntimeDefaults.DEFAULT_DELETE_MESSAGE.equals(placeholder)) {
			return generateDefaultMessage(deletedPaths);
		}
		LOG.debug("unknown message placeholder: {}", placeholder);
		return placeholder.toString(); //keep the placeholder unexpanded
	}
	
	@NotNull
	private String generateDefaultMessage(@NotNull List<GxPath> deletedPaths) {
		// One path "a" yields "Remove 'a'"; two paths "a" and "b" yield "Remove 2 entries", a
		// blank line, then "* a" and "* b" on separate lines.
		if (deletedPaths.size() == 1) {
			return "Remove '" + deletedPaths.get(0) + "'";
		}
		return GxUtil.format("Remove %s entries\n\n%s", deletedPaths.size(), generateDeleteDetails(deletedPaths));
	}
	
	private String generateDeleteDetails(@NotNull List<GxPath> deletedPaths) {
		return deletedPaths.stream().map(path -> GxUtil.format("* %s", path)).collect(Collectors.joining("\n"));
	}
	
	@NotNull
	protected static List<GxPath> getDeletedPaths(
			@NotNull List<? extends GxModuleOptions> modules,
			@NotNull List<? extends GxModuleOptions> oldModules) {
		// Result is old paths minus new paths, in old order: old [a, b, c] and new [a, c] give
		// [b]; paths only in the new list are ignored.
		List<GxPath> modulePaths = getPaths(modules);
		List <GxPath> oldModulePaths = getPaths(oldModules);
		List <GxPath> paths = new ArrayList<>(oldModulePaths);
		paths.removeAll(modulePaths);
		return paths;
	}
	
	@NotNull
	private static List<GxPath> getPaths(@NotNull List<? extends GxModuleOptions> modules) {
		return modules.stream().map(GxModuleOptions::getPathOrRoot).collect(Collectors.toList());
	}
	
}
