/*
 * Implements the 'add-module' subcommand, which registers an external repository as a module
 * directory on a parent ref. picocli fills the two positional arguments and the options, and the
 * base class resolves and opens the parent repository, using --git-dir when given. doRun rejects
 * unsupported hosting and checks that a non-wildcard parent ref exists. It installs repository
 * support if missing, then records the module configuration through GxCommandLineAddModule.
 * Finally it either runs a sync at once or, with --no-sync, prints how to apply the change later.
 */
package org.tmatesoft.gitx.cli;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.ref.GxRefSpec;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.cli.install.GxRepositoryArea;
import org.tmatesoft.gitx.cli.install.GxRepositoryInstall;
import org.tmatesoft.gitx.cli.sync.GxCommandLineSync;
import org.tmatesoft.gitx.options.GxSquashRule;
import org.tmatesoft.gitx.options.ref.GxMergeType;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.event.GxProgressMonitor;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(
    name = "add-module",
    description = {
        "Add an external Git repository as an X-Module to the parent Git repository.",
        "",
        "This command creates an X-Module - a directory in the parent Git repository, synced with another Git repository. Every 'git push' to the parent repository, that changes files in this directory, "
            + "will also change the same files in the corresponding external Git repository. Changes, made directly to the external Git repository, will be applied to the X-Module after running @|bold gx sync|@.",
        "",
        "This way the X-Module directory becomes bi-directionally synchronized with the external Git repository.\n",
        "Unidirectional synchronization (only from the external Git repository to the X-Module directory, but not back) is also possible using @|bold --pull-only|@ option. See the details below.",
        "",
        "The simplest way to start working with X-Modules is to run",
        "",
        "\t$ gx add-module MODULE_URL MODULE_PATH",
        "",
        "from the directory of your Git repository. For example:",
        "",
        "\t$ gx add-module http://example.com/repos/mylibrary.git contrib/mylibrary",
        "",
        "After that, a 'contrib/mylibrary' directory will be created in the 'master' branch of that Git repository ('parent') and the content of the directory will be the same as that of 'mylibrary.git' repository. "
            + "To create an X-Module in another branch than 'master', use @|bold --ref|@ option.",
        "",
        "There are multiple ways to incorporate the history of the X-Module into the parent Git repository, they are controlled by @|bold --merge-type|@ and @|bold --squash-rule|@ options. See the details below.",
        "",
        "By default, @|bold gx add-module|@ command fetches the X-Module history and creates the X-Module directory immediately. "
            + "Yet sometimes one could want to postpone this to create several X-Modules with one commit. To do that, use @|bold --no-sync|@ option with every @|bold gx add-module|@ invocation and then run",
        "",
        "\t$ gx sync",
        "",
        "to apply changes.",
        "",
        "To see the list of X-Modules on some branch, use @|bold gx status|@ command.",
        "",
        "To delete X-Modules, use @|bold gx delete-module|@ command.",
        "",
        "The @|bold gx add-module|@ command also installs a pre-receive hook into the parent repository. With every 'git push' to this repository, the changes in the X-Modules will be sent to the corresponding external repositories. "
            + "The transfer in the opposite direction is not performed automatically, see @|bold gx sync|@ command for details.",
        ""
    }
)
public class GxAddModuleCommand extends GxAbstractRepositoryCommand {
    // Passed to the base constructor; it labels the "Command started/finished" log lines for this
    // subcommand.
    public static final String ADD_MODULE = "add-module";

    // With usageHelp, picocli prints this subcommand's help instead of calling it.
    @Option(names = "--help", usageHelp = true, description = "Display this help message.")
    boolean usageHelpRequested;

    // Positional parameters default to being required, so a missing URL or path ends as a parse
    // error in main before anything runs; the raw string is kept for the final message and parsed
    // with GxUrl.parse in doRun.
    @Parameters(index = "0", paramLabel = "MODULE_REPOS", description = {
        "URL or path to the bare Git repository to be synced with an X-Module.",
        "The URL should allow 'git push' and 'git clone' without asking a password.",
        "If the repository requires credentials either:\n"
            + "- they should be specified directly in the URL; OR\n"
            + "- a passwordless login should be set with the SSH access; OR\n"
            + "- the 'credential.helper' feature of Git should be used. For details, see https://git-scm.com/docs/gitcredentials",
    })
    String moduleRepositoryUrl;

    // Turned into a GxPath in doRun without the slash-format check that --subtree gets.
    @Parameters(index = "1", paramLabel = "MODULE_PATH", description = {
        "The path to the directory in the parent repository where an X-Module is to be created. ",
        "@|italic For example: 'contrib/mylibrary' or 'component'|@.",
    })
    String modulePath;

    // Stays null when the option is absent, meaning no subtree is set; an empty value such as
    // '--subtree=' is rejected in doRun.
    @Option(names = "--subtree", paramLabel = "SUBTREE_PATH", description = {
        "The path to the directory in the external repository to be synced with the X-Module. When no subtree is specified, the whole external repository is synced.",
    })
    String subtreePath;

    // Because of the picocli default this field is never null, so the merge-type default in
    // GxCommandLineAddModule is always overwritten from here.
    @Option(names = "--merge-type", converter = GxMergeTypeConverter.class, paramLabel = "MERGE_TYPE", description = {
        "Valid values: ${COMPLETION-CANDIDATES}",
        "Default: ${DEFAULT-VALUE}",
        "",
        "This option defines, how X-Module history is incorporated into the parent repository. ",
        "The default value (MERGE) means that the module history will be merged into the parent history.\n"
            + "\n"
            + "        M1--M2--M3 module history\n"
            + "                  \\     \n"
            + "       P1--P2--P3--X parent history\n"
            + "\n",
        "If some M4 and M5 are added to the module later, @|bold gx sync|@ command will merge them into the parent Git repository history using a separate merge commit.\n"
            + "\n"
            + "        M1--M2--M3--M4--M5 module history\n"
            + "                  \\       \\\n"
            + "       P1--P2--P3--X-------Y parent history\n"
            + "\n",
        "REBASE means that the module history will be added to the top of the parent history.\n"
            + "\n"
            + "        M1--M2--M3 module history\n"
            + "\n"
            + "      P1--P2--P3--M1--M2--M3 parent history\n"
            + "\n",
    }, defaultValue = "MERGE", completionCandidates = GxMergeTypeConverter.ValidValues.class)
    GxMergeType mergeType;

    // Likewise always set via its default, so the value passed to setSquashRule is never null.
    @Option(names = "--squash-rule", converter = GxSquashRuleConverter.class, paramLabel = "SQUASH_RULE", description = {
        "Valid values: ${COMPLETION-CANDIDATES}",
        "Default: ${DEFAULT-VALUE}",
        "",
        "This option defines whether and when the commit history of the external repository history will be squashed into one commit in the parent repository.",
        "The default value NEVER means that there's no squashing.",
        "ALWAYS means that upon @|bold gx sync|@ command all new commits from the external repository will be replaced with one commit ('squashed') in the parent repository history.",
        "ONCE means that, only when a module is added to the parent repository, all commits from the history of the external repository are replaced with one commit ('squashed') in the parent repository history. "
            + "All further commits to the external repository will be copied to the parent repository as they are, without squashing.",
    }, defaultValue = "NEVER", completionCandidates = GxSquashRuleConverter.ValidValues.class)
    GxSquashRule squashRule;

    // false makes the module a SYNC action with push settings; true makes it a PULL action with no
    // push settings.
    @Option(names = "--pull-only", description = {
        "One-way synchronization.",
        "When this option is used, the external repository is NOT updated on pushes to the parent repository. "
            + "Still, the X-Module inside the parent repository is updated with changes from the external repository after running @|bold gx sync|@ command.",
        "By default, the synchronization is two-way.",
    })
    boolean pullOnly;

    // Null when the option is never given; each occurrence adds one entry, later joined with
    // newlines into a single setting.
    @Option(names = "--exclude-path", description = {
        "Specify one or several patterns to exclude files from translation.",
        "For example,",
        "",
        "\t --exclude-path *.iso",
        "\t --exclude-path=/build",
        "",
        "These patterns are similar to .gitignore rules. If the pattern contains '/' it is considered as non-recursive; otherwise, it's applied recursively. "
            + "The special symbols '!', '*' and '**' are supported.",
    }, paramLabel = "PATTERN")
    List<String> excludePaths;

    // The left side of the pair is the parent-repository ref (getRepositoryPart) and the right
    // side the module ref (getModulePart); with 'refs/heads/development:refs/heads/production' the
    // module is added on the parent's development branch.
    @Option(names = "--ref", description = {
        "References in the parent and external repositories to be synced.",
        "Default: ",
        "",
        "\t ${DEFAULT-VALUE}",
        "",
        "These references define branches to be synchronized.",
        "@|italic For example, if you want to synchronize the 'production' branch in the external repository with the 'development' branch in the parent repository, the pair will look like this:|@ \n\trefs/heads/development:refs/heads/production",
    }, converter = GxRefSpecConverter.class, defaultValue = "refs/heads/master:refs/heads/master", paramLabel = "PARENT_REF:MODULE_REF")
    GxRefSpec refSpec;

    // Only decides whether doRun syncs immediately; the module configuration is written either
    // way.
    @Option(names = "--no-sync", description = {
        "Do not apply the changes to the parent repository tree and history, just schedule them. To apply the changes, run @|bold gx sync|@ command or push to this repository.",
        "This is useful to create several X-Modules with one commit.",
    })
    boolean noSync;

    // Null unless given, in which case the base class falls back to GIT_DIR or searching from the
    // working directory.
    @Option(names = "--git-dir", description = {
        "The path to the parent Git repository, where an X-Module is to be created.",
        "Default: current directory or $GIT_DIR if specified.",
    }, paramLabel = "PARENT_REPOS")
    Path parentRepositoryPath;

    public GxAddModuleCommand()
    {
        super(ADD_MODULE);
    }

    @Nullable
    @Override
    protected Path getExplicitParentRepositoryPath()
    {
        // Feeds the base class's path resolution; a path that is not a Git repository aborts
        // before doRun.
        return parentRepositoryPath;
    }

    @Override
    protected void doRun(@NotNull GxRepository repository, @NotNull GxRepositoryArea repositoryArea) throws GxException
    {
        // Done first, so an unsupported host fails before any ref check, installation or
        // configuration change.
        checkForDedicatedProduct(repositoryArea);

        String refInRepository = refSpec.getRepositoryPart();
        // Only a concrete parent ref is checked; wildcard ref specs skip the resolve call, and a
        // missing branch such as refs/heads/master in an empty repository stops the command here.
        if (!refSpec.isWildcard() && repository.resolve(refInRepository) == null) {
            throw new GxException("No such Git reference: '%s'", refInRepository);
        }

        // Installation runs only when absent, so adding a second module does not reinstall it.
        GxRepositoryInstall install = new GxRepositoryInstall(repositoryArea);
        if (!install.isAlreadyInstalled()) {
            install.run(GxProgressMonitor.newMonitor());
        }

        // The URL string is parsed here, so a malformed MODULE_REPOS fails inside doRun and exits
        // with code 1 via the base class.
        GxCommandLineAddModule command = new GxCommandLineAddModule(repository, refSpec, GxUrl.parse(moduleRepositoryUrl), GxPath.create(modulePath));
        if (subtreePath != null) {
            // An explicitly empty subtree is an error; only an absent option means no subtree.
            if (subtreePath.isEmpty()) {
                throw new GxException("Incorrect subtree '%s': the path shouldn't be empty", subtreePath);
            }
            // The path is encoded once, and the same bytes are both checked and used to build the
            // GxPath; values such as '/lib', 'lib/' or 'a//b' fail the format check.
            byte[] subtreeBytes = GxUtil.encode(subtreePath);
            if (!GxPath.hasCorrectFormat(subtreeBytes)) {
                throw new GxException("Incorrect subtree '%s': the path shouldn't start or end with a slash '/' or have repeated slashes", subtreePath);
            }
            command.setSubtree(GxPath.create(subtreeBytes));
        }
        // Passed through even when null; GxCommandLineAddModule only writes excludes for a
        // non-null list.
        command.setExcludePaths(excludePaths);
        command.setPullOnly(pullOnly);
        command.setSquashRule(squashRule);
        command.setMergeType(mergeType);
        // Writes and applies the module configuration; after this the module is recorded even if
        // the following sync fails.
        command.run();

        System.err.println(GxUtil.format("Module %s is inserted at the path '%s'", moduleRepositoryUrl, modulePath));
        // The sync reuses the same open repository, and its progress messages go to stderr, while
        // the --no-sync instructions go to stdout.
        if (!noSync) {
            System.err.println(GxUtil.format("Running '%s' operation to apply the changes...", "sync"));
            GxCommandLineSync sync = new GxCommandLineSync(repository);
            sync.run();
            System.err.println("...done");
        } else {
            System.out.println("The addition is not applied immediately but is just scheduled.");
			System.out.println("Run");
			System.out.println();
			System.out.println("\t" + GxUtil.format("%s %s", "gx", "sync"));
			System.out.println();
			System.out.println("command to apply the change and pull history from the added module(s).");
		}
	}

}
