package org.tmatesoft.util.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a listener object that {@link GxProgressMonitor} calls for published events.
 * The method takes the event, or an activity and the event: {@code m(Event)} or
 * {@code m(ActivityType, Event)}. In the second shape the first parameter receives the innermost
 * activity of that type in effect where the event was published; events published outside any
 * such activity are not delivered to that method. Private methods are called too.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventListener {

    /**
     * When true, an exception thrown by the method is logged and not propagated to the publisher.
     */
    boolean ignoreFailure() default false;

    /**
     * When true, the method receives only events published within the current activity of the
     * monitor it is registered on, and not those published in its sub-monitors.
     */
    boolean currentActivityOnly() default false;
}
