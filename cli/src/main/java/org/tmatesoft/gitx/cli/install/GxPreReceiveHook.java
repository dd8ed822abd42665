/*
 * Runs as the repository's pre-receive hook. It prints a banner to stderr, reads the pushed ref
 * updates from standard input, opens the repository at the path given as the only argument, and
 * runs a command-line sync with those updates and Git's quarantine path as push details. Any
 * throwable is printed to stderr and logged, and the process exits with status 1, which makes Git
 * reject the push.
 */
package org.tmatesoft.gitx.cli.install;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.GxPushDetails;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.GxRepositoryFactory;
import org.tmatesoft.gitx.cli.GxAbstractRepositoryCommand;
import org.tmatesoft.gitx.cli.GxCommandLineLogging;
import org.tmatesoft.gitx.cli.sync.GxCommandLineSync;
import org.tmatesoft.gitx.error.GxSyncException;

public class GxPreReceiveHook {

  private static final String PRE_RECEIVE = GxHookType.PRE_RECEIVE.getName();

  private static final Logger LOG = LoggerFactory.getLogger(GxPreReceiveHook.class);

  public static void main(String[] args) {
    // Exactly one argument, the repository path, is required; otherwise usage is printed and the
    // hook exits with status 1.
    if (args.length != 1) {
      printUsage();
      System.exit(1);
      return;
    }
    System.err.println("============================================");
    System.err.println();
    System.err.println("This repository is handled by Git X-Modules!");
    System.err.println();
    System.err.println("============================================");

    // Logging is set up before stdin is parsed; start() later binds it to the repository's log
    // area under the hook's name.
    GxCommandLineLogging.init();
    try {
      // Standard input is read before the repository is opened; in a pre-receive hook Git writes
      // one line there for each updated ref.
      final List<GxRefDelta> refDeltas = GxRefDelta.parseRefDeltas(System.in);
      final String repositoryPath = args[0];
      final GxRepositoryFactory repositoryFactory = GxAbstractRepositoryCommand.createRepositoryFactory();
      final Path gitRepositoryRoot = Paths.get(repositoryPath);
      final GxUrl repositoryUrl = GxUrl.fromPath(gitRepositoryRoot);
      try {
        try (GxRepository repository = repositoryFactory.createRepository(repositoryUrl)) {
          final GxRepositoryArea repositoryArea = new GxRepositoryArea(gitRepositoryRoot);
          GxCommandLineLogging.start(repositoryArea, PRE_RECEIVE);
          LOG.info("{} hook called with arguments: {}", PRE_RECEIVE, Arrays.stream(args).collect(Collectors.joining(" ")));
          // Git sets this during pre-receive when incoming objects are held in a quarantine
          // directory; it may be null.
          final String quarantine = System.getenv().get("GIT_QUARANTINE_PATH");
          final GxPushDetails pushDetails = new GxPushDetails(refDeltas, quarantine);
          final GxCommandLineSync commandLineSync = new GxCommandLineSync(repository);
          commandLineSync.setPushDetails(pushDetails);
          commandLineSync.run();
        }
      } finally {
        // Logged whether the sync finished or threw.
        LOG.info("{} hook finished", PRE_RECEIVE);
      }
    } catch (final Throwable th) {
      // A GxSyncException gets an extra conflict line before its message; every throwable, errors
      // included, ends with exit status 1.
      if (th instanceof GxSyncException) {
        System.err.println("Conflict happened while synchronization.");
      }
      System.err.println(th.getMessage());
      LOG.error(th.getMessage(), th);
      System.exit(1);
    } finally {
      GxCommandLineLogging.stop();
    }
  }

  private static void printUsage() {
    System.err.println("Usage: HOOK GIT_REPOSITORY_PATH");
  }
}
