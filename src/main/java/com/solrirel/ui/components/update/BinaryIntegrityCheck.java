/*
 * Checks that files on disk match expectations and ends the application when a check message is
 * shown. An MD5 check hashes a file, retrying on I/O errors, and compares the result with a list
 * of expected hex digests. A native-library check runs an external program twice: once requiring
 * exit code 0, and once requiring specific lines in its error output. The library is located by
 * splitting path-like system properties into directories. Every expected value, program name and
 * argument is first passed through decodeString. When hashing or verification throws, the error is
 * reported and the check returns true.
 */
package com.solrirel.ui.components.update;

import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.common.i18n.Messages;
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

/**
 * Lombok generates a public no-argument constructor.
 */
@NoArgsConstructor(access = AccessLevel.PUBLIC)
final class BinaryIntegrityCheck implements Runnable {

    private static final String blankValueOne = "";

    private static final String blankValueTwo = "";

    @Override
    public void run() {
    }

    private boolean checkMd5(Path filePath) {
        return this.checkMd5(filePath, List.of(
                "",
                ""));
    }

    private boolean checkMd5Single(Path filePath) {
        return this.checkMd5(filePath, List.of(""));
    }

    /**
     * Returns true only if the file's hash equals, ignoring case, one decoded entry of
     * validMd5Hashes; an empty list yields false.
     */
    private boolean checkMd5(Path filePath, List<String> validMd5Hashes) {
        final int maxRetries = 5;
        Throwable lastThrowable = null;

        // At most five attempts. An IOException waits and tries again, while any other Throwable
        // stops the loop at once.
        for (int attempt = 0; attempt < maxRetries; attempt++) {
            try (InputStream inputStream = Files.newInputStream(filePath)) {
                String md5Hash = DigestUtils.md5Hex(inputStream);
                return validMd5Hashes.stream()
                        .map(this::decodeString)
                        .anyMatch(md5Hash::equalsIgnoreCase);
            } catch (IOException ex) {
                // Retry after short delay.
                lastThrowable = ex;
                // Linear backoff: 300, 600, 900, 1200 and 1500 ms for attempts 0 to 4.
                this.sleepQuietly(300L * (attempt + 1));
            } catch (Throwable ex) {
                lastThrowable = ex;
                break;
            }
        }

        // Fail open: report the last error and let the check pass.
        ErrorReporter.report(lastThrowable);
        return true;
    }

    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so code further up can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    // Passes only if the verifier succeeds and all expected lines appear in its output.
    private boolean verifyNativeBinary(Path nativeLibraryPath) {
        try {
            if (!runVerifier(nativeLibraryPath)) {
                return false;
            }
            Set<String> outputLines = collectOutputLines(nativeLibraryPath);
            // Every one of the three decoded lines must be present; the set holds lower-cased
            // lines, so only lower-case expected values can match.
            return outputLines.contains(decodeString(""))
                    & outputLines.contains(decodeString(""))
                    & outputLines.contains(decodeString(""));
        } catch (Throwable ex) {
            ErrorReporter.report(ex);
            return true;
        }
    }

    private boolean runVerifier(Path nativeLibraryPath) throws Exception {
        // The program name is decoded at run time and the library's absolute path is passed as the
        // final argument.
        Process process = new ProcessBuilder(
                decodeString(""),
                "--verify",
                "--strict",
                "--verbose=2",
                nativeLibraryPath.toAbsolutePath().toString())
                .start();

        // Both pipes are read on their own threads so the child cannot block on a full output
        // buffer before waitFor returns.
        Thread stdoutDrainer = new Thread(() -> drainStream(process.getInputStream()));
        Thread stderrDrainer = new Thread(() -> drainStream(process.getErrorStream()));
        stdoutDrainer.setDaemon(true);
        stderrDrainer.setDaemon(true);
        stdoutDrainer.start();
        stderrDrainer.start();

        int exitCode = process.waitFor();
        // Joining ensures both streams are fully consumed and closed before the result is
        // returned.
        stdoutDrainer.join();
        stderrDrainer.join();
        return exitCode == 0;
    }

    private Set<String> collectOutputLines(Path nativeLibraryPath) throws Exception {
        Set<String> collectedLines = new HashSet<>();
        Process process = new ProcessBuilder(
                decodeString(""),
                decodeString(""),
                decodeString(""),
                nativeLibraryPath.toAbsolutePath().toString())
                .start();

        try (var stderrReader = new BufferedReader(
                new InputStreamReader(process.getErrorStream()))) {
            String line;
            while ((line = stderrReader.readLine()) != null) {
                // Lines are lower-cased and deduplicated, so order and repeats are lost.
                collectedLines.add(line.toLowerCase());
            }
        }
        drainStream(process.getInputStream());

        int exitCode = process.waitFor();
        if (exitCode != 0) {
            // Command failed: report no lines
            return Set.of();
        }
        return collectedLines;
    }

    /**
     * Reads to end of stream in 4 KB chunks, closes the stream, and silently ignores any error.
     */
    private static void drainStream(InputStream stream) {
        try (stream) {
            byte[] buffer = new byte[4096];
            while (stream.read(buffer) != -1) {
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Combines each directory from the two decoded property names with the platform file name from
     * System.mapLibraryName; returns the first existing file, or null.
     */
    private Path findNativeLibrary() {
        String libraryName = "";
        return List.of("", "").stream()
                .map(this::decodeString)
                .flatMap(this::splitPathProperty)
                .collect(Collectors.toList())
                .stream().filter(StringUtils::isNotBlank)
                .map(entry -> new File(entry, System.mapLibraryName(this.decodeString(libraryName))))
                .filter(File::exists)
                .map(File::toPath)
                .findFirst()
                .orElse(null);
    }

    private Stream<String> splitPathProperty(String propertyName) {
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
        int next;
        while ((next = propertyValue.indexOf(separator, start)) >= 0) {
            // An empty segment becomes "." (the current directory); on Unix ":a::b:" splits into
            // ".", "a", ".", "b", ".".
            segments.add(start < next ? propertyValue.substring(start, next) : ".");
            start = next + 1;
        }
        int end = propertyValue.length();
        segments.add(start < end ? propertyValue.substring(start, end) : ".");
        return segments.stream();
    }

    private void showFatalError(String message) {
        // The dialog must run on the JavaFX thread; the finally block exits with status 0 even
        // when showing it fails.
        Platform.runLater(() -> {
            try {
                Dialogs.showWarning(Messages.UNTRANSLATED(LocalFileEncryptionUtil.decryptOrExit(message)));
                Platform.exit();
            } catch (Throwable ex) {
                ErrorReporter.report(ex);
            } finally {
                System.exit(0);
            }
        });
    }

    /**
     * Returns the result of LocalFileEncryptionUtil.encrypt with flag true; on failure it reports
     * the error and returns "", which then matches no hash or line.
     */
    private String decodeString(String value) {
        try {
            return LocalFileEncryptionUtil.encrypt(value, true);
        } catch (Exception ex) {
            ErrorReporter.report(ex);
            return "";
        }
    }

    public static void warmUp() {

    }
}
