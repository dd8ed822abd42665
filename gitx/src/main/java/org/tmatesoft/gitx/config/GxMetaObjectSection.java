/*
 * Binds the object section of a GxConfig, without a subsection, to the object options editor under
 * the META_OBJECT category with GxOptions.EMPTY defaults.
 */
package org.tmatesoft.gitx.config;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.options.GxObjectOptionsEditor;
import org.tmatesoft.gitx.options.GxOption;
import org.tmatesoft.gitx.options.GxOptions;

/**
 * Git meta-objects options section.
 *
 * @see GxObjectOptionsEditor
 * @see GxConfig
 * @see GxOptions
 */

public class GxMetaObjectSection extends GxSection<GxMetaObjectSection> implements GxObjectOptionsEditor {

    public GxMetaObjectSection(@NotNull GxConfig config) {
        super(config, "object", null, GxOption.Category.META_OBJECT, GxOptions.EMPTY);
    }

    @Override
    protected GxMetaObjectSection self() {
        return this;
    }

    /**
     * Always reports no generated name, so this section never supplies one.
     */
    @Override
    @Nullable
    protected String generateName() {
        return null;
    }

}
