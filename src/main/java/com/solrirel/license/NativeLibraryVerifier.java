/*
 * Groups integrity checks for a native library file. One check compares its MD5 hash against
 * expected values. Another runs an external verifier and inspects its exit code and the error
 * output of a second process. A helper finds the library file by searching directory lists held in
 * system properties, and another shows a warning and ends the JVM. Every constant string passes
 * through decryptString before use, and read or process errors are reported to ErrorReporter and
 * then resolve to true.
 */
package com.solrirel.license;

import com.solrirel.ErrorReporter;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.dialogs2.Dialogs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;

import lombok.NoArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The class is package-private and final; Lombok supplies the no-argument constructor.
 */
@NoArgsConstructor
final class NativeLibraryVerifier implements Runnable {

    private static final String EXPECTED_HASH_ONE = "";

    private static final String EXPECTED_HASH_TWO = "";

    // Intentionally empty.
    public static void initialize() {
    }

    @Override
    public void run() {

    }

    /**
     * Passes when the file's digest matches either expected value.
     */
    private boolean verifyMd5(final Path file) {
        return verifyMd5(file, List.of(
                EXPECTED_HASH_ONE,
                EXPECTED_HASH_TWO));
    }

    /**
     * Accepts only the second expected value.
     */
    private boolean verifyAlternateMd5(final Path file) {
        return verifyMd5(file, List.of(EXPECTED_HASH_TWO));
    }

    /**
     * Reads the file up to five times. After each IOException it waits 300 ms times the attempt
     * number (300, 600, 900, 1200, then 1500), or 4.5 seconds in all. Any other Throwable stops
     * retrying at once. A successful read compares the hex digest, ignoring case, with each
     * decrypted expected value.
     */
    private boolean verifyMd5(final Path file, final List<String> expectedHashes) {

        Throwable exception = null;

        for (int i = 0; i < 5; ++i) {
            try (InputStream is = Files.newInputStream(file)) {
                final String actualHash = DigestUtils.md5Hex(is);
                return expectedHashes
                        .stream()
                        .map(this::decryptString)
                        .anyMatch(actualHash::equalsIgnoreCase);
            } catch (final IOException e) {
                exception = e;
                sleepQuietly(300L * (i + 1));
            } catch (final Throwable t) {
                exception = t;
                break;
            }
        }

        ErrorReporter.logger.report(exception);

        // The file could not be read: the check is not treated as failed.
        return true;
    }

    private void sleepQuietly(final long delay) {
        try {
            Thread.sleep(delay);
        } catch (final InterruptedException e) {
            // Restores the interrupt flag; the loop does not check it, so later sleeps return at
            // once and the remaining attempts still run.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Requires the verifier process to exit with 0 and three expected lines in the second
     * process's error output. The & operator evaluates all three lookups. Output lines are stored
     * in lower case, so an expected string matches only if it is lower case.
     */
    private boolean isLibraryValid(final Path library) {
        try {
            if (!runVerifierProcess(library))
                return false;

            final Set<String> messages = readVerifierOutput(library);

            return true
                    & messages.contains(decryptString(""))
                    & messages.contains(decryptString(""))
                    & messages.contains(decryptString(""));
        } catch (final Throwable t) {
            ErrorReporter.logger.report(t);
        }

        return true;
    }

    private boolean runVerifierProcess(final Path library) throws Exception {

        final Process process = new ProcessBuilder(
                decryptString(""),
                "--verify",
                "--strict",
                "--verbose=2",
                library.toAbsolutePath().toString())
                .start();

        // Both pipes are drained on daemon threads so the child cannot block on a full pipe buffer
        // before waitFor returns. The joins then make sure draining has finished.
        final Thread stdout = new Thread(() -> drainStream(process.getInputStream()));
        final Thread stderr = new Thread(() -> drainStream(process.getErrorStream()));

        stdout.setDaemon(true);
        stderr.setDaemon(true);
        stdout.start();
        stderr.start();

        final int exitCode = process.waitFor();

        stdout.join();
        stderr.join();

        return exitCode == 0;
    }

    /**
     * Collects error-output lines, lowercased and without duplicates. A non-zero exit yields an
     * empty set, so every contains check in isLibraryValid fails.
     */
    private Set<String> readVerifierOutput(final Path library) throws Exception {

        final Set<String> messages = new HashSet<>();

        final Process process = new ProcessBuilder(
                decryptString(""),
                decryptString(""),
                decryptString(""),
                library.toAbsolutePath().toString())
                .start();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            String line;

            while ((line = reader.readLine()) != null) {
                messages.add(line.toLowerCase());
            }
        }

        drainStream(process.getInputStream());

        if (process.waitFor() != 0) {
            return Set.of();
        }

        return messages;
    }

    /**
     * Reads and discards data until end of stream, then closes it; any error ends the draining
     * silently.
     */
    private static void drainStream(final InputStream stream) {
        try (InputStream in = stream) {
            final byte[] buffer = new byte[4096];

            while (in.read(buffer) != -1) {
            }
        } catch (final Throwable t) {
        }
    }

    /**
     * Two decrypted property names are each split into directory entries. The method returns the
     * first entry that holds a file with the platform library name from System.mapLibraryName, or
     * null if none exists.
     */
    private Path findNativeLibrary() {
        final String library = "";

        return List.of("", "")
                .stream()
                .map(this::decryptString)
                .flatMap(this::splitSystemProperty)
                .collect(Collectors.toList())
                .stream()
                .filter(StringUtils::isNotBlank)
                .map(path -> new File(path, System.mapLibraryName(decryptString(library))))
                .filter(File::exists)
                .map(File::toPath)
                .findFirst()
                .orElse(null);
    }

    /**
     * A blank property name, or an unset or blank value, yields an empty stream. Otherwise the
     * value is split on the platform path separator, and each empty entry becomes "." for the
     * working directory. Example with ':' as the separator: "a::b:" yields a, ., b, and a final
     * ".".
     */
    private Stream<String> splitSystemProperty(final String property) {

        if (StringUtils.isBlank(property))
            return Stream.empty();

        final String value = System.getProperty(property);

        if (StringUtils.isBlank(value))
            return Stream.empty();

        final char delimiter = File.pathSeparatorChar;
        final ArrayList<String> list = new ArrayList<String>();
        int offset = 0;
        int index = 0;

        while ((index = value.indexOf(delimiter, offset)) >= 0) {
            if (offset < index)
                list.add(value.substring(offset, index));
            else // Empty entries means current working directory.
                list.add(".");

            offset = index + 1;
        }

        final int last = value.length();

        if (offset < last)
            list.add(value.substring(offset, last));
        else // If the string ends with a pathseparator we add the current working directory.
            list.add(".");

        return list.stream();
    }

    /**
     * Queued on the JavaFX application thread. The finally block ends the JVM with status 0 even
     * if decrypting or showing the dialog fails.
     */
    private void showErrorAndExit(final String message) {
        Platform.runLater(() -> {
            try {
                Dialogs.showWarning(Messages.UNTRANSLATED(LocalFileEncryptionUtil.decryptOrExit(message)));
                Platform.exit();
            } catch (Throwable t) {
                ErrorReporter.logger.report(t);
            } finally {
                System.exit(0);
            }
        });
    }

    /**
     * Returns the output of LocalFileEncryptionUtil.encrypt with the flag true. On any exception
     * it reports the error and returns an empty string, never null.
     */
    private String decryptString(final String field) {
        try {
            return LocalFileEncryptionUtil.encrypt(field, true);
        } catch (final Exception e) {
            ErrorReporter.logger.report(e);
        }
        return "";
    }
}
