/*
 * Runs the gx command line and routes it to a subcommand. main parses the arguments with picocli
 * before executing anything. A parse error prints its message followed by the usage of the command
 * that failed. --version prints version text. --help, or a call with no subcommand, prints usage
 * to stderr, shortened to the first description line unless --help was given. Otherwise main
 * executes the arguments and exits the JVM with the subcommand's return code. Logging setup runs
 * in the static initializer, so it is done before main touches the arguments.
 */
package org.tmatesoft.gitx.cli;

import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Help;
import picocli.CommandLine.HelpCommand;
import picocli.CommandLine.IHelpSectionRenderer;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.ParseResult;

@Command(
    name = "gx",
    subcommands = {
        GxAddModuleCommand.class,
        GxDeleteModuleCommand.class,
        GxStatusCommand.class,
        GxSyncCommand.class,
        GxInstallCommand.class,
        GxUninstallCommand.class,
        GxDemoCommand.class,
        HelpCommand.class,
    },
    versionProvider = GxVersionProvider.class,
    usageHelpAutoWidth = true,
    description = {
        "A tool that syncs a directory in a Git repository with another Git repository.",
        "",
        "Directories, synced with external repositories, are called @|italic X-Modules|@. To create an X-Module, use @|bold gx add-module|@ command. It creates an X-Module inside the tree of the @|italic parent|@ Git repository.",
        "",
        "@|italic For example, you can insert http://example.com/repos/mylibrary.git as 'contrib/mylibrary' directory of your parent Git repository. This directory will be kept in sync with the original Git repository.|@",
        "",
        "To synchronize X-Modules with their corresponding repositories, run @|bold gx sync|@. It is recommended to set this command as a cron job / s\u0441heduled task, to keep X-Modules in sync with external Git repositories.",
        "",
        "To see the list of all X-Modules on a branch, run @|bold gx status|@.",
        "",
        "To delete X-Modules from the tree, run @|bold gx delete-module|@.",
        "",
        "Every 'git push' to the parent Git repository is handled by a special pre-receive hook that is installed with the @|bold gx add-module|@ call. This hook runs @|bold gx sync|@ command internally. "
            + "You can manually uninstall or install back this hook using @|bold gx uninstall|@ and @|bold gx install|@ commands respectively. "
            + "Usually one doesn't need to run these commands explicitly, so they are not listed in the console docs.",
        "",
        "To see, how @|bold gx|@ can be used in real life, run",
        "",
        "\t$ gx demo --scenario product-repo demo",
        "",
        "OR",
        "",
        "\t$ gx demo --scenario split-monorepo demo",
        "",
        "For more detailed versions of these demos, run",
        "",
        "\t$ gx demo --repos-only --scenario product-repo demo",
        "",
        "OR",
        "",
        "\t$ gx demo --repos-only --scenario split-monorepo demo",
        "",
        "and follow the instructions.",
        ""
    }
)
public class GitXCommand implements Callable<Integer> {

    public static final String GX = "gx";

    static {
        // Runs once when the class is loaded, which happens before main builds the CommandLine, so
        // later logging calls find it initialised.
        GxCommandLineLogging.init();
    }

    @Option(names = "--version", versionHelp = true, description = "display version info")
    boolean versionHelpRequested;

    @Option(names = "--help", usageHelp = true, description = "display detailed help message")
    boolean usageHelpRequested;

    public static void main(final String[] args) {
        final CommandLine cmd = new CommandLine(new GitXCommand());
        final ParseResult parseResult;
        try {
            // parseArgs only parses and runs nothing; it lets main decide between error, version,
            // help and execution before any subcommand code runs.
            parseResult = cmd.parseArgs(args);
        } catch (ParameterException e) {
            System.err.println(e.getMessage());
            System.err.println();
            // getCommandLine() is the command whose arguments failed, so a bad 'gx add-module'
            // call shows the add-module usage rather than the root usage.
            e.getCommandLine().usage(System.err);
            return;
        }

        // The version check comes before the usage check, so 'gx --version --help' prints only the
        // version.
        if (cmd.isVersionHelpRequested()) {
            cmd.printVersionHelp(System.out);
            return;
        }

        // A bare 'gx' with no subcommand also takes this branch, because execute would only reach
        // the root call(), which does nothing.
        if (cmd.isUsageHelpRequested() || !parseResult.hasSubcommand()) {
            if (!cmd.isUsageHelpRequested()) {
                // Replaces the description section with just its first line framed by blank lines,
                // so a bare 'gx' shows a short usage while 'gx --help' keeps the full
                // multi-paragraph description.
                final IHelpSectionRenderer firstLineRenderer = (final Help it) -> "\n" + it.commandSpec().usageMessage().description()[0] + "\n\n";
                final Map<String, IHelpSectionRenderer> helpSectionMap = cmd.getHelpSectionMap();
                helpSectionMap.put("description", firstLineRenderer);
            }
            cmd.usage(System.err);
        } else {
            // execute parses args again on the same CommandLine and runs the matched subcommand;
            // that command's Integer result becomes the process exit code.
            final int exitCode = cmd.execute(args);
            System.exit(exitCode);
        }
    }

    // Only reachable if the root itself is executed without a subcommand, which main prevents; it
    // reports success.
    @Override
    public Integer call() {
        return 0;
    }
}
