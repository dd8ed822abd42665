package org.tmatesoft.util.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The level at which {@link GxProgressMonitor} logs published events of the annotated class and
 * its subclasses. Events of other classes are logged at trace level.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Level {
    GxLogLevel value();
}
