/*
 * Holds one parsed value rule: a ref wildcard condition and a value, plus its text form. The
 * parser's constructor keeps the original input. The two-argument constructor rebuilds "if
 * <pattern> <value>", or only the value when the wildcard equals ANY. toString returns that text.
 */
package org.tmatesoft.gitx.options.ref;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.GxUtil;

public class GxRefValueRule {
    public static GxRefValueRule parse(@NotNull String rule) {
        return GxRefRuleParser.INSTANCE.parseValueRule(rule);
    }

    @NotNull
    private final String rawRule;
    @NotNull
    private final GxRefWildcard refWildcard;
    @NotNull
    private final String value;

    public GxRefValueRule(@NotNull GxRefWildcard refWildcard, @NotNull String value) {
        this.rawRule = format(refWildcard, value);
        this.refWildcard = refWildcard;
        this.value = value;
    }

    @NotNull
    private static String format(@NotNull GxRefWildcard refWildcard, @NotNull String value) {
        if (GxRefWildcard.ANY.equals(refWildcard)) {
            return value;
        }
        return GxUtil.format("if %s %s", refWildcard.pattern(), value);
    }

    public GxRefValueRule(@NotNull String rawRule, @NotNull GxRefWildcard refWildcard, @NotNull String value) {
        this.rawRule = rawRule;
        this.refWildcard = refWildcard;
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
        if (!(o instanceof GxRefValueRule)) return false;
        GxRefValueRule that = (GxRefValueRule) o;
        // Equality includes rawRule, so rules with equal wildcard and value but different raw text
        // are unequal.
        return rawRule.equals(that.rawRule) && refWildcard.equals(that.refWildcard) && value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rawRule, refWildcard, value);
    }
}
