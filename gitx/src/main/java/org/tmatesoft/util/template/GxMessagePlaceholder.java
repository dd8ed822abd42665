package org.tmatesoft.util.template;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A named placeholder of a {@link GxMessageTemplate}, written "${name}" in template text.
 * Placeholders are equal when their names are.
 */
public class GxMessagePlaceholder {

    @NotNull
    private final String name;
    @Nullable
    private final String description;

    public GxMessagePlaceholder(@NotNull String name, @Nullable String description) {
        this.name = name;
        this.description = description;
    }

    @NotNull
    String getName() {
        return name;
    }

    /**
     * The placeholder as written in a template: "${name}".
     */
    @Override
    public String toString() {
        return "${" + name + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GxMessagePlaceholder)) return false;
        return name.equals(((GxMessagePlaceholder) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
