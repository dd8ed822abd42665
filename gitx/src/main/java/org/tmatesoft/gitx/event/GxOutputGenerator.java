/*
 * Turns progress events into readable GxOutputMessage lines and publishes them back on the same
 * monitor it listens to. Each @EventListener method takes a GxModuleSyncActivity, whose running
 * duration prefixes the line, plus an event or command result; failures and cancellations are
 * published with the error flag set, everything else as plain information. Start and completion
 * are reported only for the three user-visible activity kinds, while command results and ref
 * updates are rendered into multi-line summaries.
 */
package org.tmatesoft.gitx.event;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.event.GxRefsUpdatedEvent;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.gitx.options.GxObjectMapping;
import org.tmatesoft.gitx.options.ref.GxOperation;
import org.tmatesoft.gitx.sync.GxCommandResult;
import org.tmatesoft.gitx.sync.GxModuleUpdateMode;
import org.tmatesoft.gitx.sync.GxSyncCommand;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.event.EventListener;
import org.tmatesoft.util.event.GxActivity;
import org.tmatesoft.util.event.GxActivityCancelledEvent;
import org.tmatesoft.util.event.GxActivityCompletedEvent;
import org.tmatesoft.util.event.GxActivityFailedEvent;
import org.tmatesoft.util.event.GxActivityStartedEvent;
import org.tmatesoft.util.event.GxOutputMessage;
import org.tmatesoft.util.event.GxProgressMonitor;

public class GxOutputGenerator {

    /**
     * Preferred entry point: the constructor alone does not subscribe, so an instance built with
     * new publishes nothing until it is added as a listener.
     */
    public static GxOutputGenerator wrap(@NotNull GxProgressMonitor monitor) {
        GxOutputGenerator generator = new GxOutputGenerator(monitor);
        monitor.addListener(generator);
        return generator;
    }

    /**
     * Serves both as the event source listened to and as the sink where output messages are
     * published.
     */
    @NotNull
    private final GxProgressMonitor monitor;

    /**
     * Only these three activity kinds produce start and completion lines; any other activity stays
     * silent there.
     */
    private boolean isUserVisibleActivity(GxActivity activity) {
        return activity instanceof GxModuleSyncActivity
                || activity instanceof GxWalkActivity
                || activity instanceof GxModuleDiscoveryActivity
                ;
    }

    public GxOutputGenerator(@NotNull GxProgressMonitor monitor) {
        this.monitor = monitor;
    }

    private void info(@NotNull GxModuleSyncActivity activity, @NotNull String message, Object... args) {
        String fullMessage = format(activity, message, args);
        monitor.publish(new GxOutputMessage(fullMessage, false));
    }

    private void error(@NotNull GxModuleSyncActivity activity, @NotNull String message, Object... args) {
        String fullMessage = format(activity, message, args);
        monitor.publish(new GxOutputMessage(fullMessage, true));
    }

    /**
     * Example: an activity whose duration string is "2.1s" and the message "push abc1234" give
     * "[2.1s] push abc1234".
     */
    @NotNull
    private String format(@NotNull GxModuleSyncActivity activity, @NotNull String message, Object[] args) {
        return "[" + activity.getDurationString() + "] " + GxUtil.format(message, args);
    }

    /**
     * Prints the started activity itself through %s, so its text form decides what the user sees.
     */
    @EventListener(ignoreFailure = true)
    private void activityStarted(@NotNull GxModuleSyncActivity activity, @NotNull GxActivityStartedEvent<? extends GxActivity> event) {
        if (isUserVisibleActivity(event.getActivity())) {
            info(activity, "%s started", event.getActivity());
        }
    }

    /**
     * The prefix shows the sync activity's duration, while the "took" part shows the finished
     * activity's own duration.
     */
    @EventListener(ignoreFailure = true)
    private void activityCompleted(@NotNull GxModuleSyncActivity activity, @NotNull GxActivityCompletedEvent<? extends GxActivity> event) {
        if (isUserVisibleActivity(event.getActivity())) {
            info(activity, "%s took %s", event.getActivity(), event.getActivity().getDurationString());
        }
    }

    /**
     * The cancel exception's message is passed as the format string with no arguments.
     */
    @EventListener(ignoreFailure = true, currentActivityOnly = true)
    private void activityCancelled(@NotNull GxModuleSyncActivity activity, @NotNull GxActivityCancelledEvent<? extends GxActivity> event) {
        error(activity, event.getCancelException().getMessage());
    }

    /**
     * Publishes the error's message with the error flag set.
     */
    @EventListener(ignoreFailure = true, currentActivityOnly = true)
    private void activityFailed(@NotNull GxModuleSyncActivity activity, @NotNull GxActivityFailedEvent<? extends GxActivity> event) {
        error(activity, event.getError().getMessage());
    }

    /**
     * Any operation other than PUSH is reported as "pull". With exactly one mapping the line reads
     * like "push (inherit modules) abc1234 + <action> = def5678"; with several, each mapping gets
     * its own line inside " {" and "}". With no mappings and OVERRIDE mode the case check passes,
     * so the output is e.g. "push (remove all modules)\n {}".
     */
    @EventListener(ignoreFailure = true, currentActivityOnly = true)
    private void onCommandResult(@NotNull GxModuleSyncActivity activity, @NotNull GxCommandResult result) {
        if (result.isNoOp()) {
            return;
        }
        ObjectId newObjectId = result.getObjectId();
        GxSyncCommand command = result.getCommand();
        StringBuilder buffer = new StringBuilder();
        GxOperation operation = command.getOperation();
        if (operation == GxOperation.PUSH) {
            buffer.append("push");
        } else {
            buffer.append("pull");
        }
        // No mappings are only reported as a normal result when the mode is OVERRIDE; otherwise
        // the result is published as an error line containing the abbreviated new object id.
        if (command.getObjectMappings().isEmpty()
                && command.getModuleUpdateMode() != GxModuleUpdateMode.OVERRIDE) {
            buffer.append(" ");
            buffer.append(newObjectId.abbreviate(Constants.OBJECT_ID_ABBREV_STRING_LENGTH).name());
            buffer.append(": ");
            buffer.append("no mappings or overridden modules specified\n");
            buffer.append("INTERNAL ERROR");
            error(activity, buffer.toString());
            return;
        }
        if (command.getObjectMappings().size() == 1) {
            appendModuleUpdateMode(command, buffer);
            buffer.append(" ");
            appendMapping(newObjectId, command.getObjectMappings().get(0), buffer);
            info(activity, buffer.toString());
            return;
        }
        appendModuleUpdateMode(command, buffer);
        buffer.append("\n {");
        for (GxObjectMapping om : command.getObjectMappings()) {
            appendMapping(newObjectId, om, buffer);
        }
        buffer.append("}");
        info(activity, buffer.toString());
    }

    /**
     * Appends nothing for modes other than OVERRIDE and INHERIT. Each appended text starts with a
     * space so it follows "push" or "pull" directly; OVERRIDE reports counts, e.g. 0 gives
     * "(remove all modules)" and 3 gives "(override 3 modules)".
     */
    private void appendModuleUpdateMode(GxSyncCommand command, StringBuilder buffer) {
        if (command.getModuleUpdateMode() == GxModuleUpdateMode.OVERRIDE) {
            if (command.getOverrideModules().isEmpty()) {
                buffer.append(" (remove all modules)");
            } else if (command.getOverrideModules().size() == 1) {
                buffer.append(" (override 1 module)");
            } else {
                buffer.append(" (override ");
                buffer.append(command.getOverrideModules().size());
                buffer.append(" modules)");
            }
        } else if (command.getModuleUpdateMode() == GxModuleUpdateMode.INHERIT) {
            buffer.append(" (inherit modules)");
        }
    }

    /**
     * Renders "<mapping id>[:target path] + <reversed tree action> = <new id>[:source path]",
     * dropping a path when it is the root, and always ends with a newline so several mappings
     * stack as lines. Both ids are abbreviated with JGit's standard abbreviation length.
     */
    private void appendMapping(ObjectId newObjectId, GxObjectMapping objectMapping, StringBuilder buffer) {
        buffer.append(objectMapping.getObjectId().abbreviate(Constants.OBJECT_ID_ABBREV_STRING_LENGTH).name());
        if (!objectMapping.getActionTargetPath().isRoot()) {
            buffer.append(":");
            buffer.append(objectMapping.getActionTargetPath());
        }
        buffer.append(" + ");
        buffer.append(objectMapping.getTreeAction().reverse());
        buffer.append(" = ");
        buffer.append(newObjectId.abbreviate(Constants.OBJECT_ID_ABBREV_STRING_LENGTH).name());
        if (!objectMapping.getActionSourcePath().isRoot()) {
            buffer.append(":");
            buffer.append(objectMapping.getActionSourcePath());
        }
        buffer.append("\n");
    }

    /**
     * Walks the deltas three times so additions, then regular updates, then deletions are grouped
     * regardless of input order; full ids are shown and deletions have none. Deltas matching none
     * of the three checks are left out, and an empty update list publishes nothing.
     */
    @EventListener(ignoreFailure = true)
    private void onRefsUpdated(@NotNull GxModuleSyncActivity activity, @NotNull GxRefsUpdatedEvent event) {
        if (event.getRefUpdates().isEmpty()) {
            return;
        }
        StringBuilder buffer = new StringBuilder();
        buffer.append("Updated refs at '");
        buffer.append(event.getRepositoryDisplayName());
        buffer.append("':\n");
        for (GxRefDelta refUpdate : event.getRefUpdates()) {
            if (refUpdate.isAddition()) {
                buffer.append("  add ");
                buffer.append(refUpdate.getRefName());
                buffer.append(" => ");
                buffer.append(refUpdate.getNewObjectId().name());
                buffer.append("\n");
            }
        }
        for (GxRefDelta refUpdate : event.getRefUpdates()) {
            if (refUpdate.isRegularUpdate()) {
                buffer.append("  update ");
                buffer.append(refUpdate.getRefName());
                buffer.append(" => ");
                buffer.append(refUpdate.getNewObjectId().name());
                buffer.append("\n");
            }
        }
        for (GxRefDelta refUpdate : event.getRefUpdates()) {
            if (refUpdate.isDeletion()) {
                buffer.append("  remove ");
                buffer.append(refUpdate.getRefName());
                buffer.append("\n");
            }
        }
        info(activity, buffer.toString());
    }
}
