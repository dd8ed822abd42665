/*
 * Writes an empty jar and runs the fat-jar self-test on it, with a logback list appender attached
 * to the GxFatJar logger, and expects the last logged message to report the failure.
 */
package org.tmatesoft.gitx.cli.install;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

class GxFatJarTest {

    @Test
    void classTestFailsForJarWithoutTheClasses(@TempDir Path tmp) throws IOException {
        final Path jar = tmp.resolve("empty_fat.jar");
        // Opening and closing the stream at once leaves a valid jar with no entries.
        new JarOutputStream(new FileOutputStream(jar.toFile())).close();
        final Logger logger = (Logger) LoggerFactory.getLogger(GxFatJar.class);
        final ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        // The level is set to INFO so that the result message is recorded whatever level the
        // logging configuration sets.
        logger.setLevel(Level.INFO);
        try {
            new GxFatJar(jar.toFile()).test(true);
        } finally {
            // The appender is detached in finally so that it collects nothing after this test.
            logger.detachAppender(appender);
        }
        // The classes of the running program must not stand in for the ones missing in the jar.
        assertEquals("Fat jar test failed.", appender.list.get(appender.list.size() - 1).getMessage());
    }
}
