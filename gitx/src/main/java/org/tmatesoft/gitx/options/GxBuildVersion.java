/*
 * Holds a list of per-component versions, built either from the "component" section of a GxConfig
 * or, for CURRENT, from a fixed list of package names when the class loads. toConfig() writes the
 * versions back in the layout that load() reads, with one subsection per component.
 */
package org.tmatesoft.gitx.options;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.config.GxConfig;
import org.tmatesoft.util.version.GxComponentVersion;

public class GxBuildVersion {
	public static final String SECTION_NAME = "component";

	@NotNull
	public static final GxBuildVersion UNKNOWN = new GxBuildVersion(Collections.emptyList());

	private static final List<String> PACKAGES = Arrays.asList(
			"org.tmatesoft.framework",
			"org.tmatesoft.framework.bitbucket",
			"org.tmatesoft.git",
			"org.tmatesoft.util",
			"org.tmatesoft.gitx.app"
	);

	/**
	 * This field must stay below PACKAGES: static fields initialise in textual order, and
	 * loadCurrentVersion() would otherwise stream a null list.
	 */
	@NotNull
	public static final GxBuildVersion CURRENT = loadCurrentVersion();

	/**
	 * Each subsection of "component" becomes one component version. The subsection name is the
	 * component name, and the other fields are read as keys inside that subsection.
	 */
	@NotNull
	public static GxBuildVersion load(@NotNull GxConfig config) {
		Set<String> components = config.getSubsections(SECTION_NAME);

		// The NAME field is answered from the subsection name, and every other field comes from a
		// key of the same name inside that subsection.
		List<GxComponentVersion> versions = components.stream()
				.map(component -> GxComponentVersion.getVersion(
						field -> field == GxComponentVersion.NAME ? component
							: config.getString(SECTION_NAME, component, field.getName())))
				.collect(Collectors.toList());

		return new GxBuildVersion(versions);
	}

	@NotNull
	private static GxBuildVersion loadCurrentVersion() {
		List<GxComponentVersion> versions = PACKAGES.stream()
				.map(GxComponentVersion::getVersion)
				.collect(Collectors.toList());

		return new GxBuildVersion(versions);
	}

	@NotNull
	private final List<GxComponentVersion> components;

	public GxBuildVersion(@NotNull List<GxComponentVersion> components) {
		// The list is stored as given, so later changes the caller makes to it show through
		// getComponents().
		this.components = components;
	}

	@NotNull
	public List<GxComponentVersion> getComponents() {
		return components;
	}

	@NotNull
	public GxConfig toConfig() {
		GxConfig config = GxConfig.newEmptyConfig();

		for (GxComponentVersion version : components) {
			String component = version.get(GxComponentVersion.NAME);

			version.save((field, value) -> {
				// NAME is skipped because it is already encoded as the subsection name, which
				// mirrors how load() rebuilds it.
				if (field != GxComponentVersion.NAME) {
					config.setString(SECTION_NAME, component, field.getName(), value);
				}
			});
		}

		return config;
	}
}
