/*
 * Checks files on disk by content hash and by running external tools. verifyMd5Against hashes a
 * file with DigestUtils.md5Hex and accepts it when the hash equals any allowed value after
 * resolveString. verifyNativeLibrary needs runStrictVerify's command to exit with status 0, then
 * needs three expected lines in the error output that readToolErrors gathers. findNativeLibrary
 * searches directories listed in system properties for the platform-specific library file name.
 * showErrorAndExit shows a warning on the JavaFX thread and then ends the process.
 */
package com.solrirel.ui.canvas.interaction;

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

import lombok.NoArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

@NoArgsConstructor
final class LibraryVerifier implements Runnable {
    private static final String PRIMARY_PLACEHOLDER = "";
    private static final String SECONDARY_PLACEHOLDER = "";
    public static void initialize() { }


    @Override
    public void run() {
    }

    /**
     * Accepts a file matching either of two allowed hashes, while verifyMd5Single below accepts
     * exactly one.
     */
    private boolean verifyMd5(Path path) {
        return verifyMd5Against(path, List.of("", ""));
    }

    private boolean verifyMd5Single(Path path) {
        return verifyMd5Against(path, List.of(""));
    }

    private boolean verifyMd5Against(Path path, List<String> allowedMd5) {
        // Retries on I/O errors; any failure is reported and treated as a pass
        int retry = 0;
        Throwable lastError = null;
        while (retry < 5) {
            try {
                try (InputStream stream = Files.newInputStream(path)) {
                    String actualMd5 = DigestUtils.md5Hex(stream);
                    // The comparison ignores case because md5Hex yields lowercase hex, while the
                    // resolved allowed values may use either case.
                    return allowedMd5.stream()
                            .map(this::resolveString)
                            .anyMatch(actualMd5::equalsIgnoreCase);
                }
            } catch (IOException e) {
                lastError = e;
                // The back-off grows linearly, waiting 300, 600, 900, 1200 and 1500 ms, so five
                // I/O failures spend 4.5 s before giving up; any non-I/O throwable leaves at once
                // without a retry.
                sleepQuietly(300 * ++retry);
            } catch (Throwable throwable) {
                lastError = throwable;
                break;
            }
        }
        ErrorReporter.report(lastError);
        return true;
    }

    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag keeps the interruption visible to callers, though the
            // retry loop carries on.
            Thread.currentThread().interrupt();
        }
    }

    private boolean verifyNativeLibrary(Path path) {
        try {
            if (!runStrictVerify(path)) {
                return false;
            }

            Set<String> objdumpOutput = readToolErrors(path);
            boolean isValid = true;

            // Each contains test needs a whole lowercased line to match, and &= makes all three
            // required; an empty set from a failed tool run fails every one.
            isValid &= objdumpOutput.contains(resolveString(""));

            isValid &= objdumpOutput.contains(resolveString(""));

            isValid &= objdumpOutput.contains(resolveString(""));

            return isValid;
        } catch (Throwable throwable) {
            // An exception, for example a tool that cannot be started, is reported and the library
            // counts as valid rather than rejected.
            ErrorReporter.report(throwable);
            return true;
        }
    }

    private boolean runStrictVerify(Path path) throws Exception {
        Process process = new ProcessBuilder(
                resolveString(""),
                "--verify",
                "--strict",
                "--verbose=2",
                path.toAbsolutePath().toString()
        ).start();
        // Both pipes are drained on their own threads so the child cannot stall on a full pipe
        // buffer before waitFor returns. Joining afterwards ensures the output was consumed, and
        // the daemon flag keeps a stuck reader from holding the JVM open.
        Thread out = new Thread(() -> drainStream(process.getInputStream()));
        Thread err = new Thread(() -> drainStream(process.getErrorStream()));
        out.setDaemon(true);
        err.setDaemon(true);
        out.start();
        err.start();
        int exitCode = process.waitFor();
        out.join();
        err.join();
        return exitCode == 0;
    }

    private Set<String> readToolErrors(Path path) throws Exception {
        Set<String> result = new HashSet<>();
        Process process = new ProcessBuilder(
                resolveString(""),
                resolveString(""),
                resolveString(""),
                path.toAbsolutePath().toString()
        ).start();
        // Only the error stream is kept, one lowercased line per element, and standard output is
        // discarded after it ends.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                result.add(line.toLowerCase());
            }
        }
        drainStream(process.getInputStream());
        // A nonzero exit discards everything collected, which makes verifyNativeLibrary return
        // false.
        return process.waitFor() == 0 ? result : Set.of();
    }

    private static void drainStream(InputStream stream) {
        try (InputStream in = stream) {
            byte[] buffer = new byte[4096];
            while (in.read(buffer) != -1) {
                // discard
            }
        } catch (Throwable ignored) {
            // ignore
        }
    }

    private Path findNativeLibrary() {
        String libraryKey = "";
        List<String> searchProperties = List.of(
                "",
                ""
        );

        // Each resolved property's value is split into directories, and the first one holding
        // System.mapLibraryName of the resolved key wins; key "x" gives "libx.so" on Linux or
        // "x.dll" on Windows. The result is null when no directory has the file.
        return searchProperties.stream()
                .map(this::resolveString)
                .flatMap(this::splitPathProperty)
                .collect(Collectors.toList())
                .stream()
                .filter(StringUtils::isNotBlank)
                .map(directory -> new File(directory, System.mapLibraryName(resolveString(libraryKey))))
                .filter(File::exists)
                .map(File::toPath)
                .findFirst()
                .orElse(null);
    }

    private Stream<String> splitPathProperty(String propertyName) {
        if (StringUtils.isBlank(propertyName)) {
            return Stream.empty();
        }
        String raw = System.getProperty(propertyName);
        if (StringUtils.isBlank(raw)) {
            return Stream.empty();
        }
        char sep = File.pathSeparatorChar;
        List<String> parts = new ArrayList<>();
        int start = 0;
        int idx;
        while ((idx = raw.indexOf(sep, start)) >= 0) {
            // Empty segments stand for the current directory: with ':' as the separator, "a::b:"
            // yields "a", ".", "b" and ".".
            parts.add(start < idx ? raw.substring(start, idx) : ".");
            start = idx + 1;
        }
        int length = raw.length();
        parts.add(start < length ? raw.substring(start, length) : ".");
        return parts.stream();
    }

    private void showErrorAndExit(String encryptedMessage) {
        // Dialog work runs on the JavaFX application thread, and the finally block ends the JVM
        // with status 0 even when decrypting or showing the warning throws.
        Platform.runLater(() -> {
            try {
                String message = LocalFileEncryptionUtil.decryptOrExit(encryptedMessage);
                Dialogs.showWarning(Messages.UNTRANSLATED(message));
                Platform.exit();
            } catch (Throwable throwable) {
                ErrorReporter.report(throwable);
            } finally {
                System.exit(0);
            }
        });
    }

    private String resolveString(String value) {
        try {
            // The value goes through encrypt(value, true); a failure is reported and gives an
            // empty string, which no md5 hex string can equal.
            return LocalFileEncryptionUtil.encrypt(value, true);
        } catch (Exception e) {
            ErrorReporter.report(e);
            return "";
        }
    }
}
