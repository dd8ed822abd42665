/*
 * Holds the process-wide default option sets and message placeholders, shared through one instance
 * that implements GxDefaults. The instance creates the core, module, ref-wildcard, pull, push and
 * sync editors empty. The static block then fills only the core and ref-wildcard editors, so the
 * others stay empty unless callers add values. The core message template options take the string
 * form of the DEFAULT_* placeholders, and DEFAULT_PLACEHOLDERS gathers every placeholder declared
 * here into one list.
 */
package org.tmatesoft.gitx.options;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.util.GxGitUtil;
import org.tmatesoft.gitx.GxVersion;
import org.tmatesoft.gitx.options.ref.GxConflictResolution;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.template.GxMessagePlaceholder;

public class GxRuntimeDefaults implements GxDefaults {

    /**
     * This is created before the later static fields. Its instance fields are set up by the
     * constructor, so the editors exist when the static block runs, but the placeholder constants
     * are still null at this point.
     */
    private static final GxRuntimeDefaults INSTANCE = new GxRuntimeDefaults();

    public static GxRuntimeDefaults getInstance() {
        return INSTANCE;
    }

    /**
     * Built once from GxVersion's product name and support email and never handed out directly.
     */
    private static final PersonIdent DEFAULT_AUTHOR = new PersonIdent(GxVersion.getInstance().getProductName(), GxVersion.getInstance().getSupportEmail());

    @NotNull
    public static PersonIdent getDefaultAuthor() {
        // Returns the cached ident as passed through GxGitUtil.updateTimestamps, so every caller
        // goes through that step instead of getting the stored object.
        return GxGitUtil.updateTimestamps(DEFAULT_AUTHOR);
    }

    /**
     * Each placeholder gets a name and a null second argument. The DEFAULT_* ones become the core
     * template option values in initCoreOptions.
     */
    public static final GxMessagePlaceholder DEFAULT_MERGE_MESSAGE = new GxMessagePlaceholder("defaultMergeMessage", null);
    public static final GxMessagePlaceholder DEFAULT_MERGE_SUBJECT = new GxMessagePlaceholder("defaultMergeSubject", null);
    public static final GxMessagePlaceholder DEFAULT_MERGE_DETAILS = new GxMessagePlaceholder("defaultMergeDetails", null);
    public static final GxMessagePlaceholder DEFAULT_SQUASH_MESSAGE = new GxMessagePlaceholder("defaultSquashMessage", null);
    public static final GxMessagePlaceholder DEFAULT_SQUASH_SUBJECT = new GxMessagePlaceholder("defaultSquashSubject", null);
    public static final GxMessagePlaceholder DEFAULT_SQUASH_DETAILS = new GxMessagePlaceholder("defaultSquashDetails", null);
    public static final GxMessagePlaceholder DEFAULT_SQUASH_FOOTER = new GxMessagePlaceholder("defaultSquashFooter", null);
    public static final GxMessagePlaceholder DEFAULT_EXTRACT_MESSAGE = new GxMessagePlaceholder("defaultExtractMessage", null);
    public static final GxMessagePlaceholder DEFAULT_EXTRACT_SUBJECT = new GxMessagePlaceholder("defaultExtractSubject", null);

    public static final GxMessagePlaceholder DEFAULT_DELETE_MESSAGE = new GxMessagePlaceholder("defaultDeleteMessage", null);
    public static final GxMessagePlaceholder DEFAULT_RESET_MESSAGE = new GxMessagePlaceholder("defaultResetMessage", null);

    public static final GxMessagePlaceholder MERGE_SUBJECT = new GxMessagePlaceholder("mergeSubject", null);
    public static final GxMessagePlaceholder MERGE_DETAILS = new GxMessagePlaceholder("mergeDetails", null);

    public static final GxMessagePlaceholder SQUASH_SUBJECT = new GxMessagePlaceholder("squashSubject", null);
    public static final GxMessagePlaceholder SQUASH_DETAILS = new GxMessagePlaceholder("squashDetails", null);
    public static final GxMessagePlaceholder SQUASH_FOOTER = new GxMessagePlaceholder("squashFooter", null);

    public static final GxMessagePlaceholder ORIGINAL_MESSAGE = new GxMessagePlaceholder("originalMessage", null);

    /**
     * Arrays.asList gives a fixed-size list: entries can be replaced, but add or remove throws
     * UnsupportedOperationException. It holds all 17 placeholders declared above.
     */
    public static final List<GxMessagePlaceholder> DEFAULT_PLACEHOLDERS =
            Arrays.asList(
                    MERGE_SUBJECT, MERGE_DETAILS,
                    DEFAULT_MERGE_MESSAGE, DEFAULT_MERGE_SUBJECT, DEFAULT_MERGE_DETAILS,
                    SQUASH_SUBJECT, SQUASH_DETAILS, SQUASH_FOOTER,
                    DEFAULT_SQUASH_MESSAGE, DEFAULT_SQUASH_SUBJECT, DEFAULT_SQUASH_DETAILS, DEFAULT_SQUASH_FOOTER,
                    DEFAULT_EXTRACT_MESSAGE, DEFAULT_EXTRACT_SUBJECT,
                    ORIGINAL_MESSAGE,
                    DEFAULT_DELETE_MESSAGE, DEFAULT_RESET_MESSAGE
            );

    /**
     * Leaves the feature off (ENABLED false) and points each of the eleven message template
     * options at the string form of its matching DEFAULT_* placeholder.
     */
    private static void initCoreOptions(GxOptionsEditor core) {
        core.set(GxOption.ENABLED, false);
        core.set(GxOption.MERGE_MESSAGE_TEMPLATE, DEFAULT_MERGE_MESSAGE.toString());
        core.set(GxOption.MERGE_SUBJECT_TEMPLATE, DEFAULT_MERGE_SUBJECT.toString());
        core.set(GxOption.MERGE_DETAILS_TEMPLATE, DEFAULT_MERGE_DETAILS.toString());
        core.set(GxOption.SQUASH_MESSAGE_TEMPLATE, DEFAULT_SQUASH_MESSAGE.toString());
        core.set(GxOption.SQUASH_SUBJECT_TEMPLATE, DEFAULT_SQUASH_SUBJECT.toString());
        core.set(GxOption.SQUASH_DETAILS_TEMPLATE, DEFAULT_SQUASH_DETAILS.toString());
        core.set(GxOption.SQUASH_FOOTER_TEMPLATE, DEFAULT_SQUASH_FOOTER.toString());
        core.set(GxOption.EXTRACT_MESSAGE_TEMPLATE, DEFAULT_EXTRACT_MESSAGE.toString());
        core.set(GxOption.EXTRACT_SUBJECT_TEMPLATE, DEFAULT_EXTRACT_SUBJECT.toString());
        core.set(GxOption.DELETE_MESSAGE_TEMPLATE, DEFAULT_DELETE_MESSAGE.toString());
        core.set(GxOption.RESET_MESSAGE_TEMPLATE, DEFAULT_RESET_MESSAGE.toString());
    }

    private static void initRefWildcardOptions(GxOptionsEditor refWildcardOptions) {
        // Ref wildcard defaults make CONFLICT resolve as FAIL, and no other option is set for
        // them.
        refWildcardOptions.set(GxOption.CONFLICT, GxConflictResolution.FAIL);
    }

    static {
        // This block must stay below the placeholder declarations. Static initializers run in
        // textual order, so if it were moved above them, the toString calls in initCoreOptions
        // would dereference null fields.
        initCoreOptions(getInstance().getCoreOptions());
        initRefWildcardOptions(getInstance().getRefWildcardOptions());
    }

    @NotNull
    private final GxOptionsEditor coreOptions = new GxPlainOptions();

    @Override
    @NotNull
    public GxOptionsEditor getCoreOptions() {
        return this.coreOptions;
    }

    /**
     * Nothing in this class puts values into it, so it starts and stays empty here.
     */
    @NotNull
    private final GxOptionsEditor moduleOptions = new GxPlainOptions();

    @Override
    @NotNull
    public GxOptionsEditor getModuleOptions() {
        return this.moduleOptions;
    }

    @NotNull
    private final GxOptionsEditor refWildcardOptions = new GxPlainOptions();

    @Override
    @NotNull
    public GxOptionsEditor getRefWildcardOptions() {
        return this.refWildcardOptions;
    }

    @NotNull
    private final GxOptionsEditor pullOptions = new GxPlainOptions();

    @NotNull
    private final GxOptionsEditor pushOptions = new GxPlainOptions();

    @NotNull
    private final GxOptionsEditor syncOptions = new GxPlainOptions();

    @Override
    @NotNull
    public GxOptionsEditor getRefActionOptions(@NotNull GxRefAction.Type refActionType) {
        // PULL, PUSH and SYNC each map to their own editor, and none of the three is filled here.
        // Any other type value throws a GxException that names it.
        switch (refActionType) {
            case PULL:
                return this.pullOptions;
            case PUSH:
                return this.pushOptions;
            case SYNC:
                return this.syncOptions;
            default:
                throw new GxException("Unexpected ref action type: %s", refActionType);
        }
    }
}
