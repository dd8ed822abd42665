/*
 * Builds a grammar once per instance and uses it to turn rule strings into GxRefValueRule or
 * GxRefKeyValueRule objects. A rule may open with "if <wildcard>" followed by whitespace. A
 * key-value rule then has a word key, separated from the value by a colon or whitespace. The value
 * is the remaining text. The evaluations registered at the end turn matched nodes into results,
 * giving ANY for a missing wildcard and empty strings for a missing key or value.
 */
package org.tmatesoft.gitx.options.ref;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.parser.GxParser;
import org.tmatesoft.util.parser.GxParserReaderInput;
import org.tmatesoft.util.parser.GxParserSymbol;
import org.tmatesoft.util.parser.GxParserSymbolId;

public class GxRefRuleParser {
    /**
     * The static parse methods of both rule classes use this shared instance.
     */
    public static GxRefRuleParser INSTANCE = new GxRefRuleParser();

    private enum RuleId implements GxParserSymbolId {
        VALUE_RULE, KEY_VALUE_RULE, KEY, VALUE, DEFAULT_KEY, DEFAULT_VALUE, OPTIONAL_WILDCARD_CONDITION, WILDCARD_CONDITION, WILDCARD, WILDCARD_TERM, DEFAULT_WILDCARD
    }

    private final GxParser<CharSequence> parser;

    public GxRefRuleParser() {
        this.parser = createParser();
    }

    @NotNull
    public GxRefValueRule parseValueRule(@NotNull String rule) {
        return parser.parse(new GxParserReaderInput(rule), RuleId.VALUE_RULE, true).evaluate();
    }

    @NotNull
    public GxRefKeyValueRule parseKeyValueRule(@NotNull String rule) {
        return parser.parse(new GxParserReaderInput(rule), RuleId.KEY_VALUE_RULE, true).evaluate();
    }

    private GxParser<CharSequence> createParser() {
        // symbols
        GxParserSymbol slash = GxParserSymbol.terminal("/");
        GxParserSymbol question = GxParserSymbol.terminal("?");
        GxParserSymbol condition = GxParserSymbol.terminal("if");
        // Keys and wildcard words allow letters, digits, underscore, hyphen and dot.
        GxParserSymbol word = GxParserSymbol.terminal(Pattern.compile("[\\w\\-.]+"));
        // With DOTALL, a value may span newlines.
        GxParserSymbol string = GxParserSymbol.terminal(Pattern.compile(".+", Pattern.DOTALL));
        GxParserSymbol asterisk = GxParserSymbol.terminal("*");
        GxParserSymbol two_asterisk = GxParserSymbol.terminal("**");
        GxParserSymbol colon = GxParserSymbol.terminal(":");
        GxParserSymbol whitespace = GxParserSymbol.terminal(Pattern.compile("\\s+"));
        // A separator is a colon with optional whitespace around it, or plain whitespace, so "key:
        // v", "key:v" and "key v" all give key "key" and value "v".
        GxParserSymbol keySeparator = GxParserSymbol.or(GxParserSymbol.and(whitespace.optional(), colon, whitespace.optional()), whitespace);

        // rules
        GxParser<CharSequence> parser = new GxParser<>();
        parser.rule(RuleId.VALUE_RULE,
                whitespace.optional(),
                RuleId.OPTIONAL_WILDCARD_CONDITION,
                GxParserSymbol.symbol(RuleId.VALUE).assume(RuleId.VALUE, RuleId.DEFAULT_VALUE),
                whitespace.optional(),
                GxParserSymbol.eof()
        );
        parser.rule(RuleId.KEY_VALUE_RULE,
                whitespace.optional(),
                RuleId.OPTIONAL_WILDCARD_CONDITION,
                GxParserSymbol.and(RuleId.KEY, keySeparator.optional()).assume(RuleId.KEY, RuleId.DEFAULT_KEY),
                GxParserSymbol.symbol(RuleId.VALUE).assume(RuleId.VALUE, RuleId.DEFAULT_VALUE),
                whitespace.optional(),
                GxParserSymbol.eof()
        );
        parser.rule(RuleId.KEY, word);
        parser.rule(RuleId.VALUE, string);
        parser.rule(RuleId.OPTIONAL_WILDCARD_CONDITION,
                GxParserSymbol.and(RuleId.WILDCARD_CONDITION, whitespace).assume(RuleId.WILDCARD, RuleId.DEFAULT_WILDCARD));
        parser.rule(RuleId.WILDCARD_CONDITION,
                condition,
                whitespace,
                RuleId.WILDCARD);
        // A wildcard is one or more slash-separated terms; for example, "refs/heads/feature-*" has
        // three terms.
        parser.rule(RuleId.WILDCARD,
                RuleId.WILDCARD_TERM,
                (GxParserSymbol.and(slash, RuleId.WILDCARD_TERM)).atLeast(0)
        );
        // A term joins one or more words, "?", "**" or "*", such as "release-*" or "**".
        parser.rule(RuleId.WILDCARD_TERM,
                GxParserSymbol.or(word, question, two_asterisk, asterisk).atLeast(1)
        );

        // evaluations
        parser.evaluation(RuleId.VALUE_RULE, n -> {
            GxRefWildcard refWildcard = n.findValue(RuleId.WILDCARD);
            String value = n.findValue(RuleId.VALUE);
            // The raw rule is the full input text the node covered, so the original spacing is
            // kept.
            return new GxRefValueRule(n.getInput().toString(), refWildcard, value);
        });
        parser.evaluation(RuleId.KEY_VALUE_RULE, n -> {
            GxRefWildcard refWildcard = n.findValue(RuleId.WILDCARD);
            String key = n.findValue(RuleId.KEY);
            String value = n.findValue(RuleId.VALUE);
            return new GxRefKeyValueRule(n.getInput().toString(), refWildcard, key, value);
        });
        parser.evaluation(RuleId.KEY, n -> n.getInput().toString());
        parser.evaluation(RuleId.VALUE, n -> n.getInput().toString());
        parser.evaluation(RuleId.DEFAULT_KEY, n -> "");
        parser.evaluation(RuleId.DEFAULT_VALUE, n -> "");
        parser.evaluation(RuleId.DEFAULT_WILDCARD, n -> GxRefWildcard.ANY);
        // Converts the matched pattern text into a GxRefWildcard; the DEFAULT_WILDCARD case above
        // gives ANY instead.
        parser.evaluation(RuleId.WILDCARD, n -> GxRefWildcard.create(n.getInput().toString()));

        return parser;
    }
}
