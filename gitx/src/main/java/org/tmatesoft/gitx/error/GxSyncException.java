/*
 * Error listing every sync intent that failed, with a message that groups them into a tree by
 * repository ref, then module, then module ref. The list given to the constructor is both rendered
 * into the message and kept as-is for callers through getFailures.
 */
package org.tmatesoft.gitx.error;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.sync.GxModuleDescriptor;
import org.tmatesoft.gitx.sync.GxSyncIntent;
import org.tmatesoft.util.error.GxException;

public class GxSyncException extends GxException {

    /**
     * Each level is collected into a LinkedHashSet, which drops duplicates but keeps first-seen
     * order, and each inner level rescans the whole list with filters for the enclosing keys.
     * Example: intents (r1, m1, a), (r1, m1, b), (r2, m1, a) give "  r1:", "    m1:", "      a", "
     * b", "  r2:", "    m1:", "      a" under the header line, with modules shown by display name.
     * An empty list yields only the header line.
     */
    private static String generateMessage(@NotNull List<GxSyncIntent> refsPairs) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("failed to synchronize the following refs:\n");
        Set<String> repositoryRefs = refsPairs.stream()
                .map(pair -> pair.getRefPair().getRepositoryRef())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        for (String repositoryRef : repositoryRefs) {
            buffer.append("  ");
            buffer.append(repositoryRef);
            buffer.append(":\n");
            Set<GxModuleDescriptor> moduleDescriptors = refsPairs.stream()
                    .filter(pair -> pair.getRefPair().getRepositoryRef().equals(repositoryRef))
                    .map(pair -> pair.getModule().getDescriptor())
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            for (GxModuleDescriptor moduleDescriptor : moduleDescriptors) {
                buffer.append("    ");
                buffer.append(moduleDescriptor.getDisplayName());
                buffer.append(":\n");
                Set<String> moduleRefs = refsPairs.stream()
                        .filter(pair -> pair.getRefPair().getRepositoryRef().equals(repositoryRef))
                        .filter(pair -> pair.getModule().getDescriptor().equals(moduleDescriptor))
                        .map(pair -> pair.getRefPair().getModuleRef())
                        .collect(Collectors.toCollection(LinkedHashSet::new));
                for (String moduleRef : moduleRefs) {
                    buffer.append("      ");
                    buffer.append(moduleRef);
                    buffer.append("\n");
                }
            }
        }
        return buffer.toString();
    }

    /**
     * The same list passed to the constructor, with duplicates and order intact.
     */
    @NotNull
    private final List<GxSyncIntent> failures;

    public GxSyncException(@NotNull List<GxSyncIntent> failures) {
        super(generateMessage(failures));
        this.failures = failures;
    }

    @NotNull
    public List<GxSyncIntent> getFailures() {
        return failures;
    }

}
