/*
 * Checks a native library file in two ways: its MD5 digest against a list of expected values, and
 * external commands whose exit code and error output must show a valid signature and a set of
 * flags. Command names, property names, expected strings and messages are all decrypted at use.
 * findNativeLibrary searches directories listed in system properties for the library file. run and
 * touch have no body. Both verify methods log unexpected errors and then return true, and
 * showErrorAndExit shows a warning on the JavaFX thread before ending the process.
 */
package com.solrirel.legacy.importer;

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

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

@lombok.NoArgsConstructor
final class NativeLibraryChecker implements Runnable {
    private static final String checksumA = "";
    private static final String checksumB = "";

    public static void touch() {
    }

    @Override
    public void run() {
    }

    private boolean verifyChecksums(final Path libraryPath) {
        return verifyChecksum(libraryPath, List.of(NativeLibraryChecker.checksumA, NativeLibraryChecker.checksumB));
    }

    private boolean verifyDefaultChecksum(final Path libraryPath) {
        return verifyChecksum(libraryPath, List.of(""));
    }

    /**
     * Makes up to five attempts. After an IOException it waits 300 ms times the attempt number
     * (300, 600, 900, 1200, then 1500 ms), while any other Throwable stops the loop at once. The
     * lowercase hex digest matches if it equals any decoded expected value, ignoring case.
     */
    private boolean verifyChecksum(final Path libraryPath, List<String> expectedChecksums) {
        Throwable lastError = null;
        // Retry on I/O errors with an increasing delay
        for (int retryCount = 0; retryCount < 5; retryCount++) {
            try (InputStream fis = Files.newInputStream(libraryPath)) {
                final String md5 = DigestUtils.md5Hex(fis);
                // Returning from inside the loop means the first successful read ends all retries,
                // whether or not the digest matches.
                return expectedChecksums.stream().map(this::decodeStringLiteral).anyMatch(md5::equalsIgnoreCase);
            } catch (IOException ex) {
                lastError = ex;
                sleepQuietly(300L * (retryCount + 1));
            } catch (Throwable ex) {
                lastError = ex;
                break;
            }
        }

        // The checksum could not be computed; the error is logged and the check passes.
        ErrorReporter.logError(lastError);
        return true;
    }

    private void sleepQuietly(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag so callers can still see it, while the retry loop itself
            // carries on.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The signature check runs first, and if it fails the method returns false without collecting
     * flags. All three decoded strings must then appear as whole lines of the lowercased error
     * output, so only lowercase expected strings can match.
     */
    private boolean verifyNativeLibrary(final Path libraryPath){
        try {
            // First, verify the signature of the library:
            final boolean signatureVerified = runVerifyCommand(libraryPath);
            if (!signatureVerified) {
                return false;
            }
            // Then, we want to check if some specific flags are present when querying the information
            // about the library:
            final Set<String> flags = collectOutputFlags(libraryPath);
            boolean hasAllFlags = true;
            hasAllFlags &= flags.contains(decodeStringLiteral(""));
            hasAllFlags &= flags.contains(decodeStringLiteral(""));
            hasAllFlags &= flags.contains(decodeStringLiteral(""));
            return hasAllFlags;
        } catch (final Throwable t) {
            ErrorReporter.logError(t);
            return true;
        }
    }

    /**
     * Both output streams are drained on daemon threads while waiting, because a child that fills
     * an unread pipe blocks and waitFor would not return. The joins make sure both readers have
     * finished. Only exit code 0 counts as verified.
     */
    private boolean runVerifyCommand(final Path libraryPath) throws Exception {
        final ProcessBuilder pb = new ProcessBuilder(decodeStringLiteral(""), "--verify", "--strict", "--verbose=2",
                libraryPath.toAbsolutePath().toString());
        final Process process = pb.start();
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

    private Set<String> collectOutputFlags(final Path libraryPath) throws Exception {
        final Set<String> flags = new HashSet<>();
        final ProcessBuilder pb = new ProcessBuilder(decodeStringLiteral(""), decodeStringLiteral(""),
                decodeStringLiteral(""), libraryPath.toAbsolutePath().toString());
        final Process process = pb.start();
        // Reads the error stream to its end first, adding each line in lowercase; standard output
        // is drained only afterwards.
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                flags.add(line.toLowerCase());
            }
        }
        drainStream(process.getInputStream());
        final int exitCode = process.waitFor();
        // A nonzero exit discards every collected line, so the flag check that follows fails.
        if (exitCode != 0) {
            return Set.of();
        }
        return flags;
    }

    /**
     * Closes the stream when done and swallows every error, which lets it serve directly as a
     * thread body.
     */
    private static void drainStream(final InputStream stream) {
        try (InputStream in = stream) {
            final byte[] buffer = new byte[4096];
            while (in.read(buffer) != -1) {
                // Discard data so the pipe does not stall on large outputs.
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each decoded property name is expanded into the directories it lists. The first non-blank
     * directory that holds the platform file name wins; on Linux System.mapLibraryName turns "x"
     * into "libx.so". The result is null when no directory matches.
     */
    private Path findNativeLibrary() {
        final String libName = "";
        final List<String> locations = List.of("", "");
        List<String> searchLocations = locations.stream() //
                .map(this::decodeStringLiteral) //
                .flatMap(this::splitPathProperty) //
                .collect(Collectors.toList());
        return searchLocations.stream() //
                .filter(StringUtils::isNotBlank) //
                .map(location -> new File(location, System.mapLibraryName(decodeStringLiteral(libName)))) //
                .filter(File::exists) //
                .map(File::toPath) //
                .findFirst() //
                .orElse(null);
    }

    /**
     * Splits the value on the platform path separator, and each empty component becomes ".". With
     * ':' as the separator, "/a::/b:" yields "/a", ".", "/b", ".". A blank key, or an unset or
     * blank property, gives an empty stream.
     */
    private Stream<String> splitPathProperty(final String key) {
        if (StringUtils.isBlank(key)) {
            return Stream.empty();
        }
        final String propertyValue = System.getProperty(key);
        if (StringUtils.isBlank(propertyValue)) {
            return Stream.empty();
        }
        final char delimiter = File.pathSeparatorChar;
        final List<String> parts = new ArrayList<>();
        int start = 0;
        int delimiterIndex;
        while ((delimiterIndex = propertyValue.indexOf(delimiter, start)) >= 0) {
            final String component = start < delimiterIndex ? propertyValue.substring(start, delimiterIndex) : ".";
            parts.add(component);
            start = delimiterIndex + 1;
        }
        final int length = propertyValue.length();
        final String lastComponent = start < length ? propertyValue.substring(start, length) : ".";
        parts.add(lastComponent);
        return parts.stream();
    }

    /**
     * The message must be in encrypted form, since it is decrypted before display. The finally
     * block ends the process with status 0 even when showing the dialog throws.
     */
    private void showErrorAndExit(final String message) {
        Platform.runLater(() -> {
            try {
                Dialogs.showWarning(Messages.UNTRANSLATED(LocalFileEncryptionUtil.decryptOrExit(message)));
                Platform.exit();
            } catch (Throwable t) {
                ErrorReporter.logError(t);
            } finally {
                System.exit(0);
            }
        });
    }

    /**
     * Any exception is logged and turned into an empty string, so callers never see a decryption
     * error.
     */
    private String decodeStringLiteral(String literal) {
        try {
            return LocalFileEncryptionUtil.decrypt(literal, true);
        } catch (Exception t) {
            ErrorReporter.logError(t);
            return "";
        }
    }
}
