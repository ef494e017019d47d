/*
 * Checks that installation files are unaltered. One check compares an MD5 digest with decoded
 * expected hashes; another runs an external verifier twice and requires three decoded markers
 * among its error output lines. Expected values and command names pass through decode, which
 * reports failures and returns an empty string. findNativeLibrary locates a native library by
 * splitting the path lists held in two system properties. Unexpected exceptions in verifyAll are
 * reported and count as a pass, and showFatalAndExit shows a warning on the JavaFX thread before
 * ending the JVM.
 */
package com.solrirel.common.licensecheck;

import com.solrirel.common.i18n.Messages;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.logging.ErrorReporter;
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

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

@NoArgsConstructor(access = AccessLevel.PUBLIC)
final class IntegrityChecker implements Runnable {

    @Override
    public void run() {
    }


    private static final String blankValue1 = "";

    /**
     * Accepts the file when its digest matches either listed hash; both entries hold the same
     * constant.
     */
    private boolean verifyMd5Default(Path filePath) {
        return verifyMd5(filePath, List.of(blankValue1, blankValue1));
    }

    private static final String blankValue2 = "";

    private boolean verifyMd5Single(Path filePath) {
        return verifyMd5(filePath, List.of(blankValue2));
    }

    private boolean verifyMd5(Path filePath, List<String> expectedHashes) {

        Throwable lastException = null;

        // Only IOException is retried, up to five times with linear backoff of 300, 600, 900, 1200
        // and 1500 ms; any other Throwable stops at once.
        for (int attempt = 0; attempt < 5; attempt++) {

            try (InputStream in = Files.newInputStream(filePath)) {

                String digest = DigestUtils.md5Hex(in);
                // Each expected hash is decoded first and compared case-insensitively with the
                // lowercase hex from md5Hex.
                return expectedHashes.stream()
                        .map(this::decode)
                        .anyMatch(digest::equalsIgnoreCase);

            } catch (IOException e) {
                lastException = e;
                sleepQuietly(300L * (attempt + 1));
            } catch (Throwable t) {
                lastException = t;
                break;
            }
        }

        // The file could not be read: report and treat it as valid
        ErrorReporter.report(lastException);
        return true;
    }

    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag so callers can still see it; the retry loop itself keeps
            // going.
            Thread.currentThread().interrupt();
        }
    }

    private boolean verifyAll(Path targetPath) {

        try {

            boolean isVerified = true;

            // 1. Run the external verifier
            if (!runVerifier(targetPath)) {
                return false;
            }

            // 2. Read verifier output
            Set<String> values = readVerifierOutput(targetPath);
            // The non-short-circuit & evaluates all three checks; each marker must equal a whole
            // lowercased output line, so a marker with uppercase letters never matches.
            isVerified = isVerified & values.contains(decode(""));
            isVerified = isVerified & values.contains(decode(""));
            isVerified = isVerified & values.contains(decode(""));

            return isVerified;

        } catch (Throwable t) {
            // Any failure here, including a verifier that cannot be started, is reported and
            // treated as passing.
            ErrorReporter.report(t);
            return true;
        }
    }

    private boolean runVerifier(Path target) throws Exception {

        // This first run only supplies an exit code; its output is discarded.
        Process process = new ProcessBuilder(
                decode(""), "--verify", "--strict", "--verbose=2", target.toAbsolutePath().toString())
                .start();

        // Both streams are drained on separate threads so the child cannot block on a full pipe
        // buffer before waitFor returns.
        Thread outThread = new Thread(() -> drainStream(process.getInputStream()));
        Thread errThread = new Thread(() -> drainStream(process.getErrorStream()));

        outThread.setDaemon(true);
        errThread.setDaemon(true);

        outThread.start();
        errThread.start();

        int exitCode = process.waitFor();
        // Joining after waitFor ensures both streams were read to the end before the method
        // returns.
        outThread.join();
        errThread.join();

        return exitCode == 0;
    }

    private Set<String> readVerifierOutput(Path target) throws Exception {

        Set<String> results = new HashSet<>();

        Process process = new ProcessBuilder(
                decode(""), decode(""), decode(""), target.toAbsolutePath().toString())
                .start();

        // Only the error stream is collected, line by line and lowercased, so duplicate lines
        // collapse into one entry.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {

            String line;
            while ((line = reader.readLine()) != null) {
                results.add(line.toLowerCase());
            }
        }

        drainStream(process.getInputStream());

        int exitCode = process.waitFor();

        // A non-zero exit discards the collected lines, so every marker check in verifyAll then
        // fails.
        if (exitCode != 0) {
            return Set.of();
        }

        return results;
    }

    /**
     * Closes the stream after reading to the end; read and close errors are ignored because the
     * output is not used.
     */
    private static void drainStream(InputStream in) {
        try (InputStream stream = in) {
            byte[] buffer = new byte[4096];
            while (stream.read(buffer) != -1) {
                // consume output
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    private Path findNativeLibrary() {

        final String nativeLibraryName = "";

        // Decodes both property names, splits each value into directories and drops blank entries;
        // the first directory holding the platform file name from System.mapLibraryName wins,
        // otherwise null.
        return List.of(
                        "",
                        "")
                .stream()
                .map(this::decode)
                .flatMap(this::splitPathProperty)
                .collect(Collectors.toList())
                .stream()
                .filter(StringUtils::isNotBlank)
                .map(dir -> new File(dir, System.mapLibraryName(decode(nativeLibraryName))))
                .filter(File::exists)
                .map(File::toPath)
                .findFirst()
                .orElse(null);
    }

    private Stream<String> splitPathProperty(String name) {
        if (StringUtils.isBlank(name)) {
            return Stream.empty();
        }
        String raw = System.getProperty(name);
        if (StringUtils.isBlank(raw)) {
            return Stream.empty();
        }
        final char sep = File.pathSeparatorChar;
        List<String> out = new ArrayList<>();
        int start = 0;
        // An empty segment, between adjacent separators or at either end, becomes "." for the
        // current directory; e.g. on Unix "a::b" gives a, ., b.
        for (int i; (i = raw.indexOf(sep, start)) >= 0; start = i + 1) {
            out.add(start < i ? raw.substring(start, i) : ".");
        }
        int len = raw.length();
        out.add(start < len ? raw.substring(start, len) : ".");
        return out.stream();
    }

    private void showFatalAndExit(String message) {
        // The dialog runs on the JavaFX thread, and the finally block ends the JVM with status 0
        // even when showing it fails.
        Platform.runLater(() -> {
            try {
                Dialogs.showWarning(Messages.UNTRANSLATED(LocalFileEncryptionUtil.decryptOrExit(message)));
                Platform.exit();
            } catch (Throwable e) {
                ErrorReporter.report(e);
            } finally {
                System.exit(0);
            }
        });
    }

    /**
     * Runs the value through LocalFileEncryptionUtil.encrypt with the flag true; a failure is
     * reported and yields an empty string instead of an exception.
     */
    private String decode(String value) {
        try {
            return LocalFileEncryptionUtil.encrypt(value, true);
        } catch (Exception e) {
            ErrorReporter.report(e);
            return "";
        }
    }

    public static void initialize() {
    }

}
