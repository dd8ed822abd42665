/*
 * Base for subcommands that act on a parent Git repository. call() finds the repository directory
 * and opens a GxRepository from it. It then starts per-repository logging and hands the repository
 * and its area to the subclass's doRun. The directory comes from an explicit path, then GIT_DIR,
 * then an upward search from the working directory bounded by GIT_CEILING_DIRECTORIES. Any
 * Throwable is printed to stderr, logged, and turned into exit code 1; success returns 0, and
 * logging is stopped in every case.
 */
package org.tmatesoft.gitx.cli;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.git.repository.GxGitRepositoryArea;
import org.tmatesoft.git.repository.GxGitRepositoryService;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.GxRepositoryFactory;
import org.tmatesoft.gitx.GxVersion;
import org.tmatesoft.gitx.cli.install.GxRepositoryArea;
import org.tmatesoft.util.error.GxException;

public abstract class GxAbstractRepositoryCommand implements Callable<Integer> {

	/**
	 * Created per instance from getClass(), so log entries carry the concrete subcommand's class
	 * name rather than this base class.
	 */
	protected final Logger LOG = LoggerFactory.getLogger(getClass());

	@NotNull
	private final String commandName;

	public GxAbstractRepositoryCommand(@NotNull String commandName)
	{
		this.commandName = commandName;
	}

	/**
	 * Returning null lets resolution fall back to GIT_DIR and then to searching from the working
	 * directory.
	 */
	@Nullable
	protected abstract Path getExplicitParentRepositoryPath();

	protected abstract void doRun(@NotNull GxRepository parentRepository, @NotNull GxRepositoryArea repositoryArea) throws GxException;

	@Override
	public Integer call()
	{
		try {
			Path gitRepositoryDirectory = resolveGitRepositoryAbsPath();
			GxRepositoryFactory repositoryFactory = createRepositoryFactory();
			// The repository is closed by try-with-resources before the inner finally runs, so
			// "Command finished" is logged after closing, on failure as well as success.
			try(GxRepository repository = repositoryFactory.createRepository(GxUrl.fromPath(gitRepositoryDirectory)))
			{
				GxRepositoryArea repositoryArea = new GxRepositoryArea(gitRepositoryDirectory);
				// Logging can only start once the repository area exists; a failure during path
				// resolution still reaches the outer catch, and stop() runs even though start()
				// never did.
				GxCommandLineLogging.start(repositoryArea, commandName);
				LOG.info("Command started: {}", commandName);
				doRun(repository, repositoryArea);
			}
			finally {
				LOG.info("Command finished: {}", commandName);
			}
			return 0;
		}
		catch (Throwable th) {
			System.err.println(th.getMessage());
			LOG.error(th.getMessage(), th);
			return 1;
		}
		finally {
			GxCommandLineLogging.stop();
		}
	}

	/**
	 * Throws for repositories whose area reports GitLab or Bitbucket hosting; every other service
	 * value passes without effect.
	 */
	protected void checkForDedicatedProduct(@NotNull GxRepositoryArea repositoryArea) {
		GxGitRepositoryService service = repositoryArea.createGitRepositoryArea().getGitService();
		if (service == GxGitRepositoryService.GITLAB) {
			throw new GxException(
					"Your repository is served by GitLab which is not supported by this build.\n" +
							"Visit\n" +
							"\t%s\n" +
							"to get GitLab-specific version of %s.",
					"http://vendor.example/x-modules/gitlab", GxVersion.getInstance().getProductName()
			);
		} else if (service == GxGitRepositoryService.BITBUCKET) {
			throw new GxException(
					"Your repository is served by Bitbucket which is not supported by this build.\n" +
							"Visit\n" +
							"\t%s\n" +
							"to get %s App for Bitbucket Server/Data Center.",
					"http://vendor.example/x-modules/bitbucket", GxVersion.getInstance().getProductName()
			);
		}
	}

	@NotNull
	private Path resolveGitRepositoryAbsPath()
	{
		// The explicit path wins outright: if it is not a Git repository, the error is raised
		// without trying GIT_DIR or the search.
		final Path explicitPath = getExplicitParentRepositoryPath();
		if (explicitPath != null) {
			if (GxGitRepositoryArea.isGitRepository(explicitPath)) {
				return explicitPath.toAbsolutePath();
			} else {
				throw new GxException("'%s' is not a valid Git repository", explicitPath);
			}
		}

		// A GIT_DIR that is set but invalid is also an error, not a reason to fall back to
		// searching.
		final String pathFromEnvironment = System.getenv("GIT_DIR");
		if (pathFromEnvironment != null) {
			final Path path = Paths.get(pathFromEnvironment);
			if (GxGitRepositoryArea.isGitRepository(path)) {
				return path.toAbsolutePath();
			} else {
				throw new GxException("The environment variable %s doesn't contain a path to a valid Git repository: '%s'", "GIT_DIR", pathFromEnvironment);
			}
		}

		// Paths.get("").toAbsolutePath() is the working directory; the search walks upward from it
		// and stops at the ceiling paths.
		final Path path = GxGitRepositoryArea.findGitRepository(Paths.get("").toAbsolutePath(), getCeilingPaths());
		if (path != null) {
			return path.toAbsolutePath();
		}

		throw new GxException("Not inside a valid Git repository");
	}

	private List<Path> getCeilingPaths()
	{
		List<Path> ceilingPaths;
		final String ceilingDirectoriesFromEnvironment = System.getenv("GIT_CEILING_DIRECTORIES");
		if (ceilingDirectoriesFromEnvironment == null) {
			ceilingPaths = Collections.emptyList();
		} else {
			// Entries are split on ':' and empty ones dropped, e.g. "/home::/srv" gives [/home,
			// /srv].
			ceilingPaths = Arrays.stream(ceilingDirectoriesFromEnvironment.split(":"))
					.filter(path -> !path.isEmpty())
					.map(Paths::get)
					.collect(Collectors.toList());
		}
		return ceilingPaths;
	}

	/**
	 * Static so code without a command instance can build the same factory from the configured git
	 * executable and access type.
	 */
	public static GxRepositoryFactory createRepositoryFactory()
	{
		return GxRepositoryFactory.create(GxRepositoryFactory.getGitExecutable(), GxRepositoryFactory.getRepositoryAccessType(), "remote");
	}

}
