/*
 * Checks files on disk against expected MD5 digests, checks a binary's signature by running an
 * external tool and reading its output, and looks for a native library along path-list system
 * properties. Expected values, tool arguments and names first go through decryptString, which
 * reports an error and yields an empty string on failure. Both boolean checks, checkDigests and
 * checkSignature, report unexpected errors through ErrorReporter and then return true, so false
 * means a definite mismatch. showErrorAndExit shows a warning on the JavaFX thread and then ends
 * the JVM.
 */
package com.solrirel.integrity.checks;

import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.common.i18n.Messages;
import com.solrirel.errors.ErrorReporter;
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

@NoArgsConstructor
final class BinaryIntegrityChecker implements Runnable {

    /**
     * One of the two expected digests compared by matchesAnyDigest; each goes through
     * decryptString before use.
     */
    private static final String md5KeyA = "";

    private static final String md5KeyB = "";

    @Override
    public void run() {
    }

    private boolean matchesAnyDigest(Path filePath) {
        // True when the file's MD5 equals either expected value, ignoring case.
        return checkDigests(filePath, List.of(md5KeyA, md5KeyB));
    }

    private boolean matchesKnownDigest(Path filePath) {
        return checkDigests(filePath, List.of(""));
    }

    // Retries on I/O errors; a file that cannot be read is reported and treated as passing.
    private boolean checkDigests(Path filePath, List<String> expectedDigests) {
        Throwable lastError = null;
        // Up to five attempts; after each I/O failure the wait grows linearly (300, 600, 900,
        // 1200, 1500 ms, about 4.5 s in all), and the last wait also happens before giving up.
        for (int attempt = 0; attempt < 5; attempt++) {
            try (InputStream inputStream = Files.newInputStream(filePath)) {
                String currentDigest = DigestUtils.md5Hex(inputStream);
                // Expected values are decrypted lazily and matching stops at the first hit; an
                // empty list yields false.
                return expectedDigests.stream()
                        .map(this::decryptString)
                        .anyMatch(currentDigest::equalsIgnoreCase);
            } catch (IOException e) {
                lastError = e;
                sleepQuietly(300L * (attempt + 1));
            } catch (Throwable t) {
                lastError = t;
                break;
            }
        }
        // Reached only when every attempt failed or a non-I/O error broke out; the error is
        // reported and the file passes.
        ErrorReporter.report(lastError);
        return true;
    }

    private void sleepQuietly(long timeoutMillis) {
        try {
            Thread.sleep(timeoutMillis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for callers; the retry loop itself does not check it.
            Thread.currentThread().interrupt();
        }
    }

    private boolean checkSignature(Path binaryPath) {
        try {
            // A non-zero exit from the verification run is a definite false; only thrown errors
            // reach the true at the end.
            if (!passesVerification(binaryPath)) {
                return false;
            }
            Set<String> metadata = readSignatureDetails(binaryPath);
            // The non-short-circuit & evaluates all three decryptions and lookups even after one
            // misses; each string must equal a whole stderr line after that line was lowercased.
            // If readSignatureDetails saw a non-zero exit code the set is empty and this yields
            // false.
            return true
                    & metadata.contains(decryptString(""))
                    & metadata.contains(decryptString(""))
                    & metadata.contains(decryptString(""));
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
        return true;
    }

    private boolean passesVerification(Path binaryPath) throws Exception {
        // Runs the external tool with strict, verbose verification on the absolute path; only the
        // exit code is used and all output is discarded.
        Process process = new ProcessBuilder(
                decryptString(""),
                "--verify",
                "--strict",
                "--verbose=2",
                binaryPath.toAbsolutePath().toString()
        ).start();
        // Both streams are drained so the process cannot block on a full pipe.
        Thread stdoutDrain = new Thread(() -> drainStream(process.getInputStream()));
        Thread stderrDrain = new Thread(() -> drainStream(process.getErrorStream()));
        stdoutDrain.setDaemon(true);
        stderrDrain.setDaemon(true);
        stdoutDrain.start();
        stderrDrain.start();
        // Waits for exit, then joins both drains so the streams are fully read and closed before
        // the result is returned.
        int exitCode = process.waitFor();
        stdoutDrain.join();
        stderrDrain.join();
        return exitCode == 0;
    }

    private Set<String> readSignatureDetails(Path binaryPath) throws Exception {
        Set<String> signatureInfo = new HashSet<>();
        // Only stderr is collected; each line is lowercased and duplicate lines collapse into one
        // set entry.
        Process process = new ProcessBuilder(
                decryptString(""),
                decryptString(""),
                decryptString(""),
                binaryPath.toAbsolutePath().toString()
        ).start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                signatureInfo.add(line.toLowerCase());
            }
        }
        // stdout is drained only after stderr reaches end of stream; the exit code then decides
        // whether the collected lines are returned at all.
        drainStream(process.getInputStream());
        if (process.waitFor() != 0) {
            return Set.of();
        }
        return signatureInfo;
    }

    private static void drainStream(InputStream stream) {
        // Reads to end and closes the stream, swallowing every error so nothing escapes a drain
        // thread.
        try (InputStream in = stream) {
            byte[] buffer = new byte[4096];
            while (in.read(buffer) != -1) {
            }
        } catch (Throwable ignored) {
        }
    }

    private Path findNativeLibrary() {
        String fileName = "";
        // Splits two path-list properties named by decrypted strings into directories and returns
        // the first that holds the platform file name for the decrypted library name, as
        // System.mapLibraryName maps "foo" to "libfoo.so" on Linux or "foo.dll" on Windows; null
        // when none exists. Collecting to a list first splits both properties before any file is
        // checked.
        return Stream.of("", "")
                .map(this::decryptString)
                .flatMap(this::splitSystemPropertyPaths)
                .collect(Collectors.toList())
                .stream()
                .filter(StringUtils::isNotBlank)
                .map(path -> new File(path, System.mapLibraryName(decryptString(fileName))))
                .filter(File::exists)
                .map(File::toPath)
                .findFirst()
                .orElse(null);
    }

    // Splits a path-list system property; empty segments stand for the current directory.
    private Stream<String> splitSystemPropertyPaths(String propertyName) {
        if (StringUtils.isBlank(propertyName)) {
            return Stream.empty();
        }
        String propertyValue = System.getProperty(propertyName);
        if (StringUtils.isBlank(propertyValue)) {
            return Stream.empty();
        }
        char separator = File.pathSeparatorChar;
        List<String> segments = new ArrayList<>();
        int start = 0;
        int end;
        // With ':' as separator, the value "a::b:" gives segments "a", ".", "b", then "." for the
        // trailing empty piece.
        while ((end = propertyValue.indexOf(separator, start)) >= 0) {
            segments.add(start < end ? propertyValue.substring(start, end) : ".");
            start = end + 1;
        }
        int length = propertyValue.length();
        segments.add(start < length ? propertyValue.substring(start, length) : ".");
        return segments.stream();
    }

    private void showErrorAndExit(String message) {
        // Deferred to the JavaFX application thread; the finally block calls System.exit(0) even
        // when showing the dialog or exiting the platform throws, so the process always ends with
        // status 0.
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
     * Passes s through LocalFileEncryptionUtil.encrypt with the flag set; any exception is
     * reported and the caller gets an empty string instead.
     */
    private String decryptString(String s) {
        try {
            return LocalFileEncryptionUtil.encrypt(s, true);
        } catch (Exception e) {
            ErrorReporter.report(e);
            return "";
        }
    }

    public static void initialize() {

    }

}
