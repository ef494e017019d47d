/*
 * Checks a file's integrity in two ways: it compares the file's MD5 digest with a list of expected
 * hex digests, and it runs an external verify command followed by a second tool whose stderr lines
 * must contain three expected entries. Every command name and expected value goes through
 * decryptLiteral before use. Hashing errors and errors on the signature path are sent to Reporter
 * and count as a pass, but a non-zero exit from the verify command counts as a fail. The class can
 * also search path-style system properties for a native library file, and it can show a warning on
 * the JavaFX thread before ending the process.
 */
package com.solrirel.analysis.integrity2;

import com.solrirel.common.i18n.Messages;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.reporting.Reporter;
import com.solrirel.ui.dialogs2.Dialogs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;

import lombok.RequiredArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor
final class IntegrityChecker implements Runnable {

    private static final String HASH_PRIMARY = "";
    private static final String HASH_SECONDARY = "";

    @Override
    public void run() {}

    /**
     * Passes when the digest matches either of two expected values.
     */
    private boolean verifyMd5(Path file) {
        return verifyMd5(file, List.of("", ""));
    }

    /**
     * Same check, but against a single expected value.
     */
    private boolean verifyMd5Single(Path file) {
        return verifyMd5(file, List.of(""));
    }

    // Retries I/O failures with a growing delay; if the file cannot be hashed, the check passes.
    private boolean verifyMd5(Path file, List<String> expectedHashes) {
        Throwable err = null;
        // There are up to five attempts, and after each IOException the wait grows: 300, 600, 900,
        // 1200, then 1500 ms, so a file that never opens waits 4.5 s in total before the report.
        for (int attempt = 0; attempt < 5; attempt++) {
            try (var in = Files.newInputStream(file)) {
                String current = DigestUtils.md5Hex(in);
                // The comparison ignores case, so an upper-case expected digest still matches
                // md5Hex's lower-case hex output.
                return expectedHashes.stream().map(this::decryptLiteral).anyMatch(current::equalsIgnoreCase);
            } catch (IOException e) {
                err = e;
                sleepQuietly(300L * (attempt + 1));
            } catch (Throwable e) {
                err = e;
                break;
            }
        }
        // err holds only the last failure; earlier ones are dropped.
        Reporter.report(err);
        return true;
    }

    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restoring the flag makes every later Thread.sleep in the retry loop throw
            // immediately, so the remaining attempts run without waiting.
            Thread.currentThread().interrupt();
        }
    }

    private boolean isTrustedSignature(Path target) {
        try {
            // A non-zero exit from the verify command is the one path that returns false without
            // an exception.
            if (!runVerifyCommand(target)) return false;
            var outputLines = collectToolOutput(target);
            // All three entries must be present; &= still runs every contains call. Because the
            // collected lines are lower-cased, the expected values only match if they are lower
            // case too.
            boolean matched = true;
            matched &= outputLines.contains(decryptLiteral(""));
            matched &= outputLines.contains(decryptLiteral(""));
            matched &= outputLines.contains(decryptLiteral(""));
            return matched;
        } catch (Throwable e) {
            Reporter.report(e);
            return true;
        }
    }

    private boolean runVerifyCommand(Path target) throws Exception {
        var builder = new ProcessBuilder(decryptLiteral(""), "--verify", "--strict", "--verbose=2", target.toAbsolutePath().toString());
        var process = builder.start();
        // Both output streams are drained on separate threads so the child never blocks on a full
        // pipe while waitFor is waiting.
        var outPump = new Thread(() -> drainStream(process.getInputStream()));
        var errPump = new Thread(() -> drainStream(process.getErrorStream()));
        outPump.setDaemon(true);
        errPump.setDaemon(true);
        outPump.start();
        errPump.start();
        int code = process.waitFor();
        // Joining makes sure both pumps have finished before the exit code is returned.
        outPump.join();
        errPump.join();
        return code == 0;
    }

    // Collects the tool's stderr lines in lower case; empty if the tool fails.
    private Set<String> collectToolOutput(Path target) throws Exception {
        var collected = new HashSet<String>();
        var builder = new ProcessBuilder(decryptLiteral(""), decryptLiteral(""), decryptLiteral(""), target.toAbsolutePath().toString());
        var proc = builder.start();
        try (var reader = new BufferedReader(new InputStreamReader(proc.getErrorStream()))) {
            for (String line; (line = reader.readLine()) != null; ) collected.add(line.toLowerCase());
        }
        // Stdout is drained only after stderr reaches end of stream.
        drainStream(proc.getInputStream());
        // A non-zero exit returns an empty set, so every contains check in isTrustedSignature
        // fails.
        if (proc.waitFor() != 0) return Set.of();
        return collected;
    }

    /**
     * Reads to end of stream and discards the data; try-with-resources closes the stream, and any
     * error is swallowed.
     */
    private static void drainStream(InputStream in) {
        try (in) {
            byte[] buf = new byte[4096];
            while (in.read(buf) != -1) {}
        } catch (Throwable e) {}
    }

    /**
     * Returns the first existing file with the platform library name (for example libX.so on Linux
     * or X.dll on Windows) in any directory listed by the two properties, or null if none exists.
     */
    private Path findNativeLibrary() {
        final String base = "";
        return List.of("", "").stream()
                .map(this::decryptLiteral)
                .flatMap(this::splitPathProperty)
                .collect(Collectors.toList())
                .stream()
                .filter(StringUtils::isNotBlank)
                .map(p -> new File(p, System.mapLibraryName(decryptLiteral(base))))
                .filter(File::exists)
                .map(File::toPath)
                .findFirst()
                .orElse(null);
    }

    // Splits a path-like system property; empty entries stand for the current directory.
    private Stream<String> splitPathProperty(String name) {
        // A blank property name or a blank value yields no entries.
        if (StringUtils.isBlank(name)) return Stream.empty();
        String value = System.getProperty(name);
        if (StringUtils.isBlank(value)) return Stream.empty();
        char sep = File.pathSeparatorChar;
        int cursor = 0;
        int boundary;
        java.util.ArrayList<String> parts = new java.util.ArrayList<>();
        while ((boundary = value.indexOf(sep, cursor)) >= 0) {
            // Example with ':' as separator and value "a::b:": this gives "a", ".", "b", and then
            // the final step adds ".".
            parts.add(cursor < boundary ? value.substring(cursor, boundary) : ".");
            cursor = boundary + 1;
        }
        int last = value.length();
        parts.add(cursor < last ? value.substring(cursor, last) : ".");
        return parts.stream();
    }

    private void showErrorAndExit(String message) {
        // The dialog runs on the JavaFX application thread, so this call returns before anything
        // is shown.
        Platform.runLater(() -> {
            try {
                Dialogs.showWarning(Messages.UNTRANSLATED(LocalFileEncryptionUtil.decryptOrExit(message)));
                Platform.exit();
            } catch (Throwable e) {
                Reporter.report(e);
            } finally {
                // The process exits with status 0 even when the dialog or Platform.exit throws.
                System.exit(0);
            }
        });
    }

    /**
     * Passes the value through LocalFileEncryptionUtil.encrypt with the flag true; on an exception
     * it reports and falls back to an empty result.
     */
    private String decryptLiteral(String value) {
        try {
            return LocalFileEncryptionUtil.encrypt(value, true);
        } catch (Exception e) {
            Reporter.report(e);
            return "";
        }
    }

    public static void reserved() {}
}
