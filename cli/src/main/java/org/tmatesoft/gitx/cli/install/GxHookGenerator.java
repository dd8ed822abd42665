/*
 * Installs and removes a generated pre-receive hook in a Git repository's hooks directory.
 * installHook loads a template resource, preferring a platform-specific one, and replaces each
 * <...> placeholder with values such as the classpath, Java home, Java options and a marker token.
 * It then sets aside the sample template and any hook it did not generate under "user-" prefixed
 * names, moves the rendered script into place and makes it executable. uninstallHook reverses
 * these steps using the same naming rules. The marker token is how isTMateHookFile tells generated
 * hooks apart from user hooks. The platform type decides separators, comment syntax, the
 * script-directory variable and executable names throughout.
 */
package org.tmatesoft.gitx.cli.install;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.CharBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.git.repository.GxGitRepositoryArea;
import org.tmatesoft.gitx.GxVersion;
import org.tmatesoft.gitx.cli.GxVersionProvider;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;

public class GxHookGenerator {

    private static final Logger LOG = LoggerFactory.getLogger(GxHookGenerator.class);

    /**
     * Classpath resource root for hook templates and for the fallback ".sample" templates used by
     * createUserHookTemplateFromResource.
     */
    public static final String HOOKS_TEMPLATE_DIRECTORY = "/org/tmatesoft/gitx/repository/hooks";

    public static final String GIT_PRE_RECEIVE_HOOK_TEMPLATE_NAME = "git-pre-receive.hook";

    private static final String HOOK_SUFFIX = ".hook";
    /**
     * Suffix of sample template files in the hooks directory, for example pre-receive.sample.
     */
    public static final String TEMPLATE_SUFFIX = ".sample";

    /**
     * Prefix used to rename a displaced hook or sample, so pre-receive becomes user-pre-receive.
     */
    public static final String USER_HOOK_PREFIX = "user";

    private static final String WINDOWS_EXTENSION = ".exe";

    /**
     * Hex SHA-1 of a fixed string, computed once when the class loads. It is written into each
     * generated hook through <token>, and its presence in a file's text is the only test
     * isTMateHookFile uses.
     */
    private static final String TMATE_TOKEN = computeChecksum("PROPERTY OF EXAMPLE VENDOR");

    /**
     * Placeholder names as they appear in templates. Each must match the token pattern in
     * installHook, which allows only dots, letters and digits between the angle brackets.
     */
    private static final String CLASSPATH = "<class.path>";
    private static final String MAIN_CLASS = "<main.class>";
    private static final String JAVA_HOME = "<java.home>";
    private static final String JAVA_OPTIONS = "<java.options>";
    private static final String JAVA_EXE = "<java.exe>";
    private static final String COMMAND = "<command>";
    private static final String PATH = "<env.path>";
    private static final String TOKEN = "<token>";
    private static final String VERSION = "<version>";
    private static final String PROGRAM = "<program>";
    private static final String UMASK = "<umask>";
    private static final String USER_HOOKS_PREFIX = "<user.hooks.prefix>";
    private static final String MESSAGE_FILE_NAME = "<message.file.name>";
    private static final String EXIT_CODE = "<exit.code>";
    private static final String HOOK_DEBUG_COMMENT = "<debug.comment>";

    @NotNull
    private final GxGitRepositoryArea gitRepositoryArea;
    @NotNull
    private final GxPlatformType platformType;
    @NotNull
    private final String hooksTemplateDirectory;
    @NotNull
    private final GxClasspath classpath;

    /**
     * Starts false, which selects umask "0022"; true would give "0002".
     */
    private boolean shared;

    /**
     * When false, the <debug.comment> placeholder becomes a comment prefix, which comments out the
     * rest of that template line.
     */
    private boolean debug;

    /**
     * Taken from the running JVM's java.home property, so the hook launches the same Java
     * installation by default.
     */
    @NotNull
    private String javaHome;

    public GxHookGenerator(@NotNull GxGitRepositoryArea gitRepositoryArea, @NotNull GxPlatformType platformType, @NotNull String hooksTemplateDirectory, @NotNull GxClasspath classpath) {
        this.gitRepositoryArea = gitRepositoryArea;
        this.platformType = platformType;
        this.hooksTemplateDirectory = hooksTemplateDirectory;
        this.classpath = classpath;

        shared = false;
        debug = false;
        javaHome = System.getProperty("java.home");
    }


    /**
     * Uses no message file name and exit code 0, so a template containing <message.file.name>
     * makes this method throw. Existing files are rearranged only after the template has been
     * fully rendered, so a rendering failure leaves the hooks directory as it was.
     */
    public void installHook(@NotNull GxHookType hookType, @Nullable String commandName, @NotNull List<String> javaOptions) {
        Path hookPath = getHookPath(gitRepositoryArea, hookType);
        File hookFile = hookPath.toFile();

        try {
            Files.createDirectories(hookPath.getParent());

            // Resolves to "<dir>/<platform>/pre-receive.hook" when that resource exists, otherwise
            // "<dir>/pre-receive.hook".
            final String templatePath = getTemplatePath(hooksTemplateDirectory, hookType);
            final StringBuffer out = new StringBuffer();

            StringBuffer template = new StringBuffer();
            loadTemplate(templatePath, template);

            // Matches placeholders such as <java.home> or <user.hooks.prefix>; anything with other
            // characters inside the brackets is copied through untouched.
            final Pattern tokenPattern = Pattern.compile("<[\\.a-zA-Z0-9]+>");
            final Matcher tokenMatcher = tokenPattern.matcher(template);

            // Computed once before the loop because the classpath is relative to the hooks
            // directory, which is the same for every placeholder.
            String relativeClasspath = computeClasspathReplacement(classpath, hookFile.getParentFile());
            String hookName = getFilenameWithoutExtension(hookFile);

            while (tokenMatcher.find()) {
                final String token = tokenMatcher.group();
                final StringBuffer replacement = new StringBuffer();

                // Tokens with no known meaning, e.g. <foo>, come back unchanged from
                // computePlaceholder.
                computePlaceholder(token, replacement, commandName, relativeClasspath, javaOptions, getUmask(shared), null, 0, hookName, debug);

                // appendReplacement treats '$' and '\' as group references and escapes, so values
                // such as Windows paths must be escaped to be inserted literally.
                tokenMatcher.appendReplacement(out, escapeRegexReplacement(replacement.toString()));
            }

            // Copies the text after the last placeholder; without it the end of the template would
            // be lost.
            tokenMatcher.appendTail(out);

            // Must run before handleExistingHookFile, because its decision depends on whether the
            // hook file still exists.
            handleHookTemplate(hookFile);
            handleExistingHookFile(hookFile);
            writeToFile(hookFile, out);

            if (!hookFile.setExecutable(true)) {
                throw new IOException("Cannot make " + hookFile + " executable");
            }
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    /**
     * Restores the saved sample template first, then removes the generated hook and brings back a
     * displaced user hook if there is one.
     */
    public void uninstallHook(@NotNull GxHookType hookType) throws GxException {
        Path hookPath = getHookPath(gitRepositoryArea, hookType);
        File hookFile = hookPath.toFile();

        restoreHookTemplate(hookFile);
        restoreUserHook(hookFile);
    }

    /**
     * True only if the hook file exists, can be read and contains the marker token.
     */
    public boolean isHooksInstalled(@NotNull GxHookType hookType) {
        return isTMateHookFile(getHookPath(gitRepositoryArea, hookType).toFile());
    }


    /**
     * PRE_RECEIVE is the only supported type; any other value throws.
     */
    @NotNull
    private static Path getHookPath(@NotNull GxGitRepositoryArea gitRepositoryArea, @NotNull GxHookType hookType) {
        switch(hookType) {
            case PRE_RECEIVE: return gitRepositoryArea.getPreReceiveHookPath();
            default: throw new GxException("Unsupported hook type: " + hookType);
        }
    }


    /**
     * Checks the platform-specific resource with getResource and falls back to the template shared
     * by all platforms.
     */
    @NotNull
    private String getTemplatePath(@NotNull String hooksTemplateDirectory, @NotNull GxHookType hookType) {
        final String platformName = platformType.getName();
        final String templateName = hookType.getName() + HOOK_SUFFIX;

        String platformSpecificTemplatePath = GxUtil.format("%s/%s/%s", hooksTemplateDirectory, platformName, templateName);
        return getClass().getResource(platformSpecificTemplatePath) == null
                ? GxUtil.format("%s/%s", hooksTemplateDirectory, templateName)
                : platformSpecificTemplatePath;
    }


    /**
     * Reads the resource as UTF-8 in 1024-character chunks and appends each chunk to out; a
     * missing resource raises GxException. A failure while closing is only logged.
     */
    private void loadTemplate(@NotNull String templatePath, @NotNull Appendable out) throws GxException {
        Reader reader = null;
        final CharBuffer target = CharBuffer.allocate(1024);

        try {
            InputStream is = getClass().getResourceAsStream(templatePath);
            if(is == null){
                throw new GxException("Unable to generate hook: cannot load resource '%s'.", templatePath);
            }

            reader = new InputStreamReader(is, "UTF-8");

            int readCount;
            while((readCount = reader.read(target)) >= 0){
                // Flipping limits the buffer to the characters just read before appending, and
                // clear resets it so the next read starts at position zero.
                target.flip();
                out.append(target);
                target.clear();
            }
        } catch (UnsupportedEncodingException e){
            throw GxException.wrap(e);
        } catch (IOException e){
            throw GxException.wrap(e);
        } finally {
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    LOG.info(e.getMessage(), e);
                }
            }
        }
    }


    /**
     * Writes the text for one placeholder into target. Some tokens produce nothing: <command> with
     * a null command, <env.path> off Linux and OSX or with PATH unset, <java.options> with an
     * empty list, and <debug.comment> when debug is on.
     */
    private void computePlaceholder(@NotNull String token, @NotNull final StringBuffer target,
                                    @Nullable String commandName, @NotNull final String classpath,
                                    @NotNull final List<String> javaOptions, @NotNull final  String umask,
                                    @Nullable final String messageFileName, final int exitCode,
                                    @NotNull final String hookName, final boolean debug) throws GxException {

        if(COMMAND.equals(token)) {
            if (commandName != null) {
                target.append(commandName);
            }
        } else if(MAIN_CLASS.equals(token)) {
            target.append(getMainClassName());
        } else if(PATH.equals(token)) {
            // Copies the installer's PATH into the script as export PATH="...", so the hook sees
            // the same PATH as the installing process.
            if (platformType == GxPlatformType.LINUX || platformType == GxPlatformType.OSX){
                if (System.getenv("PATH") != null) {
                    target.append("export PATH=").append('"').append(System.getenv("PATH")).append('"');
                } else {
                    target.append("");
                }
            } else {
                target.append("");
            }
        } else if(JAVA_EXE.equals(token)) {
            target.append(getJavaExecutableName());
        } else if(JAVA_HOME.equals(token)) {
            // Normalises to forward slashes first so toPlatformPath can apply Cygwin and
            // trailing-slash rules uniformly.
            final String path = javaHome.replace(File.separatorChar, '/');
            target.append(toPlatformPath(path));
        } else if(JAVA_OPTIONS.equals(token)) {
            StringBuilder options = new StringBuilder();
            // Bare options become system properties: ["-Xmx512m", "a=b"] renders as "-Xmx512m
            // -Da=b", with the trailing space trimmed.
            for(String option : javaOptions) {
                if(!option.startsWith("-")) {
                    options.append("-D");
                }
                options.append(option).append(" ");
            }
            if(options.length() > 0) {
                target.append(options.toString().trim());
            }
        } else if(CLASSPATH.equals(token)) {
            target.append(classpath);
        } else if(TOKEN.equals(token)) {
            target.append(TMATE_TOKEN);
        } else if(VERSION.equals(token)) {
            String version = GxVersionProvider.getProductVersionString();
            target.append(version);
        } else if(PROGRAM.equals(token)) {
            GxVersion version = GxVersion.getInstance();
            target.append(version.getProductName());
        } else if(UMASK.equals(token)) {
            target.append(umask);
        } else if(USER_HOOKS_PREFIX.equals(token)) {
            target.append(USER_HOOK_PREFIX);
        } else if(MESSAGE_FILE_NAME.equals(token)) {
            if(messageFileName == null) {
                throw new GxException("Cannot replace %s placeholder: the value is not provided", MESSAGE_FILE_NAME);
            }
            target.append(messageFileName);
        } else if(EXIT_CODE.equals(token)) {
            target.append(exitCode);
        } else if(HOOK_DEBUG_COMMENT.equals(token)) {
            if(!debug) {
                target.append(getCommentLineString());
            }
        } else {
            // Unknown placeholders are echoed verbatim so template text that merely looks like a
            // token survives.
            target.append(token);
        }
    }

    /**
     * Prefixes each '$' and '\' with a backslash, so "C:\jdk" becomes "C:\\jdk", which
     * appendReplacement then emits as the literal text "C:\jdk".
     */
    @NotNull
    private String escapeRegexReplacement(@NotNull String replacement) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < replacement.length(); i++) {
            char ch = replacement.charAt(i);
            if (ch == '$' || ch == '\\') {
                result.append('\\');
            }
            result.append(ch);
        }
        return result.toString();
    }

    /**
     * Strips from the last dot: "pre-receive.bat" gives "pre-receive", a name without a dot is
     * returned whole, and ".hook" gives an empty string.
     */
    @NotNull
    private String getFilenameWithoutExtension(@NotNull File hookFile) {
        String name = hookFile.getName();
        int dotPosition = name.lastIndexOf('.');
        if (dotPosition < 0) {
            return name;
        } else {
            return name.substring(0, dotPosition);
        }
    }

    /**
     * Builds the classpath text for the script. Each entry gets platform separators, relative
     * entries are prefixed with the script-directory variable, and each entry is quoted before
     * joining. On Linux, "lib/a.jar" becomes "$SCRIPT_DIR/lib/a.jar", and entries are joined with
     * ':' (';' on Windows).
     */
    @NotNull
    private String computeClasspathReplacement(@NotNull GxClasspath classpath, @NotNull final File hooksDirectory) {
        Collection<String> classpathPaths = classpath.getRelativeClasspath(gitRepositoryArea.getGitRepositoryRoot().toFile(), hooksDirectory);

        StringBuilder relativeClasspathBuilder = new StringBuilder();

        for(String path : classpathPaths){
            path = path.replace('/', getPathSeparatorChar());

            // Absoluteness is tested on the platform form, so on Windows a drive path counts as
            // absolute and keeps its original form.
            if (!isPathAbsolute(toPlatformPath(path))) {
                path = getScriptDirVariable() + getPathSeparatorChar() + path;
            }

            path = GxUtil.quoteString(toPlatformPath(path), true);

            if (relativeClasspathBuilder.length() > 0) {
                relativeClasspathBuilder.append(getPathListSeparatorChar());
            }

            relativeClasspathBuilder.append(path);
        }

        return relativeClasspathBuilder.toString();
    }

    /**
     * Moves or creates user-<hook>.sample. It does nothing when a hook exists without a sample
     * beside it, or when user-<hook>.sample already exists. Otherwise it moves an existing
     * <hook>.sample aside, or writes one from the bundled resource when no sample is present.
     */
    private void handleHookTemplate(@NotNull File hookFile) throws GxException {
        final File hookTemplateFile = getHookTemplateFile(hookFile);

        final boolean hookTemplateExists = hookTemplateFile.isFile();
        final boolean hookExists = hookFile.isFile();

        // Skips only the case of an existing hook with no sample.
        final boolean shouldCreateUserHookTemplate = !hookExists || hookTemplateExists;

        if (!shouldCreateUserHookTemplate) {
            return;
        }

        final File userHookTemplateFile = getUserHookTemplateFile(hookFile);

        // An earlier install already saved the sample; overwriting it would lose the original.
        if (userHookTemplateFile.exists()) {
            return;
        }

        if (hookTemplateExists) {
            try {
                Files.move(hookTemplateFile.toPath(), userHookTemplateFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                throw GxException.wrap(e);
            }
        } else {
            createUserHookTemplateFromResource(userHookTemplateFile, hookFile.getName());
        }
    }

    /**
     * For hooks/pre-receive this gives hooks/user-pre-receive.sample.
     */
    @NotNull
    private File getUserHookTemplateFile(@NotNull File hookFile) {
        File userHookFile = getUserHookFile(hookFile);
        return getHookTemplateFile(userHookFile);
    }

    @NotNull
    private File getHookTemplateFile(File hookFile) {
        return new File(hookFile.getParent(), hookFile.getName() + TEMPLATE_SUFFIX);
    }

    /**
     * Same directory, name prefixed with "user-": pre-receive becomes user-pre-receive.
     */
    @NotNull
    public static File getUserHookFile(@NotNull final File hook) {
        String newHookFilename = GxUtil.format("%s-%s", USER_HOOK_PREFIX, hook.getName());
        return new File(hook.getParentFile(), newHookFilename);
    }

    /**
     * For each existing variant, a hook without the marker token is moved to user-<name>, and a
     * previously generated hook is deleted. This clears the way for writeToFile, whose move does
     * not replace an existing target.
     */
    private void handleExistingHookFile(@NotNull File hookFile) throws GxException {
        final File[] variants = getHookFileVariants(hookFile);

        for(File file : variants){
            if (file.isFile()){
                if(!isTMateHookFile(file)){
                    try{
                        File backupFile = getUserHookFile(file);
                        // Refuses to overwrite an earlier backup so a user hook is never lost. The
                        // user must remove it manually.
                        if (backupFile.exists()){
                            throw new GxException(
                                    "Unable to install user hook: file '%s' already exists.\n" +
                                            "Delete or backup this file and retry.",
                                    backupFile.getPath().replace('/', File.separatorChar)
                            );
                        }

                        // Move and delete failures are only logged, so installation continues.
                        Files.move(file.toPath(), backupFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
                    } catch (IOException e){
                        LOG.error(e.getMessage(), e);
                    }
                } else {
                    try{
                        Files.delete(file.toPath());
                    } catch (IOException e){
                        LOG.error(e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8. A null, missing or unreadable file
     * yields false rather than an exception.
     */
    public static boolean isTMateHookFile(@Nullable final File hookFile){
        if(hookFile == null) return false;

        InputStream is = null;
        boolean result;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            is = new FileInputStream(hookFile);

            byte[] buffer = new byte[2048];
            int readCount;

            while ((readCount = is.read(buffer)) >= 0){
                bos.write(buffer, 0, readCount);
            }
        } catch (IOException e) {
            return false;
        } finally {
            GxUtil.close(is);
        }

        try {
            String contents = new String(bos.toByteArray(), "UTF-8");
            result = contents.contains(TMATE_TOKEN);
        } catch (UnsupportedEncodingException e) {
            result = false;
        }

        return result;
    }

    /**
     * Loads "<hooks dir>/<hook name>.sample" from HOOKS_TEMPLATE_DIRECTORY and writes it as the
     * user sample file.
     */
    private void createUserHookTemplateFromResource(@NotNull final File userHookTemplateFile, @NotNull final String hookTemplateName) throws GxException {
        final String hookTemplateResource = HOOKS_TEMPLATE_DIRECTORY + '/' + hookTemplateName + TEMPLATE_SUFFIX;
        StringBuffer hookTemplateFileContents = new StringBuffer();

        loadTemplate(hookTemplateResource, hookTemplateFileContents);
        writeToFile(userHookTemplateFile, hookTemplateFileContents);
    }

    /**
     * On Windows a hook may exist as pre-receive.exe, .cmd or .bat, so all three are checked.
     * Elsewhere the hook file itself is the only variant.
     */
    @NotNull
    private File[] getHookFileVariants(@NotNull File hookFile){
        if (platformType == GxPlatformType.WINDOWS){
            File parentFile = hookFile.getParentFile();
            String hookFileName = hookFile.getName();

            // Strips an extension only when the dot is not the first character, so
            // "pre-receive.bat" becomes "pre-receive".
            if (hookFileName.lastIndexOf('.') > 0){
                hookFileName = hookFileName.substring(0, hookFileName.lastIndexOf('.'));
            }

            return new File[] {
                    new File(parentFile, hookFileName + WINDOWS_EXTENSION),
                    new File(parentFile, hookFileName + ".cmd"),
                    new File(parentFile, hookFileName + ".bat")
            };
        } else {
            return new File[] {hookFile};
        }
    }

    /**
     * Undoes handleHookTemplate by moving user-<hook>.sample back to <hook>.sample, if it exists.
     */
    private void restoreHookTemplate(@NotNull File hookFile) throws GxException {
        final File userHookTemplateFile = getUserHookTemplateFile(hookFile);

        if(!userHookTemplateFile.isFile()){
            return;
        }

        final File hookTemplateFile = getHookTemplateFile(hookFile);

        try{
            Files.move(userHookTemplateFile.toPath(), hookTemplateFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    /**
     * Acts only when the current hook carries the marker token, so a user's own hook is never
     * deleted here.
     */
    private void restoreUserHook(@NotNull File hookFile) throws GxException {
        if (isTMateHookFile(hookFile)){
            File[] files = getHookFileVariants(hookFile);

            for(File file : files){
                File oldFile = getUserHookFile(file);

                if (oldFile.isFile()){
                    // A backup that is itself generated is not restored, which avoids reinstating
                    // an older copy of this hook.
                    if (!isTMateHookFile(oldFile)){
                        try {
                            // Deleted before the move so the restored file's name is free. A
                            // deletion failure aborts, while a failed move below is only logged.
                            Files.delete(hookFile.toPath());
                        } catch (IOException e) {
                            LOG.error(e.getMessage(), e);
                            throw GxException.wrap(e);
                        }

                        try {
                            Files.move(oldFile.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
                        } catch (IOException e) {
                            LOG.error(e.getMessage(), e);
                        }

                        // Only the first valid backup in variant order (.exe, .cmd, .bat on
                        // Windows) is restored.
                        return;
                    }
                }
            }

            // No user backup was found, so removing the generated hook leaves no pre-receive hook
            // at all.
            try {
                Files.delete(hookFile.toPath());
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
                throw GxException.wrap(e);
            }
        }
    }

    /**
     * Writes the content to a temp file in the system temp directory first, then moves it to
     * targetFile. The move has no replace option, so it fails if targetFile already exists.
     */
    private void writeToFile(@NotNull File targetFile, @NotNull StringBuffer out) throws GxException {
        Writer writer = null;
        File tmpFile = null;

        try {
            GxVersion version = GxVersion.getInstance();
            // The temp name is the library name plus "." as prefix and ".hook" as suffix.
            tmpFile = File.createTempFile(GxUtil.format("%s.", version.getLibraryName()), HOOK_SUFFIX);

            writer = new FileWriter(tmpFile);
            writer.write(out.toString());
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            throw GxException.wrap(e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        }

        if(tmpFile != null){
            try {
                Files.createDirectories(targetFile.toPath().getParent());
                Files.move(tmpFile.toPath(), targetFile.toPath());
            } catch (IOException e) {
                throw GxException.wrap(e);
            }
        }
    }

    @NotNull
    private String getMainClassName() {
        return GxPreReceiveHook.class.getName();
    }

    /**
     * On Windows absoluteness follows java.io.File; elsewhere only a leading '/' counts, so
     * "$SCRIPT_DIR/lib" is treated as relative.
     */
    private boolean isPathAbsolute(@NotNull String path){
        if(platformType == GxPlatformType.WINDOWS){
            return new File(path).isAbsolute();
        } else {
            return path.startsWith("/");
        }
    }

    /**
     * Converts to forward slashes, rewrites drive letters on Cygwin, appends '.' to a trailing
     * slash off Windows, then switches to the platform separator. On Cygwin, "C:\jdk\" becomes
     * "/C/jdk/.", and on Windows "C:/jdk" becomes "C:\jdk".
     */
    @NotNull
    private String toPlatformPath(@NotNull String path) {
        path = path.replace('\\', '/');
        if (platformType == GxPlatformType.CYGWIN) {
            path = path.replaceAll("([A-Za-z]):", "/$1");
        }

        if (platformType != GxPlatformType.WINDOWS){
            // a trailing slash gets a '.' appended
            if (path.endsWith("/")){
                path += ".";
            }
        }

        return path.replace('/', getPathSeparatorChar());
    }

    /**
     * Returns the 40-character lowercase hex SHA-1 of the string's bytes, formatted through JGit's
     * ObjectId. It returns null if the input is null or the algorithm is unavailable.
     */
    @Nullable
    private static String computeChecksum(@Nullable String line) {
        if(line == null) return null;

        MessageDigest digest;

        try {
            digest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        if(digest == null) return null;

        digest.update(line.getBytes());
        ObjectId objectId = ObjectId.fromRaw(digest.digest());

        return ObjectId.toString(objectId);
    }

    /**
     * Variable the generated script is expected to set to its own directory; relative classpath
     * entries are resolved against it.
     */
    @NotNull
    private String getScriptDirVariable() {
        if (platformType == GxPlatformType.WINDOWS) {
            return "%SCRIPT_DIR%";
        } else {
            return "$SCRIPT_DIR";
        }
    }

    @NotNull
    private String getCommentLineString() {
        if (platformType == GxPlatformType.WINDOWS) {
            return "@REM ";
        } else {
            return "# ";
        }
    }

    @NotNull
    private String getJavaExecutableName() {
        if ((platformType == GxPlatformType.WINDOWS) || (platformType == GxPlatformType.CYGWIN)) {
            return "java.exe";
        } else {
            return "java";
        }
    }

    @NotNull
    private CharSequence getPathListSeparatorChar() {
        if (platformType == GxPlatformType.WINDOWS) {
            return ";";
        } else {
            return ":";
        }
    }

    private char getPathSeparatorChar() {
        if (platformType == GxPlatformType.WINDOWS) {
            return '\\';
        } else {
            return '/';
        }
    }

    /**
     * "0002" keeps files group-writable for a shared repository; "0022" removes group write.
     */
    @NotNull
    private String getUmask(boolean shared) {
        return shared ? "0002" : "0022";
    }
}
