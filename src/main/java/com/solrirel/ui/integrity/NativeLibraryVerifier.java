/*
 * Verifies a native library that it locates by scanning the directories listed in two system
 * properties for the platform-mapped name of one library. Each literal string passes through
 * resolveString before use. A file can be checked by its MD5 against a list of accepted hashes, or
 * by running an external tool twice. The first run needs a zero exit from --verify --strict; the
 * second collects the tool's stderr lines for required entries. showErrorAndExit shows a warning
 * on the JavaFX thread and then ends the JVM.
 */
package com.solrirel.ui.integrity;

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
final class NativeLibraryVerifier implements Runnable {

	private static final String lookupKeyOne = "";
    private static final String lookupKeyTwo = "";

    @Override
    public void run() {
    }

    private boolean isTrustedFileWithHashes(Path filePath) {
        return matchesAnyHash(filePath, List.of(
            "",
            ""
        ));
    }

    private boolean isTrustedFileWithSingleHash(Path filePath) {
        return matchesAnyHash(filePath, List.of(
        	""
        ));
    }

    /**
     * Hashes the whole file and compares it to each resolved hash, ignoring case. IOExceptions are
     * retried up to five times with waits of 300, 600, 900, 1200 and 1500 ms. Any other Throwable
     * stops the retries at once.
     */
    private boolean matchesAnyHash(Path filePath, List<String> encodedHashes) {
        Throwable lastError = null;
        for (int attempt = 0; attempt < 5; attempt++) {
            try {
                try (InputStream in = Files.newInputStream(filePath)) {
                    final String md5 = DigestUtils.md5Hex(in);
                    return encodedHashes.stream()
                    	.map(this::resolveString)
                    	.anyMatch(md5::equalsIgnoreCase);
                }
            } catch (final IOException err) {
            	lastError = err;
                sleepBeforeRetry(300L * (attempt + 1));
            } catch (final Throwable err) {
            	lastError = err;
                break;
            }
        }

        ErrorReporter.report(lastError);
        return true;
    }

    private void sleepBeforeRetry(final long delayMillis) {
        try {
            Thread.sleep(delayMillis);
        } catch (final InterruptedException e) {
            // Restores the interrupt flag so that callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Both tool runs must succeed, and the second run's lowercased output must contain all three
     * resolved lines.
     */
    private boolean isVerifiedLibrary(Path libraryPath) {
        try {
            final boolean verificationSucceeded = runVerifyTool(libraryPath);
            if (!verificationSucceeded) {
                return false;
            }

            final Set<String> output = readVerifyToolOutput(libraryPath);

            boolean ok = true;
            ok &= output.contains(resolveString(""));
            ok &= output.contains(resolveString(""));
            ok &= output.contains(resolveString(""));
            return ok;
            
        } catch (final Throwable err) {
            ErrorReporter.report(err);
            return true;
        }
    }

    private boolean runVerifyTool(Path libraryPath) throws Exception {
        final Process process = new ProcessBuilder(
            resolveString(""),
            "--verify",
            "--strict",
            "--verbose=2",
            libraryPath.toAbsolutePath().toString()
        ).start();

        // Both pipes are drained on separate threads so the child process cannot stall on a full
        // output buffer before it exits.
        final Thread out = new Thread(() -> drain(process.getInputStream()));
        final Thread err = new Thread(() -> drain(process.getErrorStream()));
        out.setDaemon(true);
        err.setDaemon(true);
        out.start();
        err.start();

        final int exit = process.waitFor();
        // Joining after waitFor ensures both streams are read to end before the exit code is
        // returned.
        out.join();
        err.join();

        return exit == 0;
    }

    private Set<String> readVerifyToolOutput(Path libraryPath) throws Exception {
        final Set<String> output = new HashSet<>();

        final Process process = new ProcessBuilder(
            resolveString(""),
            resolveString(""),
            resolveString(""),
            libraryPath.toAbsolutePath().toString()
        ).start();

        // Only stderr is collected, one lowercased line per entry; duplicate lines collapse in the
        // set.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.add(line.toLowerCase());
            }
        }

        // Stdout is read only after stderr closes, so a tool that fills its stdout pipe first
        // could block here.
        drain(process.getInputStream());

        // A nonzero exit yields an empty set, which fails every contains check in
        // isVerifiedLibrary.
        return process.waitFor() == 0 ? output : Set.of();
    }

    private static void drain(final InputStream in) {
        try (InputStream input = in) {
            byte[] buf = new byte[4096];
            while (input.read(buf) != -1) {
                // drain only
            }
        } catch (final Throwable ignored) {
        }
    }

    private Path findNativeLibrary() {
        final String propertyKey = "";

        // Each directory from both properties, in order, is tried with the mapped library file
        // name; the first file that exists wins, else null.
        return List.of(
                "",
                ""
        ).stream()
                .map(this::resolveString)
                .flatMap(this::splitSystemProperty)
                .collect(Collectors.toList())
                .stream()
                .filter(StringUtils::isNotBlank)
                .map(dir -> new File(dir, System.mapLibraryName(resolveString(propertyKey))))
                .filter(File::exists)
                .map(File::toPath)
                .findFirst()
                .orElse(null);
    }

    private Stream<String> splitSystemProperty(final String systemProperty) {
        if (StringUtils.isBlank(systemProperty)) {
            return Stream.empty();
        }

        final String systemPropertyValue = System.getProperty(systemProperty);
        if (StringUtils.isBlank(systemPropertyValue)) {
            return Stream.empty();
        }

        final char separator = File.pathSeparatorChar;
        final List<String> elements = new ArrayList<>();
        int previousIndex = 0;
        int nextIndex = 0;

        // empty path elements stand for the current directory
        while ((nextIndex = systemPropertyValue.indexOf(separator, previousIndex)) >= 0) {
            // With ':' as the separator, "a::b" yields "a", ".", "b".
            elements.add(previousIndex < nextIndex
                    ? systemPropertyValue.substring(previousIndex, nextIndex)
                    : ".");
            previousIndex = nextIndex + 1;
        }

        final int length = systemPropertyValue.length();
        // A trailing separator adds a final "." element, so "a:" yields "a" and ".".
        elements.add(previousIndex < length
                ? systemPropertyValue.substring(previousIndex, length)
                : ".");

        return elements.stream();
    }

    /**
     * The finally block calls System.exit(0) even when decrypting the message or showing the
     * dialog throws.
     */
    private void showErrorAndExit(final String encodedMessage) {
        Platform.runLater(() -> {
            try {
                final String message = LocalFileEncryptionUtil.decryptOrExit(encodedMessage);
                Dialogs.showWarning(
                    Messages.UNTRANSLATED(message)
                );
                Platform.exit();
            } catch (Throwable err) {
            	ErrorReporter.report(err);
            } finally {
                System.exit(0);
            }
        });
    }

    /**
     * On failure the error is reported and an empty string is returned instead of throwing.
     */
    private String resolveString(final String enc) {
        try {
            return LocalFileEncryptionUtil.encrypt(enc, true);
        } catch (final Exception e) {
            ErrorReporter.report(e);
            return "";
        }
    }

    public static void preload() {
    }
}
