/*
 * Wraps a JGit StoredConfig, either file-backed or an in-memory TextConfig, and records whether it
 * has changed. The readText and readFile factories build and load the backing config, optionally
 * layered over another GxConfig's config as fallback defaults, then wrap it; parse and I/O
 * failures surface as GxException. Reads and writes delegate to the backing config, and a change
 * listener plus explicit flag sets after removals keep the modified flag current. Rendered text
 * drives copying, equality and hashing, while toCanonicalText renders a sorted form that ignores
 * entry order.
 */
package org.tmatesoft.gitx.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.events.ConfigChangedEvent;
import org.eclipse.jgit.events.ConfigChangedListener;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.error.GxException;

/**
 * Git configuration.
 *
 * @see org.tmatesoft.gitx.options.GxOptions
 */

public class GxConfig {

    /**
     * Digest for computeHash; its 20-byte output is what ObjectId.fromRaw expects.
     */
    private static final String HASH_FUNCTION = "SHA-1";

    @NotNull
    private final StoredConfig config;
    /**
     * Shared with the change listener registered in the constructor; nothing in this class resets
     * it to false once set.
     */
    private final AtomicBoolean modified;

    /**
     * The listener is registered after the factories have already called load, so the initial
     * parse does not mark the config as modified.
     */
    private GxConfig(@NotNull StoredConfig config) {
        this.config = config;
        this.modified = new AtomicBoolean(false);
        config.addChangeListener(new ConfigChangedListener() {
            @Override
            public void onConfigChanged(ConfigChangedEvent event) {
                modified.set(true);
            }
        });
    }

    public static GxConfig newEmptyConfig() {
        return new GxConfig(new TextConfig("", null));
    }

    @NotNull
    public static GxConfig readText(@NotNull String text, @Nullable GxConfig baseConfig) {

        final TextConfig config;
        // Without a base, lookups see only this text; with one, the base's backing config is
        // JGit's fallback for keys missing here.
        if (baseConfig == null) {
            config = new TextConfig(text, null);
        } else {
            config = new TextConfig(text, baseConfig.config);
        }

        try {
            // Parsing happens before wrapping, so malformed text fails here as a GxException and
            // no partly built GxConfig is returned.
            config.load();
            return new GxConfig(config);
        } catch (ConfigInvalidException e) {
            throw GxException.wrap(e);
        }

    }

    @NotNull
    public static GxConfig readFile(@NotNull File path, @Nullable GxConfig baseConfig) throws GxException {

        final FileBasedConfig config;

        if (baseConfig == null) {
            config = new FileBasedConfig(path, FS.DETECTED);
        } else {
            config = new FileBasedConfig(baseConfig.config, path, FS.DETECTED);
        }

        try {
            // Reads and parses the file now; a read error or malformed content is rethrown as
            // GxException.
            config.load();
            return new GxConfig(config);
        } catch (ConfigInvalidException | IOException e) {
            throw GxException.wrap(e);
        }

    }

    /**
     * Counts only options defined in this config itself, since each name query passes recursive
     * false, so base config values are ignored. Headers without options do not count: text holding
     * just a core header with no keys yields true.
     */
    public boolean isEmpty() {
        Set<String> sections = config.getSections();
        if (sections.isEmpty()) {
            return true;
        }
        for (String section : sections) {
            Set<String> subsections = config.getSubsections(section);
            for (String subsection : subsections) {
                if (!config.getNames(section, subsection, false).isEmpty()) {
                    return false;
                }
            }
            if (!config.getNames(section, false).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A key counts as present when getString finds a value, which includes values supplied by a
     * base config.
     */
    public boolean hasOption(@NotNull String section, @Nullable String subsection, @NotNull String name) {
        return getString(section, subsection, name) != null;
    }

    public boolean isModified() {
        return modified.get();
    }

    /**
     * Arrays.asList gives a fixed-size view, so callers cannot add or remove entries in the
     * returned list.
     */
    public List<String> getStringList(String section, String subsection, String name) {
        String[] stringList = config.getStringList(section, subsection, name);
        if (stringList == null) {
            return Collections.emptyList();
        } else {
            return Arrays.asList(stringList);
        }
    }

    public String getString(String section, String subsection, String name) {
        return config.getString(section, subsection, name);
    }

    /**
     * A subsection header with no options reports false, because only a non-empty name set counts.
     */
    public boolean hasSubsection(String section, String subsection) {
        Set<String> names = getNames(section, subsection);
        return names != null && !names.isEmpty();
    }

    public Set<String> getNames(String section, String subsection) {
        return config.getNames(section, subsection);
    }

    /**
     * Marks the config modified directly, whether or not the key existed.
     */
    public void unset(String section, String subsection, String name) {
        config.unset(section, subsection, name);
        modified.set(true);
    }

    /**
     * Replaces every existing value of the key with the given list; the modified flag is left to
     * the change listener.
     */
    public void setStringList(String section, String subsection, String name, List<String> values) {
        config.setStringList(section, subsection, name, values);
    }

    public Set<String> getNames(String section, String subsection, boolean recursive) {
        return config.getNames(section, subsection, recursive);
    }

    public Set<String> getSubsections(String section) {
        return config.getSubsections(section);
    }

    /**
     * Copies each option's full value list to the new subsection, then deletes the old one; null
     * means the bare section. Options with no values are not carried over, and an option already
     * under the new name has its values replaced. Example: renaming map a holding x=1 and x=2 to b
     * leaves map b with both values and no map a.
     */
    public void renameSubsection(@NotNull String section, @Nullable String subsection, @Nullable String newSubsection) {
        // Without this check the copy would write onto the same subsection and unsetSection would
        // then delete all of it.
        if (Objects.equals(subsection, newSubsection)) {
            return;
        }
        Set<String> options = config.getNames(section, subsection);
        for (String option : options) {
            String[] values = config.getStringList(section, subsection, option);
            if (values != null && values.length > 0) {
                config.setStringList(section, newSubsection, option, Arrays.asList(values));
            }
        }
        config.unsetSection(section, subsection);
        modified.set(true);
    }

    public Set<String> getSections() {
        return config.getSections();
    }

    public void unsetSection(String section, String subsection) {
        config.unsetSection(section, subsection);
        modified.set(true);
    }

    public Set<String> getNames(String section) {
        return config.getNames(section);
    }

    public void setString(String section, String subsection, String name, String value) {
        // A null value removes the key instead of storing it, and marks the config modified
        // directly.
        if (value == null) {
            config.unset(section, subsection, name);
            modified.set(true);
        } else {
            config.setString(section, subsection, name, value);
        }
    }

    public Set<String> getNames(String section, boolean recursive) {
        return config.getNames(section, recursive);
    }

    /**
     * Round-trips through text, so the copy shares no state with this one, has no base config and
     * starts unmodified.
     */
    @NotNull
    public GxConfig copy() {
        return readText(toText(), null);
    }

    public String toText() {
        return config.toText();
    }

    /**
     * Feeds each rendered line to SHA-1 after trimming, skipping blank lines and adding no
     * separator, so indentation and empty lines do not change the result while line order does.
     * The 20-byte digest is returned as 40 lowercase hex characters.
     */
    public String computeHash() throws GxException {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(HASH_FUNCTION);
        } catch (NoSuchAlgorithmException nsae) {
            throw GxException.wrap(nsae, "SHA-1 hash function is not available");
        }
        try (BufferedReader reader = new BufferedReader(new StringReader(this.config.toText()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                digest.update(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
        byte[] data = digest.digest();
        return ObjectId.fromRaw(data).name();
    }

    /**
     * Uses the same rendered text as equals, keeping the two consistent; the modified flag plays
     * no part.
     */
    @Override
    public int hashCode() {
        return config.toText().hashCode();
    }

    /**
     * Compares raw rendered text, so unlike computeHash and toCanonicalText any difference in
     * whitespace or entry order makes configs unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GxConfig otherConfig = (GxConfig) o;
        return config.toText().equals(otherConfig.config.toText());
    }

    @Override
    public String toString() {
        return config.toText();
    }

    /**
     * Sections, subsections, option names and values are each sorted, and a bare section is
     * written before its subsections, so configs holding the same entries in any order render
     * identically.
     */
    @NotNull
    String toCanonicalText() {
        StringBuilder buffer = new StringBuilder();
        List<String> sections = new ArrayList<>(getSections());
        Collections.sort(sections);
        for (String section : sections) {
            appendSubsection(buffer, section, null);
            List<String> subsections = new ArrayList<>(config.getSubsections(section));
            Collections.sort(subsections);
            for (String subsection : subsections) {
                appendSubsection(buffer, section, subsection);
            }
        }
        return buffer.toString();
    }

    /**
     * Writes the header and one indented name = value line per value, or nothing at all when the
     * subsection has no options.
     */
    private void appendSubsection(@NotNull StringBuilder buffer, @NotNull String section, @Nullable String subsection) {
        List<String> names = new ArrayList<>(getNames(section, subsection));
        if (!names.isEmpty()) {
            buffer.append("[");
            buffer.append(section);
            if (subsection != null) {
                buffer.append(" \"");
                // a quoted subsection name escapes only backslash and quote
                buffer.append(subsection.replace("\\", "\\\\").replace("\"", "\\\""));
                buffer.append("\"");
            }
            buffer.append("]\n");
            Collections.sort(names);
            for (String name : names) {
                List<String> values = new ArrayList<>(getStringList(section, subsection, name));
                // Sorting discards the original order of a multi-valued key.
                Collections.sort(values);
                for (String value : values) {
                    buffer.append("\t");
                    buffer.append(name);
                    buffer.append(" = ");
                    buffer.append(escapeValue(value == null ? "" : value));
                    buffer.append("\n");
                }
            }
        }
    }

    /**
     * Escapes backslash, quote, tab and backspace, and starts quoting from the beginning of the
     * current output line once a hash, a semicolon or a second consecutive space appears; an open
     * quote is closed at the end. Example: for a, two spaces, b, the second space inserts a quote
     * before a, and the final quote wraps the whole value.
     */
    @NotNull
    private static String escapeValue(String value) {
        boolean quoted = false;
        int lineStart = 0;
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    escaped.append("\\\\");
                    break;
                case '"':
                    escaped.append("\\\"");
                    break;
                case '\n':
                    if (quoted) {
                        escaped.append('"');
                        quoted = false;
                    }
                    // Any open quote was closed just above; this writes the \n escape followed by
                    // a backslash-newline continuation, so the value spans several physical lines.
                    escaped.append("\\n\\\n");
                    // Later quote insertions go to the start of the new line, not before earlier
                    // lines.
                    lineStart = escaped.length();
                    break;
                case '\t':
                    escaped.append("\\t");
                    break;
                case '\b':
                    escaped.append("\\b");
                    break;
                case ' ':
                    // A single space stays bare; only a space directly following another one
                    // triggers quoting.
                    if (!quoted && escaped.length() > 0 && escaped.charAt(escaped.length() - 1) == ' ') {
                        escaped.insert(lineStart, '"');
                        quoted = true;
                    }
                    escaped.append(' ');
                    break;
                case '#':
                case ';':
                    if (!quoted) {
                        escaped.insert(lineStart, '"');
                        quoted = true;
                    }
                    escaped.append(c);
                    break;
                default:
                    escaped.append(c);
            }
        }
        if (quoted) {
            escaped.append('"');
        }
        return escaped.toString();
    }

    /**
     * Keeps config text in memory: load parses the held string and save stores the current
     * rendering back into it, with no file involved.
     */
    private static class TextConfig extends StoredConfig {

        private final AtomicReference<String> text;

        TextConfig(String text, Config defaultConfig) {
            super(defaultConfig);
            this.text = new AtomicReference<>(text);
        }

        @Override
        public void load() throws ConfigInvalidException {
            fromText(text.get());
        }

        @Override
        public void save() {
            text.set(toText());
        }

    }

}
