/*
 * Routes logback output for the command line. init detaches every appender from the root logger,
 * so nothing goes to the console by default. start then attaches one rolling file appender that
 * writes to the repository area's logs directory, in a file named after the command. stop detaches
 * and stops whatever appenders the root logger holds. All three methods act on the same shared
 * root logger, so the expected order is init, then start for a command, then stop.
 */
package org.tmatesoft.gitx.cli;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;
import org.tmatesoft.gitx.cli.install.GxRepositoryArea;

public class GxCommandLineLogging {

	/**
	 * Size cap for each log file, in bytes. Once a file passes ten million bytes, the policy rolls
	 * over to the next %i index within the same day.
	 */
	private static final int MAX_FILE_SIZE = 10_000_000;

	public static void init() {
		// switch off default console logging
		Logger logger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
		if (logger != null) {
			logger.detachAndStopAllAppenders();
		}
	}

	public static void start(@NotNull GxRepositoryArea repositoryArea, String command) {
		Path logsPath = repositoryArea.getLogsPath();
		// For the command "delete-module" this yields <logs>/delete-module.log.
		Path logFilePath = logsPath.resolve(command + ".log");

		start(logFilePath);
	}

	private static void start(@NotNull Path logFilePath) {
		Logger logger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
		// Level.ALL with additivity off sends every event to this logger's own appenders.
		// Detaching first drops any appender left by an earlier start, so events are not written
		// twice.
		logger.setLevel(Level.ALL);
		logger.setAdditive(false);
		logger.detachAndStopAllAppenders();
		logger.addAppender(createFileAppender(logFilePath));
	}

	public static void stop() {
		Logger logger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
		if (logger != null) {
			logger.detachAndStopAllAppenders();
		}
	}

	@NotNull
	private static RollingFileAppender<ILoggingEvent> createFileAppender(@NotNull Path logFilePath) {
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();

		SizeAndTimeBasedRollingPolicy<ILoggingEvent> rollingPolicy =
				new SizeAndTimeBasedRollingPolicy<>();

		rollingPolicy.setContext(context);
		rollingPolicy.setMaxFileSize(new FileSize(MAX_FILE_SIZE));
		rollingPolicy.setCleanHistoryOnStart(false);

		// Rolled files sit beside the active one and are named like delete-module.log.<day>.0.log.
		// A second roll on the same day produces .1.log.
		rollingPolicy.setFileNamePattern(logFilePath.toAbsolutePath() + ".%d{yyyy-MM-dd}.%i.log");

		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setPattern("%d{HH:mm:ss.SSS} [%t] %-5level %logger{36} - %msg%n");
		encoder.setContext(context);
		encoder.start();

		RollingFileAppender<ILoggingEvent> fileAppender =
				new RollingFileAppender<>();

		fileAppender.setContext(context);
		fileAppender.setFile(logFilePath.toAbsolutePath().toString());
		fileAppender.setRollingPolicy(rollingPolicy);
		fileAppender.setTriggeringPolicy(rollingPolicy);
		fileAppender.setEncoder(encoder);
		fileAppender.setAppend(true);

		// The policy takes the active file from its parent, so the parent is set before the policy
		// starts, and the policy starts before the appender that relies on it.
		rollingPolicy.setParent(fileAppender);
		rollingPolicy.start();
		fileAppender.start();

		return fileAppender;
	}
}
