/*
 * Binds one named map subsection of a GxConfig to the object mapping editor, using the MAPPING
 * category and GxOptions.EMPTY as defaults.
 */
package org.tmatesoft.gitx.config;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.options.GxObjectMappingEditor;
import org.tmatesoft.gitx.options.GxOption;
import org.tmatesoft.gitx.options.GxOptions;

/**
 * Git object mapping options section.
 *
 * @see GxObjectMappingEditor
 * @see GxConfig
 */

public class GxMappingSection extends GxSection<GxMappingSection> implements GxObjectMappingEditor {

    public GxMappingSection(
            @NotNull GxConfig config,
            @NotNull String subsection) {
        super(config, "map", subsection, GxOption.Category.MAPPING, GxOptions.EMPTY);
    }

    @Override
    protected GxMappingSection self() {
        return this;
    }

    /**
     * Unlike the core and object sections, names here come from generateSectionUUID.
     */
    @Override
    protected String generateName() {
        return generateSectionUUID();
    }

}
