package org.tmatesoft.gitx.options;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.parser.GxParser;
import org.tmatesoft.util.parser.GxParserReaderInput;
import org.tmatesoft.util.parser.GxParserSymbol;
import org.tmatesoft.util.parser.GxParserSymbolId;

public class GxRefAction {
	
	private final static GxParser<CharSequence> PARSER = createParser();
	
	private static @NotNull GxParser<CharSequence> createParser() {
		GxParserSymbol slash = GxParserSymbol.terminal("/");
		GxParserSymbol question = GxParserSymbol.terminal("?");
		GxParserSymbol leftBrace = GxParserSymbol.terminal("{");
		GxParserSymbol rightBrace = GxParserSymbol.terminal("}");
		GxParserSymbol decimalDigit = GxParserSymbol.terminal(Pattern.compile("[0-9]"));
		GxParserSymbol templatePartWordSymbol = GxParserSymbol.terminal(Pattern.compile("[^\\u0000-\\u001f\\u007f ~^:?*/\\\\\\[{}]+"));
		GxParserSymbol whitespaces = GxParserSymbol.terminal(Pattern.compile("\\s+"));
		
		GxParser<CharSequence> parser = new GxParser<>();
		
		parser.rule(RuleId.REF_RULE,
				GxParserSymbol.terminal(Type.values()),
				whitespaces,
				RuleId.TEMPLATE,
				whitespaces.optional(),
				GxParserSymbol.eof());
		parser.rule(RuleId.TEMPLATE,
				RuleId.TEMPLATE_PART,
				GxParserSymbol.and(slash, RuleId.TEMPLATE_PART).atLeast(0));
		parser.rule(RuleId.TEMPLATE_PART,
				GxParserSymbol.or(
						RuleId.TEMPLATE_GROUP,
						templatePartWordSymbol
				).atLeast(1));
		parser.rule(RuleId.TEMPLATE_GROUP,
				leftBrace,
				GxParserSymbol.or(
						decimalDigit,
						question
				).atLeast(1),
				rightBrace);
		
		parser.evaluation(RuleId.REF_RULE, n -> {
			Type action = n.findValue(Type.class);
			String moduleRef = n.findValue(RuleId.TEMPLATE);
			return new GxRefAction(action, moduleRef);
		});
		parser.evaluation(RuleId.TEMPLATE, n -> n.getInput().toString());
		
		return parser;
	}
	
	public static @NotNull GxRefAction parse(@NotNull String value) {
		return PARSER.parse(new GxParserReaderInput(value), RuleId.REF_RULE, false).evaluate();
	}
	
	public static enum Type {
		PULL,
		PUSH,
		SYNC
	}
	
	private enum RuleId implements GxParserSymbolId {
		
		REF_RULE,
		
		TEMPLATE,
		TEMPLATE_GROUP,
		TEMPLATE_PART
	}
	
	private final @NotNull Type type;
	private final @NotNull String moduleRefTemplate;
	
	public GxRefAction(@NotNull Type type, @NotNull String moduleRefTemplate) {
		this.type = type;
		this.moduleRefTemplate = moduleRefTemplate;
	}
	
	public @NotNull Type getType() {
		return type;
	}
	
	public @NotNull String getModuleRefTemplate() {
		return moduleRefTemplate;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof GxRefAction)) return false;
		GxRefAction that = (GxRefAction)o;
		return type == that.type && moduleRefTemplate.equals(that.moduleRefTemplate);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(type, moduleRefTemplate);
	}
	
	@Override
	public String toString() {
		return type.toString().toLowerCase(Locale.ROOT) + " " + moduleRefTemplate;
	}
}
