/*
 * Lists the demo scenarios, each holding the command-line name defined by GxScenarioTypeConverter.
 */
package org.tmatesoft.gitx.cli.demo;

public enum GxScenario {

    PRODUCT_REPO(GxScenarioTypeConverter.PRODUCT_REPO),

    SPLIT_MONOREPO(GxScenarioTypeConverter.SPLIT_MONOREPO);

    private final String name;

    GxScenario(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
