package org.tmatesoft.util.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.error.GxException;

/**
 * A small PEG-like parser: rules are sequences of {@link GxParserSymbol}s, choices are ordered and
 * backtrack, repetitions are greedy. Whitespace is not skipped implicitly; grammars match it with
 * their own terminals. {@link #parse} builds a tree of {@link GxParserNode}s, one per rule
 * reference and terminal, and {@link GxParserNode#evaluate()} runs the evaluation registered for
 * the node's rule.
 *
 * @param <T> the type of the node input, a {@link CharSequence}
 */
public class GxParser<T extends CharSequence> {

    @NotNull
    private final Map<GxParserSymbolId, List<GxParserSymbol>> rules = new HashMap<>();
    @NotNull
    private final Map<GxParserSymbolId, Function<GxParserNode<T>, ?>> evaluations = new HashMap<>();

    /**
     * Declares the rule {@code id} as the sequence of the given symbols; each element is a
     * {@link GxParserSymbol} or a {@link GxParserSymbolId} (a reference to another rule).
     */
    public void rule(@NotNull GxParserSymbolId id, @NotNull Object... symbols) {
        rules.put(id, GxParserSymbol.toSymbols(symbols));
    }

    /**
     * Registers how nodes of the rule {@code id} (or nodes assumed with {@code id} as default)
     * evaluate.
     */
    public void evaluation(@NotNull GxParserSymbolId id, @NotNull Function<GxParserNode<T>, ?> evaluator) {
        evaluations.put(id, evaluator);
    }

    /**
     * Parses the input from its start with the rule {@code start}.
     *
     * @param wholeInput when true, the rule must consume the whole input; when false, a match of
     *                   a prefix is accepted and the returned node covers only that prefix
     * @return the node of the start rule
     * @throws GxException if the input does not match, naming the position of the farthest
     *                     failure and what was expected there
     */
    @NotNull
    public GxParserNode<T> parse(@NotNull GxParserReaderInput input, @NotNull GxParserSymbolId start, boolean wholeInput) {
        Run run = new Run(input.getText());
        List<GxParserNode<T>> nodes = new ArrayList<>();
        int end = run.matchOnce(GxParserSymbol.symbol(start), 0, nodes);
        if (end >= 0 && wholeInput && end < run.text.length()) {
            run.fail(end, GxParserSymbol.eof());
            end = -1;
        }
        if (end < 0) {
            throw run.error();
        }
        return nodes.get(0);
    }

    @Nullable
    Function<GxParserNode<T>, ?> getEvaluation(@Nullable GxParserSymbolId id) {
        return id == null ? null : evaluations.get(id);
    }

    /**
     * The state of one parse. Match methods return the position after the match, or -1.
     */
    private class Run {

        @NotNull
        private final String text;
        private int farthest = -1;
        @NotNull
        private final Set<String> expected = new LinkedHashSet<>();

        Run(@NotNull String text) {
            this.text = text;
        }

        /**
         * Applies the repetition bounds and the assumed default of the symbol.
         */
        int match(@NotNull GxParserSymbol symbol, int pos, @NotNull List<GxParserNode<T>> out) {
            List<GxParserNode<T>> collected = new ArrayList<>();
            int count = 0;
            int current = pos;
            while (count < symbol.max) {
                int next = matchOnce(symbol, current, collected);
                if (next < 0) {
                    break;
                }
                count++;
                if (next == current) {
                    // an empty match would repeat forever, and it satisfies any minimum
                    count = Math.max(count, symbol.min);
                    break;
                }
                current = next;
            }
            if (count < symbol.min || (count == 0 && symbol.assumedId != null)) {
                if (symbol.assumedId == null) {
                    return -1;
                }
                out.add(new GxParserNode<>(GxParser.this, text, symbol.assumedId, symbol.defaultId, null, pos, pos, Collections.emptyList()));
                return pos;
            }
            out.addAll(collected);
            return current;
        }

        /**
         * Matches the symbol once, ignoring its bounds. Adds nothing to {@code out} on failure.
         */
        int matchOnce(@NotNull GxParserSymbol symbol, int pos, @NotNull List<GxParserNode<T>> out) {
            switch (symbol.kind) {
                case LITERAL: {
                    String literal = symbol.literal;
                    assert literal != null;
                    if (text.startsWith(literal, pos)) {
                        return terminal(pos, pos + literal.length(), null, out);
                    }
                    return fail(pos, symbol);
                }
                case PATTERN: {
                    assert symbol.pattern != null;
                    Matcher matcher = symbol.pattern.matcher(text);
                    matcher.region(pos, text.length());
                    if (matcher.lookingAt()) {
                        return terminal(pos, matcher.end(), null, out);
                    }
                    return fail(pos, symbol);
                }
                case ENUM: {
                    Enum<?> best = null;
                    for (Enum<?> constant : symbol.constants) {
                        String name = constant.name();
                        if (text.regionMatches(true, pos, name, 0, name.length())
                                && (best == null || name.length() > best.name().length())) {
                            best = constant;
                        }
                    }
                    if (best != null) {
                        return terminal(pos, pos + best.name().length(), best, out);
                    }
                    return fail(pos, symbol);
                }
                case EOF:
                    return pos == text.length() ? pos : fail(pos, symbol);
                case RULE: {
                    GxParserSymbolId id = symbol.ruleId;
                    List<GxParserSymbol> body = rules.get(id);
                    if (body == null) {
                        throw new GxException("No parser rule is defined for %s", id);
                    }
                    List<GxParserNode<T>> children = new ArrayList<>();
                    int end = matchSequence(body, pos, children);
                    if (end < 0) {
                        return -1;
                    }
                    out.add(new GxParserNode<>(GxParser.this, text, id, id, null, pos, end, children));
                    return end;
                }
                case AND:
                    return matchSequence(symbol.children, pos, out);
                case OR:
                default:
                    for (GxParserSymbol alternative : symbol.children) {
                        List<GxParserNode<T>> nodes = new ArrayList<>();
                        int end = match(alternative, pos, nodes);
                        if (end >= 0) {
                            out.addAll(nodes);
                            return end;
                        }
                    }
                    return -1;
            }
        }

        private int matchSequence(@NotNull List<GxParserSymbol> symbols, int pos, @NotNull List<GxParserNode<T>> out) {
            List<GxParserNode<T>> nodes = new ArrayList<>();
            int current = pos;
            for (GxParserSymbol symbol : symbols) {
                current = match(symbol, current, nodes);
                if (current < 0) {
                    return -1;
                }
            }
            out.addAll(nodes);
            return current;
        }

        private int terminal(int start, int end, @Nullable Enum<?> constant, @NotNull List<GxParserNode<T>> out) {
            out.add(new GxParserNode<>(GxParser.this, text, null, null, constant, start, end, Collections.emptyList()));
            return end;
        }

        /**
         * Records a failed terminal; the error reports the failures at the farthest position.
         */
        int fail(int pos, @NotNull GxParserSymbol symbol) {
            if (pos > farthest) {
                farthest = pos;
                expected.clear();
            }
            if (pos == farthest) {
                expected.add(symbol.toString());
            }
            return -1;
        }

        @NotNull
        GxException error() {
            int pos = Math.max(farthest, 0);
            String found = pos < text.length() ? "'" + text.charAt(pos) + "'" : "end of input";
            return new GxException("Cannot parse '%s': expected %s at position %d, found %s",
                    text, String.join(" or ", expected), pos, found);
        }
    }
}
