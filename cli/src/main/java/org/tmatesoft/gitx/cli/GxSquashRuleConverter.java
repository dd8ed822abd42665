/*
 * Converts squash rule names for the command line. Parsing accepts only the NEVER, ALWAYS and ONCE
 * rules, matching each by its type name and ignoring case. The static convert renders a rule in
 * upper case for help and completion lists.
 */
package org.tmatesoft.gitx.cli;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.options.GxSquashRule;
import org.tmatesoft.util.GxUtil;

import picocli.CommandLine.ITypeConverter;

public class GxSquashRuleConverter implements ITypeConverter<GxSquashRule> {

	/**
	 * Parsing and ValidValues both read this one array, so the rules accepted and the rules listed
	 * always agree.
	 */
	private static final GxSquashRule[] SUPPORTED_RULES = new GxSquashRule[] {
		GxSquashRule.NEVER, GxSquashRule.ALWAYS, GxSquashRule.ONCE
	};

	@Override
	public GxSquashRule convert(String name) throws Exception {
		for (GxSquashRule rule : SUPPORTED_RULES) {
			// Compares the input with the name of each rule's type, ignoring case. For example,
			// "never" matches a type named NEVER.
			if (rule.getType().name().equalsIgnoreCase(name)) {
				return rule;
			}
		}

		throw new RuntimeException("Unsupported squash rule: " + name);
	}

	@NotNull
	public static String convert(@NotNull GxSquashRule squashRule) {
		// Renders from the rule's toString passed through GxUtil.quoteString, not from the type
		// name that parsing matches against.
		return GxUtil.quoteString(squashRule.toString(), false).toUpperCase(Locale.ENGLISH);
	}

	public static class ValidValues extends ArrayList<String> {
		public ValidValues() {
			super(Arrays.stream(SUPPORTED_RULES)
					.map(GxSquashRuleConverter::convert)
					.collect(Collectors.toList()));
		}
	}
}
