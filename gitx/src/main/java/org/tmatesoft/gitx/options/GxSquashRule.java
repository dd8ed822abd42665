/*
 * Parses a squash rule string with a small grammar and keeps the result as an immutable type plus
 * an optional cutoff date or object id. The grammar takes optional whitespace around either an
 * ALWAYS, ONCE or NEVER keyword, or BEFORE followed by whitespace and then a yyyy-MM-dd date or a
 * full hex object id. Evaluation callbacks turn the matched date and id text into Date and
 * ObjectId values, and the top rule builds the instance from them. toString writes the rule back
 * in the same shape, and equals and hashCode compare dates by their formatted day.
 */
package org.tmatesoft.gitx.options;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.parser.GxParser;
import org.tmatesoft.util.parser.GxParserReaderInput;
import org.tmatesoft.util.parser.GxParserSymbol;
import org.tmatesoft.util.parser.GxParserSymbolId;

public class GxSquashRule {

    private enum RuleId implements GxParserSymbolId {
        SQUASH_ACTION,
        SQUASH_BEFORE_ACTION,
        SQUASH_BEFORE_DATE,
        SQUASH_BEFORE_OBJECT_ID,
    }

    public enum Type {

        ALWAYS,
        NEVER,
        ONCE,
        BEFORE,

    }

    /**
     * One shared formatter serves parsing, toString and equality, so all three agree on the day in
     * the JVM default time zone.
     */
    private static final DateFormat SQUASH_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private static final GxParser<CharSequence> PARSER = createParser();

    private static GxParser<CharSequence> createParser() {

        final GxParserSymbol DIGIT = GxParserSymbol.terminal(Pattern.compile("[0-9]"));
        final GxParserSymbol HEX_DIGIT = GxParserSymbol.or(DIGIT, GxParserSymbol.terminal(Pattern.compile("[a-fA-F]")));
        final GxParserSymbol MINUS = GxParserSymbol.terminal("-");
        final GxParserSymbol SPACE = GxParserSymbol.terminal(Pattern.compile("\\s+"));

        GxParser<CharSequence> parser = new GxParser<>();

        // The trailing eof symbol forces the whole input to match, so extra text after a valid
        // rule makes the parse fail.
        parser.rule(RuleId.SQUASH_ACTION, SPACE.optional(), GxParserSymbol.or(GxParserSymbol.terminal(Type.ALWAYS, Type.ONCE, Type.NEVER), RuleId.SQUASH_BEFORE_ACTION), SPACE.optional(), GxParserSymbol.eof());
        parser.rule(RuleId.SQUASH_BEFORE_ACTION, GxParserSymbol.terminal(Type.BEFORE), SPACE, GxParserSymbol.or(RuleId.SQUASH_BEFORE_DATE, RuleId.SQUASH_BEFORE_OBJECT_ID));
        // Only the year is fixed at four digits, while month and day are capped at two. The
        // formatter is lenient by default, so 2020-13-01 is accepted and read as January 1, 2021.
        parser.rule(RuleId.SQUASH_BEFORE_DATE, DIGIT.max(4).min(4), MINUS, DIGIT.max(2), MINUS, DIGIT.max(2));
        // Exactly OBJECT_ID_STRING_LENGTH hex digits are required, so an abbreviated id does not
        // match.
        parser.rule(RuleId.SQUASH_BEFORE_OBJECT_ID, HEX_DIGIT.min(Constants.OBJECT_ID_STRING_LENGTH).max(Constants.OBJECT_ID_STRING_LENGTH));

        parser.evaluation(RuleId.SQUASH_ACTION, (n) -> {
            // The grammar picks either the date branch or the id branch, so at most one of the two
            // values can come from the input. For example, "before 2020-01-02" gives type BEFORE
            // with that date.
            Type squashRuleType = n.findValue(Type.class);
            Date squashBeforeDate = n.findValue(RuleId.SQUASH_BEFORE_DATE);
            ObjectId squashBeforeObjectId = n.findValue(RuleId.SQUASH_BEFORE_OBJECT_ID);
            return new GxSquashRule(squashRuleType, squashBeforeDate, squashBeforeObjectId);
        });
        parser.evaluation(RuleId.SQUASH_BEFORE_OBJECT_ID, (n) -> ObjectId.fromString(n.getInput().toString()));
        parser.evaluation(RuleId.SQUASH_BEFORE_DATE, (n) -> {
            try {
                // A ParseException is rethrown wrapped in a GxException.
                return SQUASH_DATE_FORMAT.parse(n.getInput().toString());
            } catch (ParseException e) {
                throw GxException.wrap(e);
            }
        });

        return parser;
    }

    @NotNull
    public static GxSquashRule parse(@NotNull String value) {
        // Runs the grammar from SQUASH_ACTION and evaluates the resulting tree into a rule.
        return PARSER.parse(new GxParserReaderInput(value), RuleId.SQUASH_ACTION, false).evaluate();
    }

    /**
     * Nothing ties the type to the date or id here. A rule built with both a date and an id prints
     * only the date.
     */
    public GxSquashRule(@NotNull Type type, @Nullable Date date, @Nullable ObjectId objectId) {
        this.type = type;
        this.date = date;
        this.objectId = objectId;
    }

    public static final GxSquashRule ALWAYS = new GxSquashRule(Type.ALWAYS, null, null);
    public static final GxSquashRule ONCE = new GxSquashRule(Type.ONCE, null, null);
    public static final GxSquashRule NEVER = new GxSquashRule(Type.NEVER, null, null);

    @NotNull
    private final Type type;

    @NotNull
    public Type getType() {
        return this.type;
    }

    @Nullable
    private final Date date;

    @Nullable
    public Date getDate() {
        return this.date;
    }

    @Nullable
    private final ObjectId objectId;

    @Nullable
    public ObjectId getObjectId() {
        return this.objectId;
    }

    @Nullable
    private String getDateString() {
        if (this.date == null) {
            return null;
        }
        return SQUASH_DATE_FORMAT.format(this.date);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(this.type.toString().toLowerCase(Locale.ROOT));
        // A date takes precedence over an object id. For example, BEFORE with date 2020-01-02
        // prints "before 2020-01-02".
        if (this.date != null) {
            buffer.append(" ").append(SQUASH_DATE_FORMAT.format(this.date));
        } else if (this.objectId != null) {
            buffer.append(" ").append(this.objectId.name());
        }
        return buffer.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GxSquashRule)) {
            return false;
        }
        GxSquashRule that = (GxSquashRule)o;
        // Dates count as equal when they format to the same day, so two Dates at different hours
        // of one day compare equal.
        return this.type == that.type && Objects.equals(this.getDateString(), that.getDateString()) && Objects.equals(this.objectId, that.objectId);
    }

    @Override
    public int hashCode() {
        // Dates are compared by day in equals(), so hash the same representation
        return Objects.hash(this.type, this.getDateString(), this.objectId);
    }
}
