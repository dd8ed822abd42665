package org.tmatesoft.util.parser;

import org.jetbrains.annotations.NotNull;

/**
 * The character input of a {@link GxParser} run.
 */
public class GxParserReaderInput {

    @NotNull
    private final String text;

    public GxParserReaderInput(@NotNull String text) {
        this.text = text;
    }

    @NotNull
    String getText() {
        return text;
    }
}
