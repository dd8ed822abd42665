package org.tmatesoft.util.event;

/**
 * Log levels for {@link Level}.
 */
public enum GxLogLevel {
    DEBUG
}
