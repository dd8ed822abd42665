/*
 * Builds module descriptors from a set of URLs: the repository itself becomes a parent descriptor
 * with id "parent", and every other URL gets its own descriptor whose id comes from the URL's last
 * path name. The parent's id is reserved first, so a URL whose name clashes with it or with an
 * earlier URL gets a hash of the URL as its id.
 */
package org.tmatesoft.gitx.sync;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.util.GxGitUtil;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.util.GxUtil;

public class GxDefaultModuleDescriptorGenerator
        implements GxModuleDescriptorGenerator {

    @Override
    @NotNull
    public GxModuleDescriptor createParentDescriptor(@NotNull GxRepository repository) {
        GxUrl gitxUrl = repository.getUrl();
        String gitxDisplayName = repository.getDisplayName();

        return new GxModuleDescriptor("parent", gitxDisplayName, GxUrl.SELF_URL, gitxUrl);
    }

    @Override
    @NotNull
    public List<GxModuleDescriptor> generateModuleDescriptors(@NotNull GxModuleDescriptor parentDescriptor,
                                                              @NotNull Set<GxUrl> urls) {
        Set<String> occupiedNames = new HashSet<>();
        occupiedNames.add(parentDescriptor.getModuleId());

        Map<GxUrl, GxModuleDescriptor> urlsToDescriptors = new LinkedHashMap<>();

        for (GxUrl url : urls) {
            // Self URLs and URLs the parent already lists map to the parent instead of a new
            // module.
            if (url.isSelfUrl() || parentDescriptor.getModuleUrls().contains(url)) {
                urlsToDescriptors.put(url, parentDescriptor);
            } else {
                // Since urls is a set, each URL reaches this branch once, so an id is reserved
                // only for URLs that get a new descriptor.
                String id = getUniqueId(url, occupiedNames);
                GxModuleDescriptor descriptor = urlsToDescriptors.computeIfAbsent(url,
                        u -> new GxModuleDescriptor(id, getDisplayName(u), u));
                descriptor.getModuleUrls().add(url);
            }
        }

        // There is one value per URL in first-seen order; the parent, mapped from several URLs,
        // is listed once.
        return new ArrayList<>(new LinkedHashSet<>(urlsToDescriptors.values()));
    }

    protected String getDisplayName(@NotNull GxUrl url) {
        return url.toString();
    }

    @NotNull
    private static String getUniqueId(@NotNull GxUrl url, @NotNull Set<String> occupiedNames) {
        String name = extractUrlName(url);

        // Name already taken: fall back to a hash of the URL.
        if (occupiedNames.contains(name)) {
            // Hashed ids are not added to occupiedNames, so only plain names reserve a slot.
            return GxGitUtil.hash(GxUtil.encode(url.toString()));
        }

        occupiedNames.add(name);

        return name;
    }

    @NotNull
    private static String extractUrlName(@NotNull GxUrl url) {
        // For a path "a/b/Core.git" the name is "Core.git", lowercased to "core.git", then the
        // suffix is cut to "core" before conversion to an identifier.
        GxPath urlAsPath = GxPath.create(url.toString());
        String name = urlAsPath.getName().toString().toLowerCase(Locale.ENGLISH);
        String gitSuffix = ".git";
        if (name.endsWith(gitSuffix)) name = name.substring(0, name.length() - gitSuffix.length());

        return GxUtil.toIdentifier(name);
    }

}
