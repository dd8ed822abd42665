package org.tmatesoft.util.template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A message text with "${name}" placeholders. Only the known placeholders passed to
 * {@link #parse} are recognised; any other "${...}" text stays as written.
 */
public class GxMessageTemplate {

    /**
     * Literal text (String) and placeholders (GxMessagePlaceholder) in template order.
     */
    @NotNull
    private final List<Object> parts;

    private GxMessageTemplate(@NotNull List<Object> parts) {
        this.parts = parts;
    }

    @NotNull
    public static GxMessageTemplate parse(@NotNull String template, @NotNull List<GxMessagePlaceholder> known) {
        Map<String, GxMessagePlaceholder> byName = new HashMap<>();
        for (GxMessagePlaceholder placeholder : known) {
            byName.putIfAbsent(placeholder.getName(), placeholder);
        }
        List<Object> parts = new ArrayList<>();
        StringBuilder literal = new StringBuilder();
        int pos = 0;
        while (pos < template.length()) {
            int start = template.indexOf("${", pos);
            int end = start < 0 ? -1 : template.indexOf('}', start + 2);
            GxMessagePlaceholder placeholder = end < 0 ? null : byName.get(template.substring(start + 2, end));
            if (placeholder == null) {
                int next = start < 0 ? template.length() : start + 2;
                literal.append(template, pos, next);
                pos = next;
                continue;
            }
            literal.append(template, pos, start);
            if (literal.length() > 0) {
                parts.add(literal.toString());
                literal.setLength(0);
            }
            parts.add(placeholder);
            pos = end + 1;
        }
        if (literal.length() > 0) {
            parts.add(literal.toString());
        }
        return new GxMessageTemplate(parts);
    }

    /**
     * The known placeholders the template contains, each once, in order of first occurrence.
     */
    @NotNull
    public Collection<GxMessagePlaceholder> getPlaceholders() {
        Set<GxMessagePlaceholder> placeholders = new LinkedHashSet<>();
        for (Object part : parts) {
            if (part instanceof GxMessagePlaceholder) {
                placeholders.add((GxMessagePlaceholder) part);
            }
        }
        return Collections.unmodifiableSet(placeholders);
    }

    /**
     * Replaces each placeholder with String.valueOf of its value; a placeholder missing from the
     * map stays as written.
     */
    @NotNull
    public String expand(@NotNull Map<GxMessagePlaceholder, Object> values) {
        StringBuilder result = new StringBuilder();
        for (Object part : parts) {
            if (part instanceof GxMessagePlaceholder && values.containsKey(part)) {
                result.append(values.get(part));
            } else {
                result.append(part);
            }
        }
        return result.toString();
    }
}
