package org.tmatesoft.util.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.util.error.GxException;

/**
 * A synchronous event bus with activity tracking.
 * <p>
 * {@link #publish(Object)} calls, before it returns, every {@link EventListener} method whose event
 * parameter accepts the event: first those of the listeners of this monitor, in the order they were
 * added, then those of the parent monitor, and so on up to the root. A method of shape
 * {@code m(ActivityType, Event)} receives the innermost activity of that type in effect where the
 * event was published (the activities started by {@link #run} on this monitor and its ancestors,
 * and the activities of the sub-monitors on the way); without such an activity the method is not
 * called.
 * <p>
 * {@link #run} publishes {@link GxActivityStartedEvent}, then {@link GxActivityCompletedEvent},
 * {@link GxActivityCancelledEvent} or {@link GxActivityFailedEvent}, all from within the activity.
 * A sub-monitor publishes the started event of its activity when created and the completed event
 * when closed. Listeners stay registered on their monitor for its lifetime.
 */
public class GxProgressMonitor implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(GxProgressMonitor.class);

    private static final ClassValue<List<ListenerMethod>> LISTENER_METHODS = new ClassValue<List<ListenerMethod>>() {
        @Override
        protected List<ListenerMethod> computeValue(Class<?> type) {
            return findListenerMethods(type);
        }
    };

    @Nullable
    private final GxProgressMonitor parent;
    @Nullable
    private final GxActivity activity;
    @NotNull
    private final List<Object> listeners;
    /**
     * The activities in effect on this monitor, innermost first; a sub-monitor's own activity is the
     * last one.
     */
    @NotNull
    private final Deque<GxActivity> activities;
    private boolean closed;

    @NotNull
    public static GxProgressMonitor newMonitor() {
        return new GxProgressMonitor(null, null);
    }

    private GxProgressMonitor(@Nullable GxProgressMonitor parent, @Nullable GxActivity activity) {
        this.parent = parent;
        this.activity = activity;
        this.listeners = new ArrayList<>();
        this.activities = new ArrayDeque<>();
        if (activity != null) {
            activities.push(activity);
        }
    }

    /**
     * Creates a child monitor for the activity, with the listener registered on it, and publishes
     * the activity's started event there. Closing the child publishes the completed event.
     */
    @NotNull
    public GxProgressMonitor newSubMonitor(@NotNull GxActivity activity, @NotNull Object listener) {
        final GxProgressMonitor subMonitor = new GxProgressMonitor(this, activity);
        subMonitor.addListener(listener);
        activity.start();
        subMonitor.publish(new GxActivityStartedEvent<>(activity));
        return subMonitor;
    }

    /**
     * Registers an object whose {@link EventListener} methods receive the events of this monitor
     * and of its sub-monitors.
     */
    public void addListener(@NotNull Object listener) {
        LISTENER_METHODS.get(listener.getClass());
        listeners.add(listener);
    }

    /**
     * Delivers the event synchronously; a listener exception propagates unless the method has
     * {@link EventListener#ignoreFailure()}.
     */
    public void publish(@NotNull Object event) {
        log(event);
        final GxActivity current = getCurrentActivity();
        for (GxProgressMonitor monitor = this; monitor != null; monitor = monitor.parent) {
            monitor.deliver(event, this, current);
        }
    }

    /**
     * Runs the action inside the activity and returns its value. An exception of the action is
     * published in a {@link GxActivityCancelledEvent} (for a {@link CancellationException}) or a
     * {@link GxActivityFailedEvent} and rethrown.
     */
    public <T> T run(@NotNull GxActivity activity, @NotNull Supplier<T> action) {
        activity.start();
        activities.push(activity);
        try {
            final T result;
            try {
                publish(new GxActivityStartedEvent<>(activity));
                result = action.get();
            } catch (CancellationException e) {
                activity.finish();
                publish(new GxActivityCancelledEvent<>(activity, e));
                throw e;
            } catch (RuntimeException | Error e) {
                activity.finish();
                publish(new GxActivityFailedEvent<>(activity, e));
                throw e;
            }
            activity.finish();
            publish(new GxActivityCompletedEvent<>(activity));
            return result;
        } finally {
            activities.remove(activity);
        }
    }

    /**
     * Ends the activity of a sub-monitor by publishing its completed event; does nothing for a root
     * monitor or a second time.
     */
    @Override
    public void close() {
        if (closed || activity == null) {
            return;
        }
        closed = true;
        activity.finish();
        publish(new GxActivityCompletedEvent<>(activity));
    }

    @Nullable
    private GxActivity getCurrentActivity() {
        for (GxProgressMonitor monitor = this; monitor != null; monitor = monitor.parent) {
            if (!monitor.activities.isEmpty()) {
                return monitor.activities.peek();
            }
        }
        return null;
    }

    @Nullable
    private GxActivity findActivity(@NotNull Class<?> type) {
        for (GxProgressMonitor monitor = this; monitor != null; monitor = monitor.parent) {
            for (GxActivity candidate : monitor.activities) {
                if (type.isInstance(candidate)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private void deliver(@NotNull Object event, @NotNull GxProgressMonitor publisher, @Nullable GxActivity current) {
        for (Object listener : new ArrayList<>(listeners)) {
            for (ListenerMethod method : LISTENER_METHODS.get(listener.getClass())) {
                if (!method.eventType.isInstance(event)) {
                    continue;
                }
                if (method.annotation.currentActivityOnly() && current != getCurrentActivity()) {
                    continue;
                }
                if (method.activityType == null) {
                    method.invoke(listener, event);
                } else {
                    final GxActivity enclosing = publisher.findActivity(method.activityType);
                    if (enclosing != null) {
                        method.invoke(listener, enclosing, event);
                    }
                }
            }
        }
    }

    private static void log(@NotNull Object event) {
        final Level level = event.getClass().getAnnotation(Level.class);
        if (level != null) {
            // DEBUG is the only level.
            if (LOG.isDebugEnabled()) {
                LOG.debug("event: {}", event);
            }
        } else if (LOG.isTraceEnabled()) {
            LOG.trace("event: {}", event);
        }
    }

    @NotNull
    private static List<ListenerMethod> findListenerMethods(@NotNull Class<?> type) {
        final List<ListenerMethod> methods = new ArrayList<>();
        final Set<String> signatures = new HashSet<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                final EventListener annotation = method.getAnnotation(EventListener.class);
                if (annotation == null || method.isBridge()) {
                    continue;
                }
                // An overriding method is called once, through the subclass.
                if (!signatures.add(method.getName() + Arrays.toString(method.getParameterTypes()))) {
                    continue;
                }
                final Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == 1) {
                    methods.add(new ListenerMethod(method, annotation, null, parameterTypes[0]));
                } else if (parameterTypes.length == 2 && GxActivity.class.isAssignableFrom(parameterTypes[0])) {
                    methods.add(new ListenerMethod(method, annotation, parameterTypes[0], parameterTypes[1]));
                } else {
                    throw new GxException("Listener method %s must take (event) or (activity, event)", method);
                }
                method.setAccessible(true);
            }
        }
        return Collections.unmodifiableList(methods);
    }

    private static class ListenerMethod {
        @NotNull
        private final Method method;
        @NotNull
        private final EventListener annotation;
        @Nullable
        private final Class<?> activityType;
        @NotNull
        private final Class<?> eventType;

        private ListenerMethod(@NotNull Method method, @NotNull EventListener annotation,
                               @Nullable Class<?> activityType, @NotNull Class<?> eventType) {
            this.method = method;
            this.annotation = annotation;
            this.activityType = activityType;
            this.eventType = eventType;
        }

        private void invoke(@NotNull Object listener, Object... args) {
            Throwable failure;
            try {
                method.invoke(listener, args);
                return;
            } catch (InvocationTargetException e) {
                failure = e.getCause();
            } catch (IllegalAccessException e) {
                failure = e;
            }
            if (annotation.ignoreFailure()) {
                LOG.warn("Event listener {} failed on {}", method, args[args.length - 1], failure);
                return;
            }
            if (failure instanceof RuntimeException) {
                throw (RuntimeException) failure;
            }
            if (failure instanceof Error) {
                throw (Error) failure;
            }
            throw GxException.wrap(failure);
        }
    }
}
