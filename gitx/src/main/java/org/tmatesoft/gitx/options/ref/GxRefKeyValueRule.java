/*
 * Holds one parsed key-value rule: a ref wildcard condition, a key and a value, together with its
 * text form. Instances come either from the shared parser, which keeps the input text as given, or
 * from the three-argument constructor. That constructor rebuilds the text as "if <wildcard> <key>
 * <value>", or leaves out the condition when the wildcard equals ANY.
 */
package org.tmatesoft.gitx.options.ref;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.GxUtil;

public class GxRefKeyValueRule {
    @NotNull
    public static GxRefKeyValueRule parse(@NotNull String rule) {
        return GxRefRuleParser.INSTANCE.parseKeyValueRule(rule);
    }

    @NotNull
    private final String rawRule;
    @NotNull
    private final GxRefWildcard refWildcard;
    @NotNull
    private final String key;
    @NotNull
    private final String value;

    public GxRefKeyValueRule(@NotNull GxRefWildcard refWildcard, @NotNull String key, @NotNull String value) {
        this.rawRule = format(refWildcard, key, value);
        this.refWildcard = refWildcard;
        this.key = key;
        this.value = value;
    }

    @NotNull
    private String format(@NotNull GxRefWildcard refWildcard, @NotNull String key, @NotNull String value) {
        // Trimming removes the space left by an empty part; for example, key "" and value "x" give
        // " x", which trims to "x".
        String keyValue = GxUtil.format("%s %s", key, value).trim();
        if (GxRefWildcard.ANY.equals(refWildcard)) {
            return keyValue;
        }
        // The wildcard is formatted through its toString, which returns its glob pattern.
        return GxUtil.format("if %s %s", refWildcard, keyValue);
    }

    /**
     * The parser calls this with the exact input text, so rawRule may keep spacing that format
     * would not produce.
     */
    public GxRefKeyValueRule(@NotNull String rawRule, @NotNull GxRefWildcard refWildcard, @NotNull String key, @NotNull String value) {
        this.rawRule = rawRule;
        this.refWildcard = refWildcard;
        this.key = key;
        this.value = value;
    }

    @NotNull
    public String getRawRule() {
        return rawRule;
    }

    @NotNull
    public GxRefWildcard getRefWildcard() {
        return refWildcard;
    }

    @NotNull
    public String getKey() {
        return key;
    }

    @NotNull
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return rawRule;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GxRefKeyValueRule)) return false;
        GxRefKeyValueRule that = (GxRefKeyValueRule) o;
        // rawRule takes part in equality, so two rules with the same wildcard, key and value but
        // different raw text are unequal.
        return rawRule.equals(that.rawRule) && refWildcard.equals(that.refWildcard) && key.equals(that.key) && value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rawRule, refWildcard, key, value);
    }
}
