/*
 * Binds the core section of a GxConfig, with no subsection, to the core options editor, handing
 * the CORE category and caller-supplied defaults to GxSection.
 */
package org.tmatesoft.gitx.config;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.options.GxCoreOptionsEditor;
import org.tmatesoft.gitx.options.GxOption;
import org.tmatesoft.gitx.options.GxOptions;

/**
 * Git core options section.
 *
 * @see GxCoreOptionsEditor
 * @see GxConfig
 * @see GxOptions
 */

public class GxCoreSection extends GxSection<GxCoreSection> implements GxCoreOptionsEditor {

    public GxCoreSection(@NotNull GxConfig config, @NotNull GxOptions defaults) {
        super(config, "core", null, GxOption.Category.CORE, defaults);
    }

    /**
     * Takes the name from getSubsection rather than generating a new one.
     */
    @Override
    @Nullable
    protected String generateName() {
        return getSubsection();
    }

    @Override
    protected GxCoreSection self() {
        return this;
    }

}
