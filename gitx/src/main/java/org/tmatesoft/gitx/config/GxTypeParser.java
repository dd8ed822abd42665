/*
 * Converts named options between their raw string form in a GxRawOptions store and typed values,
 * with one stateless parser constant per supported type. Every parser's get returns the caller's
 * default when the option is absent and otherwise parses the stored string, while set formats a
 * value back to a string, passing null through to setString. getParser walks the PARSERS list in
 * order and returns the first parser whose supports accepts the class, so list order decides which
 * parser answers an overlapping type.
 */
package org.tmatesoft.gitx.config;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.eclipse.jgit.errors.InvalidObjectIdException;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.util.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.options.GxCompositeTreeAction;
import org.tmatesoft.gitx.options.GxRefAction;
import org.tmatesoft.gitx.options.GxSquashRule;
import org.tmatesoft.gitx.options.GxTreeAction;
import org.tmatesoft.util.error.GxException;

public interface GxTypeParser<T> {
  /**
   * Binary size units shared by LONG_PARSER for both its suffix parsing and its suffix formatting.
   */
  public static final long KB = 1024;
  public static final long MB = 1024 * KB;
  public static final long GB = 1024 * MB;

  /**
   * The stored word is handed to JGit's StringUtils.toBoolean; writes always use the words true or
   * false.
   */
  public static final GxTypeParser<Boolean> BOOLEAN_PARSER = new GxTypeParser<Boolean>() {
    @Override
    public boolean supports(Class<?> type) {
      return type == Boolean.class;
    }

    @Override
    public Boolean get(@NotNull GxRawOptions options, String option, Class<Boolean> type, Boolean defaultValue) throws GxException {
      String rawValue = options.getString(option);
      if (rawValue == null) {
        return defaultValue;
      }
      // An unrecognized word makes toBoolean throw IllegalArgumentException, rethrown as
      // GxException.
      try {
        return StringUtils.toBoolean(rawValue);
      } catch (IllegalArgumentException iae) {
        throw new GxException(iae, "Failed to parse option '%s': %s", option, rawValue);
      }
    }

    @Override
    public void set(@NotNull GxRawOptions options, String option, @Nullable Boolean value) {
      if (value == null) {
        options.setString(option, null);
      } else {
        options.setString(option, value ? "true" : "false");
      }
    }
  };

  /**
   * Reads a whole number with an optional case-insensitive size suffix: "2m" strips the suffix,
   * parses 2 and multiplies by 1048576, giving 2097152.
   */
  public static final GxTypeParser<Long> LONG_PARSER = new GxTypeParser<Long>() {
    @Override
    public boolean supports(Class<?> type) {
      return type == Long.class;
    }

    @Override
    public Long get(@NotNull GxRawOptions options, String option, Class<Long> type, Long defaultValue) throws GxException {
      String rawValue = options.getString(option);
      if (rawValue == null) {
        return defaultValue;
      }
      // Surrounding whitespace is trimmed, so a value of only spaces falls back to the default
      // rather than failing.
      String value = rawValue.trim();
      if (value.length() == 0) {
        return defaultValue;
      }
      long multiplier = 1L;
      // Only the last character is checked; any other character leaves the multiplier at 1 and the
      // whole string goes to parseLong.
      switch (StringUtils.toLowerCase(value.charAt(value.length() - 1))) {
        case 'g':
          multiplier = GB;
          break;
        case 'm':
          multiplier = MB;
          break;
        case 'k':
          multiplier = KB;
          break;
      }
      // A bare suffix such as "k" trims down to empty here and so also yields the default.
      if (multiplier > 1L) {
        value = value.substring(0, value.length() - 1).trim();
      }
      if (value.length() == 0) {
        return defaultValue;
      }
      try {
        // The original untrimmed text, not the stripped digits, goes into the error message.
        return multiplier * Long.parseLong(value);
      } catch (NumberFormatException nfe) {
        throw new GxException(nfe, "Failed to parse option '%s': %s", option, rawValue);
      }
    }

    @Override
    public void set(@NotNull GxRawOptions options, String option, @Nullable Long value) {
      // Picks the largest unit that divides the value exactly, so a later get parses it back to
      // the same number: 3221225472 becomes "3g", 2048 becomes "2k", 1536 stays "1536". Values
      // below 1024, including zero and negatives, are written as plain digits.
      String rawValue;
      if (value == null) {
        rawValue = null;
      } else if (value >= GB && value % GB == 0L) {
        rawValue = value / GB + "g";
      } else if (value >= MB && value % MB == 0L) {
        rawValue = value / MB + "m";
      } else if (value >= KB && value % KB == 0L) {
        rawValue = value / KB + "k";
      } else {
        rawValue = String.valueOf(value);
      }
      options.setString(option, rawValue);
    }
  };

  /**
   * No conversion: the store's own default handling in getString(option, defaultValue) supplies
   * the fallback.
   */
  public static final GxTypeParser<String> STRING_PARSER = new GxTypeParser<String>() {
    @Override
    public boolean supports(Class<?> type) {
      return type == String.class;
    }

    @Override
    public String get(@NotNull GxRawOptions options, String option, Class<String> type, String defaultValue) {
      return options.getString(option, defaultValue);
    }

    @Override
    public void set(@NotNull GxRawOptions options, String option, @Nullable String value) {
      options.setString(option, value);
    }
  };

  public static final GxTypeParser<ObjectId> OBJECT_ID_PARSER = new GxTypeParser<ObjectId>() {
    @Override
    public boolean supports(Class<?> type) {
      return type == ObjectId.class;
    }

    // Parses the stored text as a full object id; a malformed id surfaces as a GxException
    // wrapping the library exception.
    @Override
    public ObjectId get(@NotNull GxRawOptions options, String option, Class<ObjectId> type, ObjectId defaultValue) throws GxException {
      String value = options.getString(option);
      if (value == null) {
        return defaultValue;
      }
      try {
        return ObjectId.fromString(value);
      } catch (IllegalArgumentException iae) {
        throw GxException.wrap(iae);
      }
    }

    @Override
    public void set(@NotNull GxRawOptions options, String option, @Nullable ObjectId objectId) {
      // name() yields the hex form that ObjectId.fromString accepts, so get restores the same id.
      String value = objectId == null ? null : objectId.name();
      options.setString(option, value);
    }
  };

  public static final GxTypeParser<List<ObjectId>> OBJECT_ID_LIST_PARSER = new GxTypeParser<List<ObjectId>>() {
    @Override
    public boolean supports(Class<?> type) {
      // Accepts any List class, since class tokens carry no element type; because
      // STRING_LIST_PARSER precedes this one in PARSERS, getParser never returns this parser and
      // it is reached only by direct reference.
      return List.class.isAssignableFrom(type);
    }

    @Override
    public List<ObjectId> get(@NotNull GxRawOptions options, String option, Class<List<ObjectId>> type, List<ObjectId> defaultValue) throws GxException {
      // Presence is tested with hasOption rather than a null string, because a list option is read
      // through getStringList.
      if (!options.hasOption(option)) {
        return defaultValue;
      }
      try {
        // Each entry is parsed independently; the first malformed id aborts the whole read with a
        // wrapped exception.
        return options.getStringList(option).stream()
            .map(ObjectId::fromString)
            .collect(Collectors.toList());
      } catch (InvalidObjectIdException e) {
        throw GxException.wrap(e);
      }
    }

    @Override
    public void set(@NotNull GxRawOptions options, String option, @Nullable List<ObjectId> value) {
      // Clears the option before writing, so a null list leaves it unset and a new list does not
      // sit on top of earlier values.
      options.setString(option, null);
      if (value != null) {
        List<String> objectIds = value.stream()
            .map(AnyObjectId::name)
            .collect(Collectors.toList());
        options.setStringList(option, objectIds);
      }
    }
  };

  public static final GxTypeParser<GxTreeAction> TREE_ACTION_PARSER = new GxTypeParser<GxTreeAction>() {
    @Override
    public boolean supports(Class<?> type) {
      return type == GxTreeAction.class;
    }

    @Override
    public GxTreeAction get(@NotNull GxRawOptions options, String option, Class<GxTreeAction> type, GxTreeAction defaultValue) throws GxException {
      String value = options.getString(option);
      if (value == null) {
        return defaultValue;
      }
      // Parsing is delegated to the composite action type, so any accepted syntax is defined
      // there; set writes action.toString(), and a read of that text goes back through this same
      // call.
      return GxCompositeTreeAction.fromString(value);
    }

    @Override
    public void set(@NotNull GxRawOptions options, String option, @Nullable GxTreeAction action) {
      String value = action == null ? null : action.toString();
      options.setString(option, value);
    }
  };

  public static final GxTypeParser<List<String>> STRING_LIST_PARSER = new GxTypeParser<List<String>>() {
    @Override
    public boolean supports(Class<?> type) {
      // Matches every List type; being listed before OBJECT_ID_LIST_PARSER, this is the parser
      // getParser returns for any List class.
      return List.class.isAssignableFrom(type);
    }

    @Override
    public List<String> get(@NotNull GxRawOptions options, String option, Class<List<String>> type, List<String> defaultValue) throws GxException {
      if (!options.hasOption(option)) {
        return defaultValue;
      }
      return options.getStringList(option);
    }

    @Override
    public void set(@NotNull GxRawOptions options, String option, @Nullable List<String> value) {
      // Same clear-then-write order as the object-id list parser, so null removes the option
      // entirely.
      options.setString(option, null);
      if (value != null) {
        options.setStringList(option, value);
      }
    }
  };

  public static final GxTypeParser<GxPath> PATH_PARSER = new GxTypeParser<GxPath>() {
    @Override
    public boolean supports(Class<?> type) {
      return type == GxPath.class;
    }

    @Override
    public GxPath get(@NotNull GxRawOptions options, String option, Class<GxPath> type, GxPath defaultValue) throws GxException {
      String value = options.getString(option);
      if (value == null) {
        return defaultValue;
      }
      return GxPath.create(value);
    }

    @Override
    public void set(@NotNull GxRawOptions options, String option, @Nullable GxPath value) {
      options.setString(option, value == null ? null : value.toString());
    }
  };

  /**
   * Generic fallback for any enum type, placed last in PARSERS so every explicitly listed type is
   * matched by its own parser first.
   */
  public static final GxTypeParser<?> ENUM_PARSER = new GxTypeParser<Enum<?>>() {
    @Override
    public boolean supports(Class<?> type) {
      return type.isEnum();
    }

    @Override
    public Enum<?> get(@NotNull GxRawOptions options, String option, Class<Enum<?>> type, Enum<?> defaultValue) {
      String value = options.getString(option);
      if (value == null) {
        return defaultValue;
      }
      // Linear scan over the enum's constants comparing against their config spelling, ignoring
      // case: a constant FAST_FORWARD matches "fast-forward" or "Fast-Forward" but not
      // "fast_forward".
      for (Enum<?> enumConstant: type.getEnumConstants()) {
        if (toString(enumConstant).equalsIgnoreCase(value)) {
          return enumConstant;
        }
      }
      // No constant matched; the error names the rejected text and the enum's simple class name.
      throw new GxException("Unknown constant '%s' for type %s", value, type.getSimpleName());
    }

    @Override
    public void set(@NotNull GxRawOptions options, String option, @Nullable Enum<?> value) {
      if (value == null) {
        options.setString(option, null);
      } else {
        options.setString(option, toString(value));
      }
    }

    @NotNull
    private String toString(@NotNull Enum<?> value) {
      return value.name().toLowerCase(Locale.ROOT).replace("_", "-");
    }
  };

  public static final GxTypeParser<GxUrl> URL_PARSER = new GxTypeParser<GxUrl>() {
    @Override
    public boolean supports(Class<?> type) {
      return type == GxUrl.class;
    }

    @Override
    public GxUrl get(@NotNull GxRawOptions options, String option, Class<GxUrl> type, GxUrl defaultValue) throws GxException {
      String value = options.getString(option);
      if (value == null) {
        return defaultValue;
      }
      // Parsing is delegated to GxUrl.parse; set writes toString(), so a stored URL is read back
      // through this same call.
      return GxUrl.parse(value);
    }

    @Override
    public void set(@NotNull GxRawOptions options, String option, @Nullable GxUrl value) {
      if (value == null) {
        options.setString(option, null);
      } else {
        options.setString(option, value.toString());
      }
    }
  };

  public static final GxTypeParser<GxRefAction> REF_ACTION_PARSER = new GxTypeParser<GxRefAction>() {
    @Override
    public boolean supports(Class<?> type) {
      return type == GxRefAction.class;
    }

    @Override
    public GxRefAction get(@NotNull GxRawOptions options, String option, Class<GxRefAction> type, GxRefAction defaultValue) throws GxException {
      String value = options.getString(option);
      if (value == null) {
        return defaultValue;
      }
      // Delegates to GxRefAction.parse; set stores toString(), which is the text this call
      // receives on the next read.
      return GxRefAction.parse(value);
    }

    @Override
    public void set(@NotNull GxRawOptions options, String option, @Nullable GxRefAction value) {
      if (value == null) {
        options.setString(option, null);
      } else {
        options.setString(option, value.toString());
      }
    }
  };

  public static final GxTypeParser<GxSquashRule> SQUASH_RULE_PARSER = new GxTypeParser<GxSquashRule>() {
    @Override
    public boolean supports(Class<?> type) {
      return type == GxSquashRule.class;
    }

    @Override
    public GxSquashRule get(@NotNull GxRawOptions options, String option, Class<GxSquashRule> type, GxSquashRule defaultValue) throws GxException {
      String value = options.getString(option);
      if (value == null) {
        return defaultValue;
      }
      // Delegates to GxSquashRule.parse; set stores toString(), which is the text this call
      // receives on the next read.
      return GxSquashRule.parse(value);
    }

    @Override
    public void set(@NotNull GxRawOptions options, String option, @Nullable GxSquashRule value) {
      if (value == null) {
        options.setString(option, null);
      } else {
        options.setString(option, value.toString());
      }
    }
  };

  /**
   * Lookup order for getParser: exact-class parsers first, the two List parsers where the first
   * listed wins, and the enum catch-all last. Adding a parser whose supports overlaps an existing
   * one requires placing it before that entry.
   */
  public static final List<GxTypeParser<?>> PARSERS = Arrays.asList(
      BOOLEAN_PARSER,
      LONG_PARSER,
      STRING_PARSER,
      STRING_LIST_PARSER,
      OBJECT_ID_PARSER,
      OBJECT_ID_LIST_PARSER,
      PATH_PARSER,
      URL_PARSER,
      SQUASH_RULE_PARSER,
      TREE_ACTION_PARSER,
      REF_ACTION_PARSER,
      ENUM_PARSER);

  /**
   * Returns the first parser in PARSERS that accepts the class; the unchecked cast is backed only
   * by that parser's supports check. A class no parser accepts raises a GxException naming the
   * class.
   */
  @NotNull
  @SuppressWarnings("unchecked")
  static <V> GxTypeParser<V> getParser(Class<V> type) throws GxException {
    for (GxTypeParser<?> parser: PARSERS) {
      if (parser.supports(type)) {
        return (GxTypeParser<V>) parser;
      }
    }
    throw new GxException("Failed to find a config parser for type '%s'", type.getName());
  }

  /**
   * Chooses the parser in getParser; several parsers may accept the same class.
   */
  boolean supports(Class<?> type);

  /**
   * Returns defaultValue when the option is unset; otherwise parses the stored text, throwing
   * GxException on malformed input for the parsers that check it.
   */
  T get(@NotNull GxRawOptions options, String option, Class<T> type, T defaultValue) throws GxException;

  /**
   * A null value is passed through to the store as null; other values are written in the text form
   * that get parses back.
   */
  void set(@NotNull GxRawOptions options, String option, @Nullable T value);
}
