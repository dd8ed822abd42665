/*
 * Turns a picocli argument into a GxScenario by comparing it, ignoring case, with each constant's
 * name, so Product-Repo yields PRODUCT_REPO. ValidValues builds its list from the same names, so
 * it stays in step with the enum.
 */
package org.tmatesoft.gitx.cli.demo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import picocli.CommandLine;

public class GxScenarioTypeConverter implements CommandLine.ITypeConverter<GxScenario> {

    public static final String PRODUCT_REPO = "product-repo";

    public static final String SPLIT_MONOREPO = "split-monorepo";

    @Override
    public GxScenario convert(String value) throws Exception {
        GxScenario[] scenarios = GxScenario.values();

        for (GxScenario scenario : scenarios) {
            if (scenario.getName().equalsIgnoreCase(value)) {
                return scenario;
            }
        }

        // A value that matches no name, including null, reaches this RuntimeException.
        throw new RuntimeException("Unknown scenario: " + value);
    }

    public static class ValidValues extends ArrayList<String> {

        public ValidValues() {
            super(Arrays.stream(GxScenario.values())
                    .map(GxScenario::getName)
                    .collect(Collectors.toList()));
        }

    }

}
