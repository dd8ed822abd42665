/*
 * Schedules sync commands for one source graph object by working forward from the oldest objects
 * of its history that still need converting (the "tails"). The constructor picks the starting
 * tails from the squash rule, possibly flagging the source as squashed. Each `nextCommand` call
 * takes the oldest tail and runs the tree actions in order. It returns a commit, tag, tree or blob
 * command for the first action whose mapping is still missing, and moves on to the tail's children
 * once no action is missing. Squashed commits get parents from beyond the collapsed range and a
 * templated message. `SourcePredicate` and `BasePredicate` decide which objects are on the source
 * side and which already have a mapping to build on.
 */
package org.tmatesoft.gitx.sync;

import static org.tmatesoft.gitx.options.GxRuntimeDefaults.DEFAULT_PLACEHOLDERS;
import static org.tmatesoft.gitx.options.GxRuntimeDefaults.DEFAULT_SQUASH_DETAILS;
import static org.tmatesoft.gitx.options.GxRuntimeDefaults.DEFAULT_SQUASH_FOOTER;
import static org.tmatesoft.gitx.options.GxRuntimeDefaults.DEFAULT_SQUASH_MESSAGE;
import static org.tmatesoft.gitx.options.GxRuntimeDefaults.DEFAULT_SQUASH_SUBJECT;
import static org.tmatesoft.gitx.options.GxRuntimeDefaults.SQUASH_DETAILS;
import static org.tmatesoft.gitx.options.GxRuntimeDefaults.SQUASH_FOOTER;
import static org.tmatesoft.gitx.options.GxRuntimeDefaults.SQUASH_SUBJECT;
import static org.tmatesoft.util.error.GxAssert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.git.util.GxGitUtil;
import org.tmatesoft.gitx.graph.GxGraph;
import org.tmatesoft.gitx.graph.GxGraphBlob;
import org.tmatesoft.gitx.graph.GxGraphCommit;
import org.tmatesoft.gitx.graph.GxGraphFlag;
import org.tmatesoft.gitx.graph.GxGraphObject;
import org.tmatesoft.gitx.graph.GxGraphTag;
import org.tmatesoft.gitx.graph.GxGraphTree;
import org.tmatesoft.gitx.graph.GxMappingFlags;
import org.tmatesoft.gitx.graph.GxRefPair;
import org.tmatesoft.gitx.options.GxBasicTreeAction;
import org.tmatesoft.gitx.options.GxCompositeTreeAction;
import org.tmatesoft.gitx.options.GxCoreOptions;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.GxOption;
import org.tmatesoft.gitx.options.GxOptionsEditor;
import org.tmatesoft.gitx.options.GxPlainObjectMapping;
import org.tmatesoft.gitx.options.GxSquashRule;
import org.tmatesoft.gitx.options.GxTreeAction;
import org.tmatesoft.gitx.options.ref.GxOperation;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.template.GxMessagePlaceholder;
import org.tmatesoft.util.template.GxMessageTemplate;

public class GxObjectScheduler implements GxSyncCommandScheduler {

	private static final Logger LOG = LoggerFactory.getLogger(GxObjectScheduler.class);

	/**
	 * Most squashed commits listed one by one in a squash message; any beyond this count are only
	 * counted in the footer, as "and N more".
	 */
	private static final int SQUASHED_MESSAGES_LIMIT = 10;

	@NotNull
	private final GxGraph graph;

	@NotNull
	private final GxRefPair refPair;

	@NotNull
	private final Predicate<GxGraphObject> sourcePredicate;

	@NotNull
	private final Predicate<GxGraphObject> basePredicate;

	@NotNull
	private final Predicate<Stream<GxGraphObject>> tailPredicate;

	@NotNull
	private final GxModuleOptionsProvider moduleOptionsProvider;

	@NotNull
	private final GxSquashRule squashRule;

	/**
	 * Permanent graph flag set on an object whose history is collapsed into a single command;
	 * `collectParents` and `hasSquashedParents` branch on it.
	 */
	@NotNull
	private final GxGraphFlag squashed;

	@NotNull
	private final GxMappingFlags mappingFlags;

	@NotNull
	private final GxOperation operation;

	@NotNull
	private final List<GxTreeAction> actions;

	@NotNull
	private final GxGraphObject source;

	/**
	 * Mutable working set: filled by `findTails` in the constructor, then grown and shrunk by
	 * `updateTails` as scheduling moves forward.
	 */
	@NotNull
	private final List<GxGraphObject> tails;

	@NotNull
	public static GxObjectScheduler newInstance(
			@NotNull GxGraph graph, @NotNull GxRefPair refPair,
			@NotNull GxGraphObject source, @NotNull GxSquashRule squashRule,
			@NotNull GxMappingFlags flags, @NotNull GxModuleOptionsProvider moduleOptionsProvider,
			@NotNull GxOperation operation, @NotNull List<GxTreeAction> actions) {

		// All actions combined into one; both predicates look up their graph flags for this
		// combined action, not for any single step.
		GxTreeAction finalAction = GxCompositeTreeAction.create(actions);

		GxGraphFlag squashed = graph.newPermanentFlag("squashed");

		Predicate<GxGraphObject> sourcePredicate = new SourcePredicate(flags, operation, finalAction);
		// `BasePredicate` also gets the separate actions, because the mapping filter it builds
		// needs them alongside the combined action.
		Predicate<GxGraphObject> basePredicate = new BasePredicate(
				graph, moduleOptionsProvider, flags, operation, actions, finalAction
		);

		// Holds when every parent in the stream satisfies `basePredicate`; an empty stream, as for
		// a root object, also yields true.
		Predicate<Stream<GxGraphObject>> tailPredicate = (parents) -> parents.allMatch(basePredicate);

		return new GxObjectScheduler(graph, refPair, sourcePredicate, basePredicate, tailPredicate,
				moduleOptionsProvider, squashRule, squashed,
				flags, operation, actions, source);

	}

	public GxObjectScheduler(
			@NotNull GxGraph graph, @NotNull GxRefPair refPair,
			@NotNull Predicate<GxGraphObject> sourcePredicate, @NotNull Predicate<GxGraphObject> basePredicate,
			@NotNull Predicate<Stream<GxGraphObject>> tailPredicate, @NotNull GxModuleOptionsProvider moduleOptionsProvider,
			@NotNull GxSquashRule squashRule, @NotNull GxGraphFlag squashed,
			@NotNull GxMappingFlags mappingFlags, @NotNull GxOperation operation, @NotNull List<GxTreeAction> actions,
			@NotNull GxGraphObject source) {

		this.graph = graph;
		this.refPair = refPair;
		this.basePredicate = basePredicate;
		this.sourcePredicate = sourcePredicate;
		this.tailPredicate = tailPredicate;
		this.moduleOptionsProvider = moduleOptionsProvider;
		this.squashRule = squashRule;
		this.squashed = squashed;
		this.mappingFlags = mappingFlags;
		this.operation = operation;
		this.actions = actions;
		this.source = source;

		// Must run last, because `findTails` reads `squashRule`, `source` and the predicates
		// assigned above, and may add the squashed flag to `source`.
		this.tails = findTails();

	}

	@NotNull
	private GxCoreOptions getCoreOptions() {
		return graph.getRepositoryOptions().getCoreOptions();
	}

	@NotNull
	private List<GxGraphObject> findTails() {

		// Keyed by object id, so a tail found twice is kept once, in the order it was first found.
		Map<ObjectId, GxGraphObject> tails = new LinkedHashMap<>();

		// NEVER keeps every tail found from the source, so each old object later gets its own
		// command.
		if (squashRule.getType() == GxSquashRule.Type.NEVER) {

			List<GxGraphObject> sourceTails = graph.findTails(
					Collections.singletonList(source),
					sourcePredicate,
					basePredicate,
					tailPredicate
			);

			sourceTails.forEach(tail -> tails.put(tail.getObjectId(), tail));

		}

		else if (squashRule.getType() == GxSquashRule.Type.ONCE) {

			List<GxGraphObject> sourceTails = graph.findTails(
					Collections.singletonList(source),
					sourcePredicate,
					basePredicate,
					tailPredicate
			);

			// squash only when the whole history would otherwise start from root objects
			if (haveNoParents(sourceTails)) {
				// The source stands in for the whole history, which is rebuilt as one squashed
				// object.
				source.addFlag(squashed);
				tails.put(source.getObjectId(), source);
			} else {
				sourceTails.forEach(tail -> tails.put(tail.getObjectId(), tail));
			}

		}

		else if (squashRule.getType() == GxSquashRule.Type.ALWAYS) {
			// ALWAYS skips the search: the source alone is the tail, flagged so its parents and
			// message come from the collapsed range.
			source.addFlag(squashed);
			tails.put(source.getObjectId(), source);
		}

		else {
			throw new GxException("Squash rule '%s' is not supported", squashRule);
		}

		// A fresh `ArrayList`, because `updateTails` later adds to and removes from it.
		return new ArrayList<>(tails.values());

	}

	private boolean haveNoParents(List<GxGraphObject> objects) {
		// An empty list counts as "no parents", so under ONCE a search that finds no tails also
		// squashes the source.
		if (objects.isEmpty()) { return true; }
		return objects.stream().allMatch(object -> object.getParentCount() == 0);
	}

	@NotNull
	public GxGraph getGraph() {
		return graph;
	}

	@NotNull
	public GxRefPair getRefPair() {
		return refPair;
	}

	@NotNull
	public GxGraphObject getSource() {
		return source;
	}

	@NotNull
	public Predicate<GxGraphObject> getSourcePredicate() {
		return sourcePredicate;
	}

	@NotNull
	public Predicate<GxGraphObject> getBasePredicate() {
		return basePredicate;
	}

	@NotNull
	public List<GxGraphObject> getTails() {
		return tails;
	}

	@Override
	@NotNull
	public GxOperation getOperation() {
		return operation;
	}

	public GxTreeAction getFinalTreeAction() {
		// Builds a new composite on every call from the same action list.
		return GxCompositeTreeAction.create(actions);
	}

	@NotNull
	public GxCompositeMapping getFinalMapping(@NotNull GxGraphObject object) {

		// Module options are looked up per object, so the filter may differ between objects of the
		// same graph.
		GxModuleOptions moduleOptions = moduleOptionsProvider.getModuleOptions(object.getObjectId(), operation);
		GxCompositeMappingFilter filter = new GxCompositeMappingFilter(graph, moduleOptions, mappingFlags, operation, actions);

		return graph.getCompositeMapping(object, filter, getFinalTreeAction());

	}

	@Override
	@Nullable
	public GxSyncCommand nextCommand() {
		// Loops until some tail needs a command or no tails remain; null means scheduling is
		// finished.
		while (true) {
			GxGraphObject tail = nextTail();
			if (tail == null) {
				return null;
			}
			// When a command is returned, the tail stays in the list, so the next call checks the
			// same tail again; once all its mappings exist, it returns null here.
			GxSyncCommand command = nextCommand(tail);
			if (command != null) {
				return command;
			}
			// Only reached when every action of this tail is already mapped, so its children may
			// now become tails.
			updateTails(tail);
		}
	}

	// the oldest non-squashed tail first, otherwise the oldest tail of any kind
	@Nullable
	private GxGraphObject nextTail() {
		// Non-squashed tails win, so a squashed source waits until all separately converted
		// history is done. For example, with A (timestamp 100, squashed) and B (200), B is chosen.
		// The fallback minimum is computed on every call, because `orElse` takes an evaluated
		// value; null comes back only when `tails` is empty.
		return tails.stream()
				.filter(tail -> !tail.hasFlag(squashed))
				.min(Comparator.comparingLong(GxGraphObject::getTimestamp))
				.orElse(tails.stream().min(Comparator.comparingLong(GxGraphObject::getTimestamp)).orElse(null));
	}

	private void updateTails(@NotNull GxGraphObject tail) {
		// A child joins the working set only if the graph judges it a tail under the two
		// predicates; the finished tail is removed afterwards.
		for (GxGraphObject child : tail.getChildren()) {
			if (graph.isTail(child, sourcePredicate, basePredicate)) {
				tails.add(child);
			}
		}
		tails.remove(tail);
	}

	@NotNull
	public GxCompositeMappingFilter getCompositeMappingFilter(@NotNull ObjectId objectId) {
		// Same filter construction as in `getFinalMapping`, bound to one object id; used both for
		// the tail itself and for each parent.
		GxModuleOptions moduleOptions = moduleOptionsProvider.getModuleOptions(objectId, operation);
		return new GxCompositeMappingFilter(graph, moduleOptions, mappingFlags, operation, actions);
	}

	@Nullable
	/* package */ GxSyncCommand nextCommand(@NotNull GxGraphObject object) {

		GxModuleOptions moduleOptions = moduleOptionsProvider.getModuleOptions(object.getObjectId(), operation);
		GxCompositeMappingFilter filter = getCompositeMappingFilter(object.getObjectId());
		// Actions run cumulatively: `baseAction` starts empty and grows by each action already
		// fully mapped. For example, with actions [a1, a2], step one checks a1 from the
		// empty-action targets; if all exist, step two checks a2 from the a1 targets.
		GxTreeAction baseAction = GxBasicTreeAction.EMPTY;

		for (GxTreeAction action : actions) {

			GxSyncCommand command = nextCommand(object, moduleOptions, filter, baseAction, action);
			if (command != null) {
				return command;
			}

			// Reached only when every base target already has a mapping for this action, so the
			// next action builds on it.
			baseAction = baseAction.append(action);

		}

		return null;

	}

	@Nullable
	private GxSyncCommand nextCommand(
			@NotNull GxGraphObject object, @NotNull GxModuleOptions moduleOptions,
			@NotNull GxCompositeMappingFilter filter, @NotNull GxTreeAction baseAction, @NotNull GxTreeAction action) {

		GxCompositeMapping baseMapping = graph.getCompositeMapping(object, filter, baseAction);
		// The base mapping must exist, because it is the starting point of this step; an empty
		// result means earlier steps left nothing to build on.
		if (baseMapping.getTargets().isEmpty()) {
			throw new GxException(
					"Internal error: failed to find base objects for %s and tree action %s",
					object.getObjectId().name(), baseAction);
		}

		// The first base target still lacking a mapping under `action` yields the command; later
		// targets wait for later calls.
		for (ObjectId baseTarget : baseMapping.getTargets()) {

			GxGraphObject baseObject = graph.loadObject(baseTarget);
			GxCompositeMapping mapping = graph.getCompositeMapping(baseObject, filter, action);
			if (mapping.getTargets().isEmpty()) {
				return nextCommand(object, baseObject, moduleOptions, baseAction, action);
			}

		}

		return null;

	}

	@NotNull
	private GxSyncCommand nextCommand(@NotNull GxGraphObject object,
			@NotNull GxGraphObject baseObject, @NotNull GxModuleOptions moduleOptions,
			@NotNull GxTreeAction baseAction, @NotNull GxTreeAction action) {

		// The mapping records the base object's id and the reversed action, plus any module
		// options the action needs.
		GxPlainObjectMapping objectMapping = createReverseObjectMapping(baseObject, moduleOptions, action);
		GxModuleMapping moduleMapping = new GxModuleMapping(refPair, moduleOptions, objectMapping);
		// Parents are mapped through everything up to and including this action, so the command
		// points at parents already transformed the same way.
		List<GxCommandParent> parents = collectCommandParents(object, baseAction.append(action));

		// Dispatch is by runtime type; any other subtype ends in the exception below.
		if (object instanceof GxGraphCommit) { return nextCommitCommand((GxGraphCommit) object, moduleMapping, parents); }
		if (object instanceof GxGraphTag) { return nextTagCommand((GxGraphTag) object, moduleMapping, parents); }
		if (object instanceof GxGraphTree) { return nextTreeCommand(moduleMapping); }
		if (object instanceof GxGraphBlob) { return nextBlobCommand(moduleMapping); }

		throw new GxException("Unknown object type: %s", object.getObjectType());

	}

	@NotNull
	private GxPlainObjectMapping createReverseObjectMapping(
			@NotNull GxGraphObject baseObject, @NotNull GxModuleOptions moduleOptions,
			@NotNull GxTreeAction action) {

		GxPlainObjectMapping editor = new GxPlainObjectMapping();

		editor.setObjectId(baseObject.getObjectId());
		editor.setTreeAction(action.reverse());

		// copy only the module options the action depends on
		for (GxOption<?> option : action.getRelevantOptions()) {
			Object value = moduleOptions.get(option);
			if (value != null) {
				GxOptionsEditor.set(editor, option, value);
			}
		}

		// `commit()` turns the editor into the finished mapping returned to the caller.
		return editor.commit();

	}

	@NotNull
	public List<GxCommandParent> collectCommandParents(
			@NotNull GxGraphObject object, @NotNull GxTreeAction action) {

		// One priority for all parents of this object: high for the scheduler's source, low for
		// anything else.
		GxCommandParent.Priority priority = getParentPriority(object);

		List<GxGraphObject> parents = collectParents(object);

		// Each source-side parent can map to several targets, and each target becomes its own
		// command parent. Tag targets are passed through `maybeResolveTag` before being wrapped.
		return parents.stream()
				.flatMap(parent -> graph
						.getCompositeMapping(parent, getCompositeMappingFilter(parent.getObjectId()), action)
						.getTargets().stream())
				.map(graph::maybeResolveTag)
				.map(parent -> new GxCommandParent(parent, priority, true))
				.collect(Collectors.toList());

	}

	@NotNull
	private List<GxGraphObject> collectParents(GxGraphObject object) {
		// A squashed object takes its parents from beyond the collapsed range; any other object
		// uses its own parents.
		return object.hasFlag(squashed) ? collectSquashedParents(object) : collectRegularParents(object);
	}

	/**
	 * Finds the tails beneath the squashed object and gathers their source-side parents, keeping
	 * each parent id once. These outer objects become the parents of the single squashed command.
	 */
	private List<GxGraphObject> collectSquashedParents(GxGraphObject object) {

		Map<ObjectId, GxGraphObject> parents = new LinkedHashMap<>();

		List<GxGraphObject> tails = graph.findTails(
				Collections.singletonList(object),
				sourcePredicate,
				basePredicate,
				tailPredicate
		);

		tails.forEach(tail -> {
			List<GxGraphObject> tailParents = collectRegularParents(tail);
			tailParents.forEach(parent -> parents.put(parent.getObjectId(), parent));
		});

		return new ArrayList<>(parents.values());

	}

	private List<GxGraphObject> collectRegularParents(GxGraphObject object) {
		// Only parents that carry the source flag count; other parents are dropped.
		return Arrays.stream(object.getParentObjects())
				.filter(sourcePredicate)
				.collect(Collectors.toList());
	}

	@NotNull
	private GxCommandParent.Priority getParentPriority(@NotNull GxGraphObject object) {
		// Compared by object id, not by reference, so a separately loaded copy of the source still
		// gets high priority.
		boolean isSource = source.getObjectId().equals(object.getObjectId());
		return isSource ? GxCommandParent.Priority.HIGH : GxCommandParent.Priority.LOW;
	}

	@NotNull
	private GxSyncCommand nextCommitCommand(
			@NotNull GxGraphCommit object, @NotNull GxModuleMapping moduleMapping,
			@NotNull List<GxCommandParent> parents) {

		GxGraphCommit.Body body = graph.getCommitBody(object);

		GxCommitCommand.Builder builder = new GxCommitCommand.Builder();
		builder.setOperation(operation);
		builder.setModuleUpdateMode(GxModuleUpdateMode.IGNORE);
		builder.addModuleMapping(moduleMapping);

		builder.setParents(parents);
		builder.setAuthor(body.getAuthor());
		builder.setCommitter(body.getCommitter());

		// The encoding is always set to UTF-8, whatever the source commit used.
		builder.setEncoding("UTF-8");

		// The generated squash message replaces the original one only when squashing actually
		// changed the parent set.
		boolean hasSquashedParents = hasSquashedParents(object, parents);
		if (hasSquashedParents) {
			builder.setMessage(generateSquashMessage(object));
		} else {
			builder.setMessage(body.getMessage());
		}

		return builder.build();

	}

	// true if the squashed commit's parents differ from the object's own parents
	private boolean hasSquashedParents(GxGraphCommit object, List<GxCommandParent> commandParents) {

		if (!object.hasFlag(squashed)) { return false; }

		// Both sides without parents means a root stays a root, so no squash message is needed.
		if (commandParents.isEmpty() && object.getParentCount() == 0) { return false; }
		// Parents in the source but none in the command means the earlier history was collapsed
		// away.
		if (commandParents.isEmpty()) { return true; }

		// True as soon as any command parent id matches none of the commit's own parent ids. For
		// example, own parents [P] and command parents [Q] give true, while command parents [P]
		// give false.
		return commandParents.stream().anyMatch(commandParent ->
				Arrays.stream(object.getParentObjects()).noneMatch(parentObject ->
						parentObject.getObjectId().equals(commandParent.getParentId())));

	}

	private String generateSquashMessage(GxGraphCommit object) {
		SquashDetails squashDetails = collectSquashDetails(object);
		// The configured top-level template is expanded, and it may refer to the subject, details
		// and footer placeholders handled in `expandPlaceholder`.
		return expand(getCoreOptions().getSquashMessageTemplate(), squashDetails);
	}

	@NotNull
	private SquashDetails collectSquashDetails(GxGraphCommit object) {

		// Atomic because the callback lambda below needs a mutable counter it can capture.
		AtomicInteger counter = new AtomicInteger(0);
		StringBuilder squashedCommitsBuffer = new StringBuilder();

		graph.findTails(
				Collections.singletonList(object),
				sourcePredicate,
				basePredicate,
				tailPredicate,
				squashedObject -> {
					// Every object passed to the callback is counted; only the first
					// `SQUASHED_MESSAGES_LIMIT` get a line. Commits add " by <author>" and the
					// first line of their message, while other objects add only the bullet and
					// abbreviated id.
					int i = counter.incrementAndGet();
					if (i <= SQUASHED_MESSAGES_LIMIT) {
						squashedCommitsBuffer.append("* ");
						squashedCommitsBuffer.append(squashedObject.getObjectId().abbreviate(Constants.OBJECT_ID_ABBREV_STRING_LENGTH).name());
						if (squashedObject instanceof GxGraphCommit) {
							GxGraphCommit commit = (GxGraphCommit) squashedObject;
							GxGraphCommit.Body body = graph.getCommitBody(commit);
							squashedCommitsBuffer.append(" by ");
							squashedCommitsBuffer.append(GxGitUtil.format(body.getAuthor()));
							squashedCommitsBuffer.append("\n");
							squashedCommitsBuffer.append(GxUtil.getFirstLine(body.getMessage()));
							squashedCommitsBuffer.append("\n");
						}
					}
				}
		);

		// The limit is passed as the reported total, not the number of lines written. For example,
		// 25 squashed gives a footer of "and 15 more", while 3 squashed gives an empty footer.
		return new SquashDetails(object, counter.get(), squashedCommitsBuffer.toString(), SQUASHED_MESSAGES_LIMIT);

	}

	@NotNull
	private String expandPlaceholder(GxMessagePlaceholder placeholder, SquashDetails details) {

		// Configured templates are expanded recursively, so they can hold further placeholders.
		// The default message placeholder is laid out as subject, blank line, details, newline,
		// footer.
		if (SQUASH_SUBJECT.equals(placeholder)) {
			return expand(getCoreOptions().getSquashSubjectTemplate(), details);
		}

		if (SQUASH_DETAILS.equals(placeholder)) {
			return expand(getCoreOptions().getSquashDetailsTemplate(), details);
		}

		if (SQUASH_FOOTER.equals(placeholder)) {
			return expand(getCoreOptions().getSquashFooterTemplate(), details);
		}

		if (DEFAULT_SQUASH_MESSAGE.equals(placeholder)) {
			return expand(SQUASH_SUBJECT + "\n\n" + SQUASH_DETAILS + "\n" + SQUASH_FOOTER, details);
		}

		if (DEFAULT_SQUASH_SUBJECT.equals(placeholder)) {
			return generateSquashSubject(details);
		}

		if (DEFAULT_SQUASH_DETAILS.equals(placeholder)) {
			return generateSquashDetails(details);
		}

		if (DEFAULT_SQUASH_FOOTER.equals(placeholder)) {
			return generateSquashFooter(details);
		}

		// An unknown placeholder is not an error: it is logged at debug level and left in the text
		// as its own string form.
		LOG.debug("unknown message placeholder: {}", placeholder);

		return placeholder.toString();

	}

	private String generateSquashSubject(SquashDetails details) {
		// For example, 7 squashed commits give "Squash 7 commits".
		return GxUtil.format("Squash %s commits", details.getSquashedCommitsTotal());
	}

	private String generateSquashDetails(SquashDetails details) {
		return details.getReportedCommitsDetails();
	}

	private String generateSquashFooter(SquashDetails details) {
		// An empty footer when every squashed commit fits within the limit; otherwise the count
		// beyond the limit.
		if (details.getSquashedCommitsTotal() <= details.getReportedCommitsTotal()) {
			return "";
		} else {
			return GxUtil.format("and %s more", Math.abs(details.getSquashedCommitsTotal() - details.getReportedCommitsTotal()));
		}
	}

	@NotNull
	private String expand(@NotNull String message, @NotNull SquashDetails details) {

		// Each placeholder found in the template is expanded on its own, and the result is
		// trimmed, so an empty footer or details part leaves no trailing blank lines.
		GxMessageTemplate messageTemplate = GxMessageTemplate.parse(message, DEFAULT_PLACEHOLDERS);

		Map<GxMessagePlaceholder, Object> variables = messageTemplate.getPlaceholders().stream()
				.collect(Collectors.toMap(Function.identity(), placeholder -> expandPlaceholder(placeholder, details)));

		return messageTemplate.expand(variables).trim();

	}

	@NotNull
	private GxSyncCommand nextTagCommand(
			@NotNull GxGraphTag object, @NotNull GxModuleMapping moduleMapping,
			@NotNull List<GxCommandParent> parents) {

		// A tag command needs exactly one mapped parent, the tagged object; anything else fails
		// the assertion.
		assertEquals(1, parents.size());

		GxGraphTag.Body body = graph.getTagBody(object);

		GxTagCommand.Builder builder = new GxTagCommand.Builder();
		builder.setOperation(operation);
		builder.setModuleUpdateMode(GxModuleUpdateMode.IGNORE);

		builder.setAuthor(body.getAuthor());
		builder.setMessage(body.getMessage());
		builder.setTag(body.getTag());
		// The new tag points at the mapped target of the original tagged object, not at the
		// original itself.
		builder.setObject(parents.get(0).getParentId());

		builder.addModuleMapping(moduleMapping);

		return builder.build();

	}

	@NotNull
	private GxSyncCommand nextTreeCommand(@NotNull GxModuleMapping moduleMapping) {
		// Tree and blob commands get no parents; they carry only the module mapping.
		return new GxTreeCommand(
				operation, Collections.emptyList(),
				Collections.singletonList(moduleMapping), GxModuleUpdateMode.IGNORE,
				Collections.emptyList()
		);
	}

	@NotNull
	private GxSyncCommand nextBlobCommand(@NotNull GxModuleMapping moduleMapping) {
		return new GxBlobCommand(
				operation, Collections.emptyList(),
				Collections.singletonList(moduleMapping), GxModuleUpdateMode.IGNORE,
				Collections.emptyList()
		);
	}

	/**
	 * An object is on the source side when it carries the source flag that the mapping flags give
	 * for this operation and combined action.
	 */
	private static class SourcePredicate implements Predicate<GxGraphObject> {

		@NotNull
		private final GxGraphFlag sourceFlag;

		public SourcePredicate(
				@NotNull GxMappingFlags flags, @NotNull GxOperation operation, @NotNull GxTreeAction action) {
			GxGraphFlag flag = flags.getSourceFlag(operation, action);
			if (flag != null) {
				this.sourceFlag = flag;
			} else {
				// Fails when the object is built if no source flag exists, so `test` never sees a
				// null flag.
				throw new GxException("Tree action '%s' is not supported", action);
			}
		}

		@Override
		public boolean test(GxGraphObject object) {
			return object.hasFlag(sourceFlag);
		}

	}

	private static class BasePredicate implements Predicate<GxGraphObject> {

		@NotNull
		private final GxGraph graph;

		@NotNull
		private final GxModuleOptionsProvider moduleOptionsProvider;

		@NotNull
		private final GxMappingFlags flags;

		@NotNull
		private final GxOperation operation;

		@NotNull
		private final List<GxTreeAction> actions;

		@NotNull
		private final GxTreeAction finalAction;

		public BasePredicate(
				@NotNull GxGraph graph, @NotNull GxModuleOptionsProvider moduleOptionsProvider,
				@NotNull GxMappingFlags flags, @NotNull GxOperation operation,
				@NotNull List<GxTreeAction> actions, @NotNull GxTreeAction finalAction) {
			this.graph = graph;
			this.moduleOptionsProvider = moduleOptionsProvider;
			this.flags = flags;
			this.operation = operation;
			this.actions = actions;
			this.finalAction = finalAction;
		}

		@Override
		public boolean test(@NotNull GxGraphObject object) {

			// Flags are looked up on every test; PUSH uses the last-sync flag and PULL the
			// base-ancestor flag.
			GxGraphFlag sourceFlag = flags.getSourceFlag(operation, finalAction);

			GxGraphFlag baseFlag;
			if (operation == GxOperation.PUSH) {
				baseFlag = flags.getSourceLastSyncFlag(operation, finalAction);
			} else if (operation == GxOperation.PULL) {
				baseFlag = flags.getSourceBaseAncestor(operation, finalAction);
			} else {
				throw new GxException("Unknown operation: %s", operation);
			}

			if (sourceFlag == null || baseFlag == null) {
				throw new GxException("Tree action '%s' is not supported", finalAction);
			}

			// A base must be on the source side; then either the base flag or an existing mapping
			// under the combined action qualifies it.
			if (!object.hasFlag(sourceFlag)) {
				return false;
			}

			if (object.hasFlag(baseFlag)){
				return true;
			}

			// The slow path, used only without the base flag: it builds a mapping filter and
			// checks whether the combined action already maps this object.
			GxModuleOptions moduleOptions = moduleOptionsProvider.getModuleOptions(object.getObjectId(), operation);
			GxCompositeMappingFilter filter = new GxCompositeMappingFilter(graph, moduleOptions, flags, operation, actions);
			GxCompositeMapping compositeMapping = graph.getCompositeMapping(object, filter, finalAction);

			return !compositeMapping.getTargets().isEmpty();

		}

	}

	/**
	 * Value holder passed through the template expansion, carrying the counts and listed lines
	 * that the subject, details and footer generators read.
	 */
	private static class SquashDetails {

		@NotNull
		private final GxGraphCommit commit;

		/**
		 * Number of objects counted while collecting the squashed range, which may exceed the
		 * number listed.
		 */
		private final int squashedCommitsTotal;

		@NotNull
		private final String reportedCommitsDetails;

		/**
		 * The listing limit, not a count of lines actually written; the footer compares it with
		 * the squashed total.
		 */
		private final int reportedCommitsTotal;

		public SquashDetails(
				@NotNull GxGraphCommit commit, int squashedCommitsTotal,
				@NotNull String reportedCommitsDetails, int reportedCommitsTotal) {
			this.commit = commit;
			this.squashedCommitsTotal = squashedCommitsTotal;
			this.reportedCommitsDetails = reportedCommitsDetails;
			this.reportedCommitsTotal = reportedCommitsTotal;
		}

		@NotNull
		public GxGraphCommit getCommit() {
			return commit;
		}

		public int getSquashedCommitsTotal() {
			return squashedCommitsTotal;
		}

		@NotNull
		public String getReportedCommitsDetails() {
			return reportedCommitsDetails;
		}

		public int getReportedCommitsTotal() {
			return reportedCommitsTotal;
		}

	}

}
