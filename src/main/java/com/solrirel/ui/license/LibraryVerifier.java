/*
 * Checks a native library file in three ways: comparing its MD5 digest with resolved checksum
 * keys, running an external verifier with strict verbose flags that must exit with status zero,
 * and running a second process whose stderr lines must include three resolved keys.
 * findNativeLibrary finds the file by splitting path-style system properties into directories and
 * probing each one for the platform's library file name. Configured strings go through
 * resolveString before use. Check failures are reported to ErrorLog, and showErrorAndExit shows a
 * warning on the JavaFX thread before ending the JVM.
 */
package com.solrirel.ui.license;

import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.common.i18n.Messages;
import com.solrirel.logging.ErrorLog;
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
 * Lombok generates the public no-argument constructor, and implementing Runnable lets an instance
 * be handed to a thread or executor.
 */
@NoArgsConstructor
final class LibraryVerifier implements Runnable {

    /**
     * These raw keys are never compared as written; matchesAnyChecksum first passes each one
     * through resolveString.
     */
    private static final String UNC_CHECKSUM_A = "";
    private static final String UNC_CHECKSUM_B = "";

    @Override
    public void run() {
    }

    private boolean matchesDefaultChecksums(Path libraryPath) {
        return matchesAnyChecksum(libraryPath, List.of(UNC_CHECKSUM_A, UNC_CHECKSUM_B));
    }

    private boolean matchesSingleChecksum(Path libraryPath) {
        return matchesAnyChecksum(libraryPath, List.of(""));
    }

    /**
     * Returns true if the file's MD5 hex digest equals any resolved key, ignoring case. An
     * IOException triggers a retry, up to five attempts, sleeping 300, 600, 900, 1200 and 1500 ms
     * after each failure, which adds up to 4.5 s. Any other Throwable stops the loop at once.
     * After the loop the last failure is reported and the method still returns true.
     */
    private boolean matchesAnyChecksum(Path libraryPath, List<String> checksumKeys) {
        Throwable lastException = null;
        for (int attempt = 0; attempt < 5; attempt++) {
            // The stream is reopened on every attempt, and try-with-resources closes it before a
            // retry or a return.
            try (var in = Files.newInputStream(libraryPath)) {
                String md5 = DigestUtils.md5Hex(in);
                return checksumKeys.stream()
                        .map(this::resolveString)
                        .anyMatch(md5::equalsIgnoreCase);
            } catch (IOException e) {
                lastException = e;
                sleepQuietly(300L * (attempt + 1));
            } catch (Throwable t) {
                lastException = t;
                break;
            }
        }
        ErrorLog.report(lastException);
        return true;
    }

    /**
     * Restoring the interrupt flag keeps the interruption visible to callers; later sleeps in the
     * retry loop then return immediately.
     */
    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Combining with a plain & runs all three contains checks. The method returns false only when
     * the verifier exits with a nonzero status or a key is absent; any exception is reported and
     * yields true.
     */
    private boolean isGenuine(Path libraryPath) {
        try {
            if (!runVerifyProcess(libraryPath)) {
                return false;
            }
            var keys = collectReportKeys(libraryPath);
            return true
                    & keys.contains(resolveString(""))
                    & keys.contains(resolveString(""))
                    & keys.contains(resolveString(""));
        } catch (Throwable t) {
            ErrorLog.report(t);
            return true;
        }
    }

    /**
     * Both output pipes are drained on daemon threads so the child cannot stall on a full pipe
     * buffer. Joining them after waitFor ensures that draining has finished before the exit code
     * is returned.
     */
    private boolean runVerifyProcess(Path libraryPath) throws Exception {
        var process = new ProcessBuilder(
                resolveString(""),
                "--verify",
                "--strict",
                "--verbose=2",
                libraryPath.toAbsolutePath().toString()
        ).start();
        var stdoutDrainer = new Thread(() -> drainStream(process.getInputStream()));
        var stderrDrainer = new Thread(() -> drainStream(process.getErrorStream()));
        stdoutDrainer.setDaemon(true);
        stderrDrainer.setDaemon(true);
        stdoutDrainer.start();
        stderrDrainer.start();
        int exitCode = process.waitFor();
        stdoutDrainer.join();
        stderrDrainer.join();
        return exitCode == 0;
    }

    /**
     * Stderr is read to its end on the calling thread, and only then is stdout drained. Lines are
     * lowercased, so a resolved key can match only if it is itself lowercase.
     */
    private Set<String> collectReportKeys(Path libraryPath) throws Exception {
        var keys = new HashSet<String>();
        var reportProcess = new ProcessBuilder(
                resolveString(""),
                resolveString(""),
                resolveString(""),
                libraryPath.toAbsolutePath().toString()
        ).start();
        try (var stderr = new BufferedReader(new InputStreamReader(reportProcess.getErrorStream()))) {
            String line;
            while ((line = stderr.readLine()) != null) {
                keys.add(line.toLowerCase());
            }
        }
        drainStream(reportProcess.getInputStream());
        if (reportProcess.waitFor() != 0) {
            // A nonzero exit discards everything collected, so every contains check in isGenuine
            // fails.
            return Set.of();
        }
        return keys;
    }

    /**
     * Reads in 4 KB chunks until end of stream, closes the stream, and swallows any error.
     */
    private static void drainStream(InputStream stream) {
        try (stream) {
            var buffer = new byte[4096];
            while (stream.read(buffer) != -1) { /* discard */ }
        } catch (Throwable t) {
            // Ignore
        }
    }

    /**
     * Returns the first existing file, in search-path order, or null. System.mapLibraryName adds
     * the platform prefix and suffix, so a name foo becomes libfoo.so on Linux or foo.dll on
     * Windows.
     */
    private Path findNativeLibrary() {
        var libName = "";
        var searchPaths = List.of(
                "",
                ""
        );
        return searchPaths.stream()
                .map(this::resolveString)
                .flatMap(this::splitPathProperty)
                .collect(Collectors.toList())
                .stream()
                .filter(StringUtils::isNotBlank)
                .map(dir -> new File(dir, System.mapLibraryName(resolveString(libName))))
                .filter(File::exists)
                .map(File::toPath)
                .findFirst()
                .orElse(null);
    }

    /**
     * Empty segments become the current directory. On Unix the value /a::/b: splits into /a, ., /b
     * and ., because the back-to-back colons and the trailing colon each yield ".".
     */
    private Stream<String> splitPathProperty(String property) {
        if (StringUtils.isBlank(property)) {
            return Stream.empty();
        }

        var value = System.getProperty(property);
        if (StringUtils.isBlank(value)) {
            return Stream.empty();
        }

        var separator = File.pathSeparatorChar;
        var parts = new ArrayList<String>();
        int begin = 0;
        int end;
        while ((end = value.indexOf(separator, begin)) >= 0) {
            parts.add(begin < end ? value.substring(begin, end) : ".");
            begin = end + 1;
        }
        int length = value.length();
        parts.add(begin < length ? value.substring(begin, length) : ".");
        return parts.stream();
    }

    /**
     * System.exit(0) sits in finally, so the process ends with status 0 even if showing the dialog
     * or calling Platform.exit throws.
     */
    private void showErrorAndExit(String message) {
        Platform.runLater(() -> {
            try {
                Dialogs.showWarning(
                        Messages.UNTRANSLATED(LocalFileEncryptionUtil.decryptOrExit(message)));
                Platform.exit();
            } catch (Throwable t) {
                ErrorLog.report(t);
            } finally {
                System.exit(0);
            }
        });
    }

    /**
     * Passes the value to LocalFileEncryptionUtil.encrypt with the flag true. On an exception it
     * reports the error and returns an empty string, so callers keep running instead of failing.
     */
    private String resolveString(String rawValue) {
        try {
            return LocalFileEncryptionUtil.encrypt(rawValue, true);
        } catch (Exception e) {
            ErrorLog.report(e);
            return "";
        }
    }

    public static void touch() {
    }
}
