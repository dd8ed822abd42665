/*
 * Lets picocli turn a command-line value into a GxRefSpec by delegating to GxRefSpec.parse, so
 * parse errors come from there.
 */
package org.tmatesoft.gitx.cli;

import org.tmatesoft.git.ref.GxRefSpec;

import picocli.CommandLine.ITypeConverter;

public class GxRefSpecConverter implements ITypeConverter<GxRefSpec> {

	@Override
	public GxRefSpec convert(String value) throws Exception {
		return GxRefSpec.parse(value);
	}
}
