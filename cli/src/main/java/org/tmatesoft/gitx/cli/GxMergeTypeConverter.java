/*
 * Maps between the words users type for merge types and GxMergeType values. "merge" and "rebase",
 * in any letter case, parse to SUBTREE and REBASE. The static convert turns a value back into
 * MERGE or REBASE for help text and completion.
 */
package org.tmatesoft.gitx.cli;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.tmatesoft.gitx.options.ref.GxMergeType;

import picocli.CommandLine.ITypeConverter;

public class GxMergeTypeConverter implements ITypeConverter<GxMergeType> {

	@Override
	public GxMergeType convert(String value) throws Exception {
		// "merge" maps to SUBTREE, so the user's word and the enum name differ. Any other word,
		// such as "squash", throws.
		if ("merge".equalsIgnoreCase(value)) return GxMergeType.SUBTREE;
		if ("rebase".equalsIgnoreCase(value)) return GxMergeType.REBASE;

		throw new RuntimeException("Unknown merge type: " + value);
	}

	public static String convert(GxMergeType mergeType) {
		switch (mergeType) {

			case SUBTREE:
				return "MERGE";

			case REBASE:
				return "REBASE";

			default:
				throw new RuntimeException("Unsupported merge type: " + mergeType);

		}
	}

	public static class ValidValues extends ArrayList<String> {
		public ValidValues() {
			// Builds the list from every GxMergeType constant, so a constant with no case in
			// convert makes this constructor throw.
			super(Arrays.stream(GxMergeType.values())
					.map(GxMergeTypeConverter::convert)
					.collect(Collectors.toList()));
		}
	}
}
