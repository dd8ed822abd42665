package org.tmatesoft.util.parser;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of the tree {@link GxParser#parse} builds: a matched rule (with its id), a matched
 * terminal (without an id), or a node assumed by {@link GxParserSymbol#assume} over empty input.
 *
 * @param <T> the type of the node input
 */
public class GxParserNode<T extends CharSequence> {

    @NotNull
    private final GxParser<T> parser;
    @NotNull
    private final String text;
    @Nullable
    private final GxParserSymbolId id;
    @Nullable
    private final GxParserSymbolId evaluationId;
    @Nullable
    private final Enum<?> constant;
    private final int start;
    private final int end;
    @NotNull
    private final List<GxParserNode<T>> children;

    GxParserNode(@NotNull GxParser<T> parser, @NotNull String text, @Nullable GxParserSymbolId id,
                 @Nullable GxParserSymbolId evaluationId, @Nullable Enum<?> constant, int start, int end,
                 @NotNull List<GxParserNode<T>> children) {
        this.parser = parser;
        this.text = text;
        this.id = id;
        this.evaluationId = evaluationId;
        this.constant = constant;
        this.start = start;
        this.end = end;
        this.children = children;
    }

    /**
     * The part of the input this node matched.
     */
    @SuppressWarnings("unchecked")
    @NotNull
    public T getInput() {
        return (T) text.subSequence(start, end);
    }

    /**
     * Evaluates the first descendant (depth-first, in input order) named {@code id}.
     *
     * @return its value, or null if there is no such node
     */
    @Nullable
    public <V> V findValue(@NotNull GxParserSymbolId id) {
        for (GxParserNode<T> child : children) {
            if (Objects.equals(child.id, id)) {
                return child.evaluate();
            }
            V value = child.findValue(id);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * The first value of the given type among the descendants (depth-first, in input order) that
     * have a value: enum terminals and nodes with an evaluation.
     *
     * @return the value, or null if there is none
     */
    @Nullable
    public <V> V findValue(@NotNull Class<V> type) {
        for (GxParserNode<T> child : children) {
            if (child.constant != null || parser.getEvaluation(child.evaluationId) != null) {
                Object value = child.evaluate();
                if (type.isInstance(value)) {
                    return type.cast(value);
                }
            }
            V value = child.findValue(type);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Runs the evaluation registered for this node's rule. An enum terminal evaluates to its
     * constant; any other node without an evaluation evaluates to null.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public <V> V evaluate() {
        Function<GxParserNode<T>, ?> evaluation = parser.getEvaluation(evaluationId);
        if (evaluation != null) {
            return (V) evaluation.apply(this);
        }
        return (V) constant;
    }
}
