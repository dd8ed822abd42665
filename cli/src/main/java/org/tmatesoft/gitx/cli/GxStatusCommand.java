/*
 * Implements the status command: it resolves the REF argument to a full ref name and the optional
 * COMMIT to an object id, then loads the repository options and prints one line per X-Module.
 * Without COMMIT, or when COMMIT is the ref tip, the older module list is compared by path with
 * the ref's current list, and each line is prefixed with '+ ', '* ', '  ' or '- '. For any other
 * commit, the modules recorded at that commit are printed with a blank prefix. Each line's
 * external commit hash comes from a depth-first walk of object mappings that starts at the commit.
 * Verbose mode adds the sync, merge and squash settings.
 */
package org.tmatesoft.gitx.cli;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.cli.install.GxRepositoryArea;
import org.tmatesoft.gitx.options.GxBasicTreeAction;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.GxObjectMapping;
import org.tmatesoft.gitx.options.GxRefAction;
import org.tmatesoft.gitx.options.GxRefActionOptions;
import org.tmatesoft.gitx.options.GxRefPairOptions;
import org.tmatesoft.gitx.options.GxRepositoryOptions;
import org.tmatesoft.gitx.options.GxSquashRule;
import org.tmatesoft.gitx.options.ref.GxMergeType;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;

import picocli.CommandLine;

@CommandLine.Command(
    name = GxStatusCommand.STATUS,
    aliases = GxStatusCommand.ST,
    description = {
    "List all X-Modules in the repository and their sync statuses.",
    "",
    "This command shows X-Modules at the latest commit of the specified reference (e.g. branch or tag). By default, the reference is '@|bold refs/heads/master|@'.\n",
    "To list the X-Modules at a certain commit in the reference history, use the optional @|bold COMMIT|@ argument.",
    "@|bold gx status|@ provides the following output: \n\n" +
    "\t* X-Module DIRECTORY\n" +
    "\t* external repository URL\n" +
    "\t* external repository ref[:subtree path]\n" +
    "\t* external commit hash\n\n",
    "If the @|bold --verbose|@ option is used, additional settings are displayed:\n\n" +
    "\t* merge type: merge/rebase\n" +
    "\t* squash rule: once/never/always\n" +
    "\t* sync type: pull/pull+push\n" +
    "\t* paths (patterns) excluded from translation\n\n",
    "The command should be run from within a valid @|bold bare|@ Git repository."
})
public class GxStatusCommand extends GxAbstractRepositoryCommand {

    public static final String STATUS = "status";
    public static final String ST = "st";

    @CommandLine.Option(names = "--help", usageHelp = true, description = "Display this help message.")
    boolean usageHelpRequested;

    @CommandLine.Option(names = "--git-dir", description = {
        "The path to the Git repository to list modules and their statuses.",
        "Default: current directory or $GIT_DIR if specified.",
    }, paramLabel = "REPOS")
    Path parentRepositoryPath;

    @CommandLine.Option(names = {"-v", "--verbose"}, description = "Print additional X-Modules' settings:\n\n" +
            "\t* merge type: merge/rebase\n" +
            "\t* squash rule: once/never/always\n" +
            "\t* sync type: pull/pull+push\n" +
            "\t* paths (patterns), excluded from translation\n")
    boolean verbose;

    // When REF is omitted, picocli fills this with refs/heads/master. doRun later overwrites it
    // with the resolved full name, and printModule reads that name to pick each module's ref pair.
    @CommandLine.Parameters(index = "0",
        arity = "0..1",
        paramLabel = "REF",
        description = {"Reference (branch or tag) to list X-modules for.", "Default: ${DEFAULT-VALUE}"},
            defaultValue = "refs/heads/master")
    String ref;

    // This is null when omitted, and that null is what sends doRun down the compare-with-tip
    // branch.
    @CommandLine.Parameters(index = "1",
        arity = "0..1",
        paramLabel = "COMMIT",
        description = {"The commit to show X-modules at, if different from the reference tip.",
            "If not specified, the X-modules for the reference tip are shown."})
    String commit;

    public GxStatusCommand() {
        super(STATUS);
    }

    // Returns the --git-dir value, which is null when the option is absent.
    @Override
    protected @Nullable Path getExplicitParentRepositoryPath() {
        return parentRepositoryPath;
    }

    @Override
    protected void doRun(@NotNull GxRepository repository, @NotNull GxRepositoryArea repositoryArea) throws GxException {
        String resolvedRefName = repository.resolveRefName(ref);
        if (resolvedRefName == null) {
            throw new GxException("Cannot resolve reference '%s'", ref);
        }
        // Module settings are keyed by full ref names, so a short name such as "master" is
        // replaced by the resolved one.
        ref = resolvedRefName;

        // COMMIT is resolved on its own, so it need not lie on the ref; without it the ref's tip
        // is used.
        ObjectId commitId = commit != null ? repository.resolve(commit) : repository.resolve(ref);
        if (commitId == null) {
            throw new GxException("Cannot resolve '%s' to commit id", commit != null ? commit : ref);
        }

        System.out.println(GxUtil.format("Status for %s:", resolvedRefName));

        // if commit argument is set, print X-modules at given commit;
        // they are compared with the reference's X-modules only if the commit is the tip.
        if (commit != null) {
            // If the tip does not resolve, equals(null) is false and the commit is printed without
            // comparison.
            ObjectId tipCommitId = repository.resolve(ref);
            boolean atTip = commitId.equals(tipCommitId);
            // With byRef false, printModules reads the modules stored at commitId as the old side.
            // So at the tip, those stored modules are compared with the ref's current list.
            printModules(repository, ref, commitId, false, atTip);
        } else {
            // With byRef true, the ref's previous module list is the old side of the comparison.
            printModules(repository, ref, commitId, true, true);
        }
    }

    private void printModules(GxRepository repository, @NotNull String ref, @NotNull ObjectId commitId,
                              boolean byRef, boolean compareOldAndNew) {
        // The options object stays open until every module is printed, because findModuleCommits
        // queries it inside the loops.
        try (GxRepositoryOptions options = repository.loadRepositoryOptions()) {
            List<? extends GxModuleOptions> oldModulesList =
                    byRef ? options.getOldModulesByRef(ref) : options.getModulesByObject(commitId);

            if (!compareOldAndNew) {
                // simply print X-modules at given commit
                for (GxModuleOptions module : oldModulesList) {
                    List<ObjectId> commitIds = findModuleCommits(options, module, commitId);
                    printModule("  ", module, commitIds);
                }
            } else {
                // print new, changed, unchanged, and deleted X-modules at branch tip
                List<? extends GxModuleOptions> modulesList = options.getModulesByRef(ref);
                // first, print added, changed and unchanged modules
                for (GxModuleOptions module : modulesList) {
                    GxPath path = module.getPathOrRoot();
                    // Modules are matched by path alone, using root when no path is set. If a list
                    // holds two modules with the same path, only the first one is found.
                    GxModuleOptions oldModule = findModule(path, oldModulesList);
                    if (oldModule == null) {
                        // module was added
                        printModule("+ ", module, Collections.emptyList());
                    } else {
                        // Changed settings are detected only through GxModuleOptions.equals.
                        if (!oldModule.equals(module)) {
                            // module settings were changed
                            List<ObjectId> commitIds = findModuleCommits(options, module, commitId);
                            printModule("* ", module, commitIds);
                        } else {
                            // module settings were not changed
                            List<ObjectId> commitIds = findModuleCommits(options, module, commitId);
                            printModule("  ", module, commitIds);
                        }
                    }
                }
                // then, print deleted modules
                for (GxModuleOptions module : oldModulesList) {
                    GxPath path = module.getPathOrRoot();
                    // A module whose path is missing from the current list counts as deleted. A
                    // module that only changed its path therefore shows as one '+ ' line and one
                    // '- ' line.
                    if (!hasModule(path, modulesList)) {
                        // module was deleted
                        List<ObjectId> commitIds = findModuleCommits(options, module, commitId);
                        printModule("- ", module, commitIds);
                    }
                }
            }
        }
    }

    // Prints nothing when the module has no ref pair matching the resolved ref, even for added or
    // deleted modules. For example, prefix '* ', path lib, subtree doc, module ref refs/heads/main
    // and a first commit <hash> give "* lib <url> refs/heads/main:doc <hash>". A root subtree
    // drops the ":doc" part.
    private void printModule(String status, GxModuleOptions module, List<ObjectId> commitIds) {
        GxRefPairOptions refPairOptions = module.matchRef(ref);
        if (refPairOptions == null) {
            return;
        }

        GxPath subtreePath = module.getSubtreeOrRoot();
        String moduleRef = refPairOptions.getModuleRef();
        GxRefAction.Type refActionType = refPairOptions.getRefActionType();
        GxRefActionOptions pullOptions = refPairOptions.pull();
        GxMergeType mergeType = pullOptions.getMergeStrategy();
        GxSquashRule squashRule = pullOptions.getSquashRule();
        // Converter output is lowercased with Locale.ENGLISH, so the text does not depend on the
        // default locale.
        if (verbose) {
            String line = GxUtil.format("%s%s %s %s%s %s %s %s %s",
                status,
                module.getPathOrRoot(),
                module.getUrl(),
                moduleRef,
                subtreePath.isRoot() ? "" : ":" + subtreePath,
                commitIds.isEmpty() ? "" : commitIds.get(0).name(),
                GxActionTypeConverter.convert(refActionType).toLowerCase(Locale.ENGLISH),
                GxMergeTypeConverter.convert(mergeType).toLowerCase(Locale.ENGLISH),
                GxSquashRuleConverter.convert(squashRule).toLowerCase(Locale.ENGLISH));
            System.out.println(line);

            String excludePath = module.getExcludePath();
            // The excluded-path block is printed under the module line only when the pattern
            // string is non-empty.
            if (excludePath.length() > 0) {
                System.out.println("Excluded paths:");
                System.out.println(excludePath);
            }
        } else {
            String line = GxUtil.format("%s%s %s %s%s %s",
                status,
                module.getPathOrRoot(),
                module.getUrl(),
                moduleRef,
                subtreePath.isRoot() ? "" : ":" + subtreePath,
                commitIds.isEmpty() ? "" : commitIds.get(0).name());
            System.out.println(line);
        }
    }

    // Linear scan that returns the first module with the given path, or null. It runs once per
    // module in the compare loops, so those loops are quadratic in the number of modules.
    @Nullable
    private GxModuleOptions findModule(GxPath path, List<? extends GxModuleOptions> modules) {
        return modules.stream().filter(m -> m.getPathOrRoot().equals(path)).findFirst().orElse(null);
    }

    private boolean hasModule(GxPath path, List<? extends GxModuleOptions> modules) {
        return findModule(path, modules) != null;
    }

    // Collects the ids of EXTRACT_MODULE mappings reachable from the commit through mappings for
    // this module's path, in depth-first order; printModule shows only the first. Example: commit
    // C maps to M1 (path a, EXTRACT_MODULE) and M2 (path b). A walk for path a accepts M1, records
    // it and then visits M1's own mappings, while M2 is rejected, so the result is [M1].
    private List<ObjectId> findModuleCommits(GxRepositoryOptions options, GxModuleOptions module, ObjectId repositoryCommitId) {
        GxPath path = module.getPathOrRoot();

        // Mappings form a DAG rather than a linear history,
        // so keep track of visited objects to avoid visiting the same one twice.
        Collection<ObjectId> visitedMappings = new HashSet<>();

        List<ObjectId> commitIds = new ArrayList<>();
        visitMappings(options, repositoryCommitId, mapping -> {
            // Mappings for other paths are rejected, so the walk never descends through them.
            if (!path.equals(mapping.getPathOrRoot())) {
                return false;
            }
            // add returns false for an id seen before, so each object is expanded at most once,
            // which also stops a cycle from recursing forever.
            if (visitedMappings.add(mapping.getObjectId())) {
                if (mapping.getTreeAction() == GxBasicTreeAction.EXTRACT_MODULE) {
                    commitIds.add(mapping.getObjectId());
                }
                // Returning true for every mapping with this path, extracted or not, lets the walk
                // pass through intermediate mappings.
                return true;
            }
            return false;
        });

        return commitIds;
    }

    // Recurses depth-first: each accepted mapping is fully expanded before its next sibling is
    // tested. The starting object itself is never passed to the filter.
    private void visitMappings(GxRepositoryOptions options, ObjectId objectId, Predicate<GxObjectMapping> filter) {
        List<? extends GxObjectMapping> mappings = options.getObjectMappings(objectId);
        for (GxObjectMapping mapping : mappings) {
            if (filter.test(mapping)) {
                visitMappings(options, mapping.getObjectId(), filter);
            }
        }
    }
}
