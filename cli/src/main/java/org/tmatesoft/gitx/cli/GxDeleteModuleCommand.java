/*
 * Implements the delete-module command. It resolves the given branch and finds the X-Module
 * configured there at the given path. It then deletes that module from the repository options and
 * applies the change. Finally it either runs a sync right away or prints how to run one later. The
 * options editor is opened in try-with-resources, so it is closed on every exit, including the
 * errors for an unknown branch or module path. Logging to the command's file starts only after the
 * dedicated-product check passes.
 */
package org.tmatesoft.gitx.cli;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.cli.install.GxRepositoryArea;
import org.tmatesoft.gitx.cli.sync.GxCommandLineSync;
import org.tmatesoft.gitx.options.GxModuleOptionsEditor;
import org.tmatesoft.gitx.options.GxRepositoryOptionsEditor;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.event.GxProgressMonitor;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(
	name = GxDeleteModuleCommand.DELETE_MODULE,
	description = "Delete an X-Module at the specified path."
)
public class GxDeleteModuleCommand extends GxAbstractRepositoryCommand {

	/**
	 * Serves as the picocli command name, the name passed to the base class, and the base name of
	 * the log file.
	 */
	static final String DELETE_MODULE = "delete-module";

	@Option(
		names = "--help",
		usageHelp = true,
		description = "Display this help message."
	)
	boolean usageHelpRequested;

	@Parameters(
		index = "0",
		paramLabel = "REF",
		description = "The branch in the parent repository, where an X-Module is to be deleted."
	)
	String ref;

	@Parameters(
		index = "1",
		paramLabel = "MODULE_PATH",
		description = "The path to the X-Module directory in the parent repository to be deleted."
	)
	String modulePath;

	@Option(
		names = { "--no-sync" },
		description = {
			"Do not remove the X-Module from the parent repository tree immediately, just schedule the deletion. To apply the changes, run @|bold gx sync|@ command or push to this repository.",
			"This is useful to delete several X-Modules with one commit."
		}
	)
	boolean noSync;

	@Option(names = { "--git-dir" },
		description = {
			"The path to the parent Git repository, where an X-Module is to be deleted.",
			"Default: current directory or $GIT_DIR if specified."
		},
		paramLabel = "PARENT_REPOS")
	Path parentRepositoryPath;

	public GxDeleteModuleCommand() {
		super(DELETE_MODULE);
	}

	@Override
	@Nullable
	protected Path getExplicitParentRepositoryPath() {
		return parentRepositoryPath;
	}

	@Override
	protected void doRun(@NotNull GxRepository repository, @NotNull GxRepositoryArea repositoryArea) throws GxException {
		checkForDedicatedProduct(repositoryArea);

		try (GxRepositoryOptionsEditor optionsEditor = repository.createOptionsEditor()) {
			GxCommandLineLogging.start(repositoryArea, DELETE_MODULE);

			// A null result means the name matches no ref. The command stops here, before any
			// module options are read or changed.
			String resolvedRef = repository.resolveRefName(ref);
			if (resolvedRef == null) {
				throw new GxException("No such branch: %s", ref);
			}

			List<? extends GxModuleOptionsEditor> modules = optionsEditor.getModulesByRef(resolvedRef);

			// The user's path is compared with each configured path as a GxPath using equals, not
			// as a raw string.
			GxPath gxPath = GxPath.create(modulePath);
			GxModuleOptionsEditor module = modules.stream()
				.filter(m -> m.getPath().equals(gxPath))
				.findAny()
				.orElse(null);

			// The error lists every module path configured on the branch, or says the branch has
			// none, so the user can retry with a valid path.
			if (module == null) {
				StringBuilder messageBuilder = new StringBuilder();
				messageBuilder.append(GxUtil.format("Cannot find module at path '%s' on branch '%s'", modulePath, ref)).append('\n');

				if (modules.isEmpty()) {
					messageBuilder.append(GxUtil.format("There're no modules on that branch")).append('\n');
				} else {
					messageBuilder.append("Valid modules paths are:").append('\n');
					modules.forEach(m -> {
						messageBuilder.append('\t');
						messageBuilder.append(m.getPath());
						messageBuilder.append('\n');
					});
				}

				throw new GxException(messageBuilder.toString());
			}

			System.out.println(GxUtil.format("Deleting module %s from path '%s'",
				module.getUrl(), modulePath));

			// Deleting and then applying writes the change into the repository options. As the
			// --no-sync help says, the parent tree itself changes only when sync runs.
			module.delete();
			optionsEditor.apply(GxProgressMonitor.newMonitor());
			System.out.println("...done");

			// By default sync runs at once on the same repository. With --no-sync the deletion
			// stays scheduled, so several deletions can share one later sync commit.
			if (!noSync) {
				System.out.println(GxUtil.format("Running '%s' operation to apply the changes...", "sync"));

				GxCommandLineSync commandLineSync = new GxCommandLineSync(repository);
				commandLineSync.run();

				System.out.println("...done");
			} else {
				System.out.println("The deletion is not applied immediately but is just scheduled.");
				System.out.println("Run");
				System.out.println();
				System.out.println("\t" + GxUtil.format("%s %s", "gx", "sync"));
				System.out.println();
				System.out.println("command to apply the change.");
			}
		}
	}
}
