package org.tmatesoft.util.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.error.GxException;

/**
 * An immutable grammar element of a {@link GxParser}: a terminal, a rule reference, the end of
 * input, a sequence ({@link #and}) or an ordered choice ({@link #or}), together with its
 * repetition bounds. A new symbol matches exactly once; {@link #optional()}, {@link #atLeast(int)},
 * {@link #min(int)} and {@link #max(int)} return copies with other bounds. Repetition is greedy
 * and, as in PEG, never gives back what it has matched.
 */
public class GxParserSymbol {

    enum Kind {
        LITERAL, PATTERN, ENUM, RULE, EOF, AND, OR
    }

    static final int UNBOUNDED = Integer.MAX_VALUE;

    @NotNull
    final Kind kind;
    @Nullable
    final String literal;
    @Nullable
    final Pattern pattern;
    @NotNull
    final List<Enum<?>> constants;
    @Nullable
    final GxParserSymbolId ruleId;
    @NotNull
    final List<GxParserSymbol> children;
    final int min;
    final int max;
    @Nullable
    final GxParserSymbolId assumedId;
    @Nullable
    final GxParserSymbolId defaultId;

    private GxParserSymbol(@NotNull Kind kind, @Nullable String literal, @Nullable Pattern pattern,
                           @NotNull List<Enum<?>> constants, @Nullable GxParserSymbolId ruleId,
                           @NotNull List<GxParserSymbol> children, int min, int max,
                           @Nullable GxParserSymbolId assumedId, @Nullable GxParserSymbolId defaultId) {
        this.kind = kind;
        this.literal = literal;
        this.pattern = pattern;
        this.constants = constants;
        this.ruleId = ruleId;
        this.children = children;
        this.min = min;
        this.max = max;
        this.assumedId = assumedId;
        this.defaultId = defaultId;
    }

    private GxParserSymbol(@NotNull Kind kind, @Nullable String literal, @Nullable Pattern pattern,
                           @NotNull List<Enum<?>> constants, @Nullable GxParserSymbolId ruleId,
                           @NotNull List<GxParserSymbol> children) {
        this(kind, literal, pattern, constants, ruleId, children, 1, 1, null, null);
    }

    /**
     * Matches the text exactly (case-sensitive).
     */
    @NotNull
    public static GxParserSymbol terminal(@NotNull String literal) {
        return new GxParserSymbol(Kind.LITERAL, literal, null, Collections.emptyList(), null, Collections.emptyList());
    }

    /**
     * Matches the pattern at the current position (Matcher.lookingAt), taking its greedy match.
     */
    @NotNull
    public static GxParserSymbol terminal(@NotNull Pattern pattern) {
        return new GxParserSymbol(Kind.PATTERN, null, pattern, Collections.emptyList(), null, Collections.emptyList());
    }

    /**
     * Matches the name of one of the constants, ignoring case; the longest name wins. The node's
     * value is the matched constant, found with {@link GxParserNode#findValue(Class)}.
     */
    @NotNull
    public static GxParserSymbol terminal(@NotNull Enum<?>... constants) {
        return new GxParserSymbol(Kind.ENUM, null, null, Collections.unmodifiableList(Arrays.asList(constants.clone())), null, Collections.emptyList());
    }

    /**
     * A reference to the rule declared with {@link GxParser#rule}.
     */
    @NotNull
    public static GxParserSymbol symbol(@NotNull GxParserSymbolId id) {
        return new GxParserSymbol(Kind.RULE, null, null, Collections.emptyList(), id, Collections.emptyList());
    }

    /**
     * Matches only at the end of the input, consuming nothing.
     */
    @NotNull
    public static GxParserSymbol eof() {
        return new GxParserSymbol(Kind.EOF, null, null, Collections.emptyList(), null, Collections.emptyList());
    }

    /**
     * A sequence of symbols; each element is a {@link GxParserSymbol} or a {@link GxParserSymbolId}.
     */
    @NotNull
    public static GxParserSymbol and(@NotNull Object... symbols) {
        return new GxParserSymbol(Kind.AND, null, null, Collections.emptyList(), null, toSymbols(symbols));
    }

    /**
     * An ordered choice: the first alternative that matches wins.
     */
    @NotNull
    public static GxParserSymbol or(@NotNull Object... symbols) {
        return new GxParserSymbol(Kind.OR, null, null, Collections.emptyList(), null, toSymbols(symbols));
    }

    /**
     * Zero repetitions are accepted as well.
     */
    @NotNull
    public GxParserSymbol optional() {
        return withBounds(0, max);
    }

    /**
     * If this symbol does not match, the parse goes on as if a node named {@code id} had matched
     * empty input, and that node is evaluated with the evaluation of {@code defaultId}.
     */
    @NotNull
    public GxParserSymbol assume(@NotNull GxParserSymbolId id, @NotNull GxParserSymbolId defaultId) {
        return new GxParserSymbol(kind, literal, pattern, constants, ruleId, children, min, max, id, defaultId);
    }

    /**
     * {@code n} or more repetitions.
     */
    @NotNull
    public GxParserSymbol atLeast(int n) {
        return withBounds(n, UNBOUNDED);
    }

    /**
     * Sets the minimal number of repetitions, raising the maximum to it if needed.
     */
    @NotNull
    public GxParserSymbol min(int n) {
        return withBounds(n, Math.max(max, n));
    }

    /**
     * Sets the maximal number of repetitions, lowering the minimum to it if needed.
     */
    @NotNull
    public GxParserSymbol max(int n) {
        return withBounds(Math.min(min, n), n);
    }

    @NotNull
    private GxParserSymbol withBounds(int newMin, int newMax) {
        return new GxParserSymbol(kind, literal, pattern, constants, ruleId, children, newMin, newMax, assumedId, defaultId);
    }

    @NotNull
    static List<GxParserSymbol> toSymbols(@NotNull Object[] symbols) {
        List<GxParserSymbol> result = new ArrayList<>(symbols.length);
        for (Object symbol : symbols) {
            if (symbol instanceof GxParserSymbol) {
                result.add((GxParserSymbol) symbol);
            } else if (symbol instanceof GxParserSymbolId) {
                result.add(symbol((GxParserSymbolId) symbol));
            } else {
                throw new GxException("Not a parser symbol: %s", symbol);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * The text used in parse error messages.
     */
    @Override
    public String toString() {
        switch (kind) {
            case LITERAL:
                return "'" + literal + "'";
            case PATTERN:
                return "/" + pattern + "/";
            case ENUM:
                return constants.stream().map(c -> "'" + c.name().toLowerCase(Locale.ROOT) + "'").collect(Collectors.joining(" or "));
            case RULE:
                return String.valueOf(ruleId);
            case EOF:
                return "end of input";
            case AND:
                return children.stream().map(String::valueOf).collect(Collectors.joining(" ", "(", ")"));
            default:
                return children.stream().map(String::valueOf).collect(Collectors.joining(" | ", "(", ")"));
        }
    }
}
