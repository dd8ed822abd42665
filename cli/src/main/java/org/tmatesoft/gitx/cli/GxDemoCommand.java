/*
 * Implements the demo command. It prepares a sandbox directory and builds one of two demo
 * repository setups there, passing the parsed merge type, squash rule and sync flags to the chosen
 * scenario. Picocli fills the fields through custom converters for the scenario, merge type and
 * squash rule, then calls call, whose return value is the exit code. Any failure, including the
 * checks made here, is printed to standard error as its bare message and becomes exit code 1
 * instead of a thrown exception.
 */
package org.tmatesoft.gitx.cli;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.cli.demo.GxProductRepoScenario;
import org.tmatesoft.gitx.cli.demo.GxScenario;
import org.tmatesoft.gitx.cli.demo.GxScenarioTypeConverter;
import org.tmatesoft.gitx.cli.demo.GxSplitMonorepoScenario;
import org.tmatesoft.gitx.options.GxSquashRule;
import org.tmatesoft.gitx.options.ref.GxMergeType;
import org.tmatesoft.util.GxFileUtil;
import org.tmatesoft.util.error.GxException;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(
	name = GxDemoCommand.DEMO,
	description = "Create demo repositories with X-Modules to show and test the functionality."
)
public class GxDemoCommand implements Callable<Integer> {

	/**
	 * Used as the picocli command name.
	 */
	static final String DEMO = "demo";

	@Option(names = "--help",
		usageHelp = true,
		description = "Display this help message.")
	boolean usageHelpRequested;

	@Parameters(
		index = "0",
		paramLabel = "DIR",
		description = "The path to a sandbox directory, where demo repositories are to be created."
	)
	Path demoPath;

	/**
	 * Picocli runs the default text "product-repo" through GxScenarioTypeConverter just like user
	 * input, so the converter has to accept that spelling.
	 */
	@Option(names = "--scenario",
		converter = GxScenarioTypeConverter.class,
		paramLabel = "SCENARIO",
		description = {
			"This demo has two scenarios, simulating real-life use cases.",
			"Valid values: ${COMPLETION-CANDIDATES}",
			"Default: ${DEFAULT-VALUE}",
			"",
			"In the @|bold product-repo|@ scenario, a parent repository includes three X-Modules from the other repositories.",
			"In the @|bold split-monorepo|@ scenario, three app repositories are containing parts of the monorepo as X-Modules."
		},
		completionCandidates = GxScenarioTypeConverter.ValidValues.class,
		defaultValue = "product-repo")
	GxScenario scenario;

	/**
	 * The default "MERGE" is parsed by GxMergeTypeConverter into GxMergeType.SUBTREE. The help
	 * candidates come from ValidValues, not from the enum constant names.
	 */
	@Option(names = "--merge-type",
		converter = GxMergeTypeConverter.class,
		paramLabel = "MERGE_TYPE",
		description = {
			"Valid values: ${COMPLETION-CANDIDATES}",
			"Default: ${DEFAULT-VALUE}",
			"",
			"This option defines, how X-Module history is incorporated into the parent repository. ",
			"The default value (MERGE) means that the module history will be merged into the parent history.\n" +
				"\n" +
				"        M1--M2--M3 module history\n" +
				"                  \\     \n" +
				"       P1--P2--P3--X parent history\n\n",
			"If some M4 and M5 are added to the module later, @|bold gx sync|@ command will merge them into the parent Git repository history using a separate merge commit.\n" +
				"\n" +
				"        M1--M2--M3--M4--M5 module history\n" +
				"                  \\       \\\n" +
				"       P1--P2--P3--X-------Y parent history\n\n",
			"REBASE means that the module history will be added to the top of the parent history.\n" +
				"\n" +
				"        M1--M2--M3 module history\n" +
				"\n" +
				"      P1--P2--P3--M1--M2--M3 parent history\n\n"
		},
		completionCandidates = GxMergeTypeConverter.ValidValues.class,
		defaultValue = "MERGE")
	GxMergeType mergeType;

	/**
	 * The candidates list holds only the three rules that GxSquashRuleConverter accepts, and the
	 * default "NEVER" is parsed by that same converter.
	 */
	@Option(names = "--squash-rule",
		converter = GxSquashRuleConverter.class,
		paramLabel = "SQUASH_RULE",
		description = {
			"Valid values: ${COMPLETION-CANDIDATES}",
			"Default: ${DEFAULT-VALUE}",
			"",
			"This option defines whether and when the commit history of the external repository history will be squashed into one commit in the parent repository.",
			"The default value NEVER means that there's no squashing.",
			"ALWAYS means that upon @|bold gx sync|@ command all new commits from the external repository will be replaced with one commit ('squashed') in the parent repository history.",
			"ONCE means that, only when a module is added to the parent repository, all commits from the history of the external repository are replaced with one commit ('squashed') in the parent repository history. All further commits to the external repository will be copied to the parent repository as they are, without squashing."
		},
		completionCandidates = GxSquashRuleConverter.ValidValues.class,
		defaultValue = "NEVER")
	GxSquashRule squashRule;

	@Option(names = { "--pull-only" },
		description = {
			"One-way synchronization.",
			"When this option is used, the external repository is NOT updated on pushes to the parent repository. Still, the X-Module inside the parent repository is updated with changes from the external repository after running @|bold gx sync|@ command.",
			"By default, the synchronization is two-way."
		})
	boolean pullOnly;

	/**
	 * Passed to the scenario inverted, as its flag for creating the X-Modules.
	 */
	@Option(names = { "--repos-only" },
		description = {
			"Interactive demo; when this option is used, the script creates the repositories, but NOT the X-Modules. Instead, it prints the instructions, how to create X-modules (ready to copy-n-paste).",
			"By default, without this option, the script does all the work, and you are invited to explore the X-Modules and to push to the parent repository."
		})
	boolean reposOnly;

	@Override
	public Integer call() throws Exception {
		try {
			// A path that exists as a non-empty directory is refused, so the demo repositories
			// never mix with existing content. A missing path or an empty directory is accepted.
			if (Files.exists(demoPath) && !GxFileUtil.isEmptyDirectory(demoPath)) {
				throw new GxException("'%s' already exists and is not an empty directory", demoPath);
			}

			// Creates the sandbox directory when it does not exist yet.
			GxFileUtil.ensureDirectoryExists(demoPath);

			switch (scenario) {

				case PRODUCT_REPO:
					productRepo(demoPath); break;

				case SPLIT_MONOREPO:
					splitMonorepo(demoPath); break;

				// Catches any GxScenario value that has no case of its own above.
				default:
					throw new GxException("Unsupported scenario: %s", scenario);

			}
		} catch (Throwable th) {
			// Because Throwable is caught, errors as well as exceptions end here. Only the message
			// is printed, with no stack trace, and a null message prints as "null".
			System.err.println(th.getMessage());
			return 1;
		}

		return 0;
	}

	private void productRepo(@NotNull Path path) {
		// !reposOnly means that with --repos-only the scenario only creates the repositories and
		// prints instructions instead of creating the modules.
		GxProductRepoScenario scenario = new GxProductRepoScenario(path, mergeType, squashRule, pullOnly, !reposOnly);
		scenario.run();
	}

	private void splitMonorepo(@NotNull Path path) {
		// Takes the same arguments as the product-repo scenario, including the inverted
		// --repos-only flag.
		GxSplitMonorepoScenario scenario = new GxSplitMonorepoScenario(path, mergeType, squashRule, pullOnly, !reposOnly);
		scenario.run();
	}

}
