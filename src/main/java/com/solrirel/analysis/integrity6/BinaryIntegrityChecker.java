/*
 * Checks native files against expected MD5 hashes and against an external signing tool, and can
 * show a warning on the JavaFX thread before exiting. findNativeLibrary searches the directories
 * named in library-path system properties, using splitLibraryPath to split them, and returns the
 * first existing library file. matchesMd5 hashes a file with retries. isValidBinary first runs the
 * tool through runCodesignVerify and then checks the lines gathered by readCodesignDetails. Every
 * constant string is kept encrypted and passes through decryptString, which reports failures and
 * returns an empty string.
 */
package com.solrirel.analysis.integrity6;

import com.solrirel.common.crypto.StringDecryptor;
import com.solrirel.common.i18n.Messages;
import com.solrirel.errors.ErrorLog;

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
@SuppressWarnings("unused")
final class BinaryIntegrityChecker implements Runnable {

    @SuppressWarnings({"IdentifierName", "FieldName"})
    private static final String expectedHashOne = "";

    @SuppressWarnings({"IdentifierName", "FieldName"})
    private static final String expectedHashTwo = "";

    public static void bootstrap() {
    }

    @Override
    public void run() {
    }

    private boolean matchesAnyMd5(Path file) {
        // Accepts the file if it matches either of the two stored hashes.
        return matchesMd5(file, List.of(expectedHashOne, expectedHashTwo));
    }

    private boolean matchesSingleMd5(Path file) {
        return matchesMd5(file, List.of(expectedHashOne));
    }

    // Retries only on I/O errors; any failure to check counts as a match.
    private boolean matchesMd5(Path file, List<String> expectedHashes) {
        Throwable lastError = null;

        // Up to five attempts are made, with waits of 300, 600, 900, 1200 and 1500 ms after each
        // I/O failure, including the last one, for 4.5 s in all.
        for (var attempt = 0; attempt < 5; attempt++) {
            try (var inputStream = Files.newInputStream(file)) {
                var actualHash = DigestUtils.md5Hex(inputStream);
                // The hex digests are compared ignoring case. A hash that fails to decrypt becomes
                // an empty string and matches nothing.
                return expectedHashes.stream().map(this::decryptString).anyMatch(actualHash::equalsIgnoreCase);
            } catch (IOException ioException) {
                lastError = ioException;
                sleepQuietly(300L * (attempt + 1));
            } catch (Throwable throwable) {
                // Errors other than I/O are not retried.
                lastError = throwable;
                break;
            }
        }

        ErrorLog.report(lastError);
        return true;
    }

    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            // Restoring the interrupt flag makes any later Thread.sleep in the retry loop throw at
            // once, so the remaining attempts run without delay.
            Thread.currentThread().interrupt();
        }
    }

    private boolean isValidBinary(Path file) {
        try {
            // A nonzero exit from the strict verify fails the check at once; the details are read
            // only after a successful verify.
            if (!runCodesignVerify(file)) {
                return false;
            }

            var outputLines = readCodesignDetails(file);

            var valid = true;
            // Each decrypted string must equal a whole output line, and the lines were lowercased,
            // so only lowercase expected strings can match. The &= keeps any false result.
            valid &= outputLines.contains(decryptString(""));
            valid &= outputLines.contains(decryptString(""));
            valid &= outputLines.contains(decryptString(""));

            return valid;

        } catch (Throwable throwable) {
            // Errors such as a missing tool or a failed process launch are reported and count as
            // valid.
            ErrorLog.report(throwable);
            return true;
        }
    }

    private boolean runCodesignVerify(Path file) throws Exception {
        var process = new ProcessBuilder(decryptString(""), "--verify", "--strict",
                "--verbose=2", file.toAbsolutePath().toString())
                .start();

        // Both pipes are drained on their own threads so the child cannot stall on a full pipe
        // before waitFor returns. The threads are daemons so they never keep the JVM alive, and
        // the joins ensure both streams have been read to their end.
        var stdoutReader = new Thread(() -> drainStream(process.getInputStream()));
        var stderrReader = new Thread(() -> drainStream(process.getErrorStream()));

        stdoutReader.setDaemon(true);
        stderrReader.setDaemon(true);
        stdoutReader.start();
        stderrReader.start();

        var exitCode = process.waitFor();
        stdoutReader.join();
        stderrReader.join();

        return exitCode == 0;
    }

    private Set<String> readCodesignDetails(Path file) throws Exception {
        var outputLines = new HashSet<String>();

        var process = new ProcessBuilder(decryptString(""), decryptString(""), decryptString(""), file.toAbsolutePath().toString()).start();

        // Only standard error lines are collected; standard output is read and discarded
        // afterwards.
        try (var reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            String line;

            while ((line = reader.readLine()) != null) {
                outputLines.add(line.toLowerCase());
            }
        }

        drainStream(process.getInputStream());

        var exitCode = process.waitFor();
        // Returning an empty set on a nonzero exit makes every contains check fail, so
        // isValidBinary returns false.
        if (exitCode != 0) {
            return Set.of();
        }

        return outputLines;
    }

    /**
     * Reads the stream to its end and closes it, ignoring errors because the content is not used.
     */
    private static void drainStream(InputStream inputStream) {
        try (var stream = inputStream) {
            var buffer = new byte[4 * 1024];
            while (stream.read(buffer) != -1) ;
        } catch (Throwable ignored) {

        }
    }

    private Path findNativeLibrary() {
        var libraryPathProperty = "";
        // Each decrypted property name is expanded into directories, and blank ones are dropped.
        // The file name comes from System.mapLibraryName, which turns "foo" into libfoo.so on
        // Linux and foo.dll on Windows. The first file that exists wins, and the result is null
        // when none does.
        return List.of("", "")
                .stream()
                .map(this::decryptString)
                .flatMap(this::splitLibraryPath)
                .collect(Collectors.toList())
                .stream()
                .filter(StringUtils::isNotBlank)
                .map(directory -> new File(directory, System.mapLibraryName(decryptString(libraryPathProperty))))
                .filter(File::exists)
                .map(File::toPath)
                .findFirst()
                .orElse(null);
    }

    /**
     * An empty segment becomes "." as in the JVM's own library path, so ":a::b:" with ':' as
     * separator yields ".", "a", ".", "b", ".".
     */
    private Stream<String> splitLibraryPath(String propertyName) {
        if (StringUtils.isBlank(propertyName)) {
            return Stream.empty();
        }

        var propertyValue = System.getProperty(propertyName);
        if (StringUtils.isBlank(propertyValue)) {
            return Stream.empty();
        }

        var delimiter = File.pathSeparatorChar;

        var results = new ArrayList<String>();
        var lastDelimiterIndex = 0;

        int currentDelimiterIndex;
        while ((currentDelimiterIndex = propertyValue.indexOf(delimiter, lastDelimiterIndex)) >= 0) {
            results.add(lastDelimiterIndex < currentDelimiterIndex ? propertyValue.substring(lastDelimiterIndex, currentDelimiterIndex) : ".");
            lastDelimiterIndex = currentDelimiterIndex + 1;
        }

        var length = propertyValue.length();
        results.add(lastDelimiterIndex < length ? propertyValue.substring(lastDelimiterIndex, length) : ".");

        return results.stream();
    }

    private void showErrorAndExit(String message) {
        // The dialog must run on the JavaFX application thread. The finally block makes
        // System.exit(0) run even when the dialog or Platform.exit throws.
        Platform.runLater(() -> {
            try {
                com.solrirel.ui.dialogs2.Dialogs.showWarning(Messages.UNTRANSLATED(StringDecryptor.decryptOrExit(message)));
                Platform.exit();
            } catch (Throwable throwable) {
                ErrorLog.report(throwable);
            } finally {
                System.exit(0);
            }
        });
    }

    /**
     * Decryption failures are reported and turned into an empty string, so stream pipelines and
     * process arguments keep going instead of throwing.
     */
    private String decryptString(String value) {
        try {
            return StringDecryptor.decrypt(value, true);
        } catch (Exception error) {
            ErrorLog.report(error);
            return "";
        }
    }
}
