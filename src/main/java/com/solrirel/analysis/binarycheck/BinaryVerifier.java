/*
 * Checks a file on disk and can end the application with a warning. checksumMatches compares the
 * file's MD5 hex digest with decoded expected values, retrying failed reads; verifyBinary requires
 * a zero exit from one external command and three expected lines in the lowercased stderr of a
 * second. Both checks report success when an error stops them. findNativeLibrary looks up a
 * platform library file in directories named by system properties, and showErrorAndExit shows a
 * warning on the JavaFX thread, then terminates the JVM.
 */
package com.solrirel.analysis.binarycheck;

import com.solrirel.common.i18n.Messages;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.logging.ErrorLogger;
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
final class BinaryVerifier implements Runnable {
    private static final String expectedHashOne = "";
    private static final String expectedHashTwo = "";

    public static void preload() {
    }

    @Override
    public void run() {
    }

    private boolean matchesEitherChecksum(Path path) {
        return this.checksumMatches(path, List.of("", ""));
    }

    private boolean matchesChecksum(Path path) {
        return this.checksumMatches(path, List.of(""));
    }

    /**
     * The first read that completes returns at once whether any decoded value equals the digest,
     * ignoring case. An IOException waits 300 ms times the attempt number (300 up to 1500 ms, even
     * after the fifth failure) and retries. Any other Throwable stops the loop at once. The last
     * error is then logged and true is returned, so a file that cannot be read counts as matching.
     */
    private boolean checksumMatches(Path path, List<String> encodedExpectedChecksums) {
        Throwable lastError = null;

        for (int attempt = 0; attempt < 5; ++attempt) {
            try (InputStream inputStream = Files.newInputStream(path);) {
                String actualChecksum = DigestUtils.md5Hex(inputStream);
                return encodedExpectedChecksums.stream().map(this::decodeString).anyMatch(actualChecksum::equalsIgnoreCase);
            } catch (IOException e) {
                lastError = e;
                this.pauseBeforeRetry(300L * (attempt + 1));
            } catch (Throwable e) {
                lastError = e;
                break;
            }
        }

        ErrorLogger.logError(lastError);
        return true;
    }

    /**
     * Restores the interrupt flag. Once it is set, each later Thread.sleep throws at once, so the
     * remaining retries run without a pause.
     */
    private void pauseBeforeRetry(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns false when the first command fails or an expected line is missing. An exception from
     * either command is logged and counted as valid.
     */
    private boolean verifyBinary(Path path) {
        try {
            boolean isValid = this.runVerifyProcess(path);
            if (!isValid) {
                return false;
            }

            Set<String> output = this.readOutputLines(path);
            isValid = true;
            isValid &= output.contains(this.decodeString(""));
            isValid &= output.contains(this.decodeString(""));
            isValid &= output.contains(this.decodeString(""));
            return isValid;
        } catch (Throwable e) {
            ErrorLogger.logError(e);
            return true;
        }
    }

    /**
     * Both streams are drained on daemon threads so the child cannot stall on a full pipe and the
     * threads cannot keep the JVM alive. Joining them after waitFor makes sure all output is
     * consumed before the exit code is used.
     */
    private boolean runVerifyProcess(Path path) throws Exception {
        Process process = new ProcessBuilder(new String[]{this.decodeString(""), "--verify", "--strict", "--verbose=2", path.toAbsolutePath().toString()}).start();
        Thread stdoutThread = new Thread(() -> drainStream(process.getInputStream()));
        Thread stderrThread = new Thread(() -> drainStream(process.getErrorStream()));
        stdoutThread.setDaemon(true);
        stderrThread.setDaemon(true);
        stdoutThread.start();
        stderrThread.start();
        int exitCode = process.waitFor();
        stdoutThread.join();
        stderrThread.join();
        return exitCode == 0;
    }

    /**
     * Lines are lowercased into a set, so the expected lines in verifyBinary must be lowercase to
     * match. A non-zero exit returns an empty set, which fails every contains check.
     */
    private Set<String> readOutputLines(Path path) throws Exception {
        Set<String> lines = new HashSet<>();
        Process process = new ProcessBuilder(this.decodeString(""), this.decodeString(""), this.decodeString(""), path.toAbsolutePath().toString()).start();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));) {
            while (true) {
                String line;
                if ((line = reader.readLine()) == null) {
                    break;
                }
                lines.add(line.toLowerCase());
            }
        }

        drainStream(process.getInputStream());
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            return Set.of();
        }

        return lines;
    }

    /**
     * Reads and discards everything until end of stream, then closes it. Any error just ends the
     * drain.
     */
    private static void drainStream(InputStream inputStream) {
        try (InputStream closeable = inputStream;) {
            byte[] buf = new byte[4096];
            while (closeable.read(buf) != -1) {
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the first existing file, named by System.mapLibraryName for this platform, in the
     * directories listed by two system properties taken in order. Blank entries are skipped, and
     * the result is null when no file exists.
     */
    private Path findNativeLibrary() {
        String libname = "";

        return List.of("", "").stream()
                .map(this::decodeString)
                .flatMap(this::splitPathProperty)
                .collect(Collectors.toList())
                .stream()
                .filter(StringUtils::isNotBlank)
                .map(path -> new File(path, System.mapLibraryName(this.decodeString(libname))))
                .filter(File::exists)
                .map(File::toPath)
                .findFirst()
                .orElse(null);
    }

    /**
     * Empty segments become ".": with ':' as separator, "a::b" gives a, ., b and "a:" gives a, . .
     * A blank key or a missing or blank value gives an empty stream.
     */
    private Stream<String> splitPathProperty(String key) {
        if (StringUtils.isBlank(key)) {
            return Stream.empty();
        }

        String value = System.getProperty(key);
        if (StringUtils.isBlank(value)) {
            return Stream.empty();
        }

        char separator = File.pathSeparatorChar;
        List<String> paths = new ArrayList<>();

        int length = value.length();
        int offset = 0;
        int startIndex = offset;
        int endIndex;
        while ((endIndex = value.indexOf(separator, startIndex)) >= 0) {
            String segment = startIndex < endIndex ? value.substring(startIndex, endIndex) : ".";
            paths.add(segment);
            startIndex = endIndex + 1;
        }

        String lastSegment = startIndex < length ? value.substring(startIndex, length) : ".";
        paths.add(lastSegment);
        return paths.stream();
    }

    /**
     * The finally block calls System.exit(0) even when decrypting or showing the message throws.
     */
    private void showErrorAndExit(String encryptedErrorMessage) {
        Platform.runLater(() -> {
            try {
                String message = LocalFileEncryptionUtil.decryptOrExit(encryptedErrorMessage);
                Dialogs.showWarning(Messages.UNTRANSLATED(message));
                Platform.exit();
            } catch (Throwable e) {
                ErrorLogger.logError(e);
            } finally {
                System.exit(0);
            }
        });
    }

    /**
     * Failures are logged and yield an empty string, so callers never see the exception.
     */
    private String decodeString(String input) {
        try {
            return LocalFileEncryptionUtil.encrypt(input, true);
        } catch (Exception e) {
            ErrorLogger.logError(e);
            return "";
        }
    }
}
