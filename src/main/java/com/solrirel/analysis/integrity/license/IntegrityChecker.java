/*
 * Checks a file on disk against stored MD5 digests and, through external processes, against
 * code-signature details. It also has helpers that find a native library in directory lists held
 * in system properties, and that show a warning and then end the JVM. Every stored string passes
 * through decodeString before use. Digest reads retry I/O failures with growing delays. When a
 * digest cannot be computed or signature details cannot be read, the error goes to ErrorReporter
 * and the check returns true.
 */
package com.solrirel.analysis.integrity.license;

import com.solrirel.ErrorReporter;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.text.LocalFileEncryptionUtil;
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
final class IntegrityChecker implements Runnable {

    private static final String EXPECTED_DIGEST = "";
    private static final String ALLOWED_SIGNATURES = "";
    /**
     * Number of digest attempts; with the 300 ms × (attempt + 1) delay, five failed reads wait
     * 300+600+900+1200+1500 = 4500 ms in total.
     */
    private static final int MAX_RETRY_COUNT = 5;
    private static final int BUFFER_SIZE = 4 * 1024;

    @Override
    public void run() {
    }

    /**
     * Accepts the file if its digest equals either stored value after decoding.
     */
    private boolean matchesAnyDigest(Path path) {
        return matchesDigest(path, List.of(EXPECTED_DIGEST, ALLOWED_SIGNATURES));
    }

    private boolean matchesPrimaryDigest(Path path) {
        return matchesDigest(path, List.of(EXPECTED_DIGEST));
    }

    /**
     * Streams the whole file through MD5 and compares the hex result case-insensitively with each
     * decoded entry, returning on the first successful read whether or not it matches; only
     * IOException leads to another attempt.
     */
    private boolean matchesDigest(Path path, List<String> supportedDigests) {
        Throwable lastException = null;
        for (int attempt = 0; attempt < MAX_RETRY_COUNT; attempt++) {
            try {
                try (InputStream inputStream = Files.newInputStream(path)) {
                    String md5Hex = DigestUtils.md5Hex(inputStream);
                    return supportedDigests.stream()
                            .map(this::decodeString)
                            .anyMatch(expectedDigest -> md5Hex.equalsIgnoreCase(expectedDigest));
                }
            } catch (IOException e) {
                lastException = e;
                // Delay grows linearly: the first attempt waits 300 ms, the third waits 900 ms.
                sleepBeforeRetry(300L * (attempt + 1));
            } catch (Throwable t) {
                lastException = t;
                // Any non-I/O error ends the loop at once without further attempts.
                break;
            }
        }
        // the digest could not be computed; the check is treated as passed
        ErrorReporter.Reporter.report(lastException);
        return true;
    }

    private void sleepBeforeRetry(long delayMillis) {
        try {
            // An interrupt is not rethrown; the flag is set again so later code on this thread can
            // still see it, and the retry loop carries on.
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Requires the verifier process to exit with 0, then requires all three decoded entries among
     * the lowercased detail lines; the non-short-circuit & evaluates every contains call.
     */
    private boolean verifySignature(Path path) {
        try {
            if (!codesignVerifies(path)) {
                return false;
            }

            Set<String> signatureDetails = readSignatureDetails(path);
            return true
                    & signatureDetails.contains(decodeString(ALLOWED_SIGNATURES))
                    & signatureDetails.contains(decodeString(""))
                    & signatureDetails.contains(decodeString(""));
        } catch (Throwable ex) {
            ErrorReporter.Reporter.report(ex);
            return true;
        }
    }

    private boolean codesignVerifies(Path path) throws Exception {
        Process process = new ProcessBuilder(
                decodeString(""), "--verify", "--strict", "--verbose=2",
                path.toAbsolutePath().toString()
        ).start();
        // Both child streams are drained on daemon threads so the child cannot stall on a full
        // pipe before waitFor returns; the joins make sure both streams are fully read.
        Thread inputDrainer = new Thread(() -> drainStream(process.getInputStream()));
        Thread errorDrainer = new Thread(() -> drainStream(process.getErrorStream()));
        inputDrainer.setDaemon(true);
        errorDrainer.setDaemon(true);
        inputDrainer.start();
        errorDrainer.start();
        int exitCode = process.waitFor();
        inputDrainer.join();
        errorDrainer.join();
        return exitCode == 0;
    }

    /**
     * Collects the child's error-stream lines in lowercase, so the entries checked in
     * verifySignature must match lowercase text; a nonzero exit yields an empty set, which makes
     * that check fail.
     */
    private Set<String> readSignatureDetails(Path path) throws Exception {
        Set<String> results = new HashSet<>();
        Process process = new ProcessBuilder(
                decodeString(""), decodeString(""),
                decodeString(""), path.toAbsolutePath().toString()
        ).start();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getErrorStream())
        )) {
            String outLine;
            while ((outLine = reader.readLine()) != null) {
                results.add(outLine.toLowerCase());
            }
        }
        drainStream(process.getInputStream());
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            return Set.of();
        }
        return results;
    }

    /**
     * Reads and discards bytes until end of stream, then closes the stream; any error is
     * swallowed.
     */
    private static void drainStream(InputStream inputStream) {
        try (InputStream ignored = inputStream) {
            byte[] buffer = new byte[BUFFER_SIZE];
            while (ignored.read(buffer) != -1) {
                // drain
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * Decodes each property key, splits its value into directories and returns the first directory
     * holding the platform-mapped library file name, or null if none exists.
     */
    private Path locateNativeLibrary() {
        String mappedName = "";
        return List.of(
                ""
                , ""
        ).stream()
                .map(this::decodeString)
                .flatMap(this::splitSystemProperty)
                .collect(Collectors.toList()).stream()
                .filter(StringUtils::isNotBlank)
                .map(s -> new File(s, System.mapLibraryName(decodeString(mappedName))))
                .filter(File::exists)
                .map(File::toPath)
                .findFirst().orElse(null);
    }

    /**
     * Splits a property value on the platform path separator, turning empty segments into "."; on
     * Unix "a::b:" yields a, ., b, . in that order.
     */
    private Stream<String> splitSystemProperty(String key) {
        if (StringUtils.isBlank(key)) {
            return Stream.empty();
        }
        String value = System.getProperty(key);
        if (StringUtils.isBlank(value)) {
            return Stream.empty();
        }
        char pathSeparator = File.pathSeparatorChar;
        List<String> res = new ArrayList<>();
        int start = 0;
        for (int index; (index = value.indexOf(pathSeparator, start)) >= 0; start = index + 1) {
            res.add(start < index ? value.substring(start, index) : ".");
        }
        int valueLength = value.length();
        res.add(start < valueLength ? value.substring(start, valueLength) : ".");
        return res.stream();
    }

    private void showErrorAndExit(String messageKey) {
        // Runs on the JavaFX thread: shows the decrypted message, exits the FX platform, and the
        // finally block ends the JVM with status 0 even if the dialog throws.
        Platform.runLater(() -> {
            try {
                try {
                    Dialogs.showWarning(Messages.UNTRANSLATED(LocalFileEncryptionUtil.decrypt(messageKey)));
                    Platform.exit();
                } catch (Throwable ex) {
                    ErrorReporter.Reporter.report(ex);
                }
            } finally {
                System.exit(0);
            }
        });
    }

    /**
     * Any exception is reported and turned into an empty string, so callers compare against ""
     * instead of failing.
     */
    private String decodeString(String payload) {
        try {
            return LocalFileEncryptionUtil.encrypt(payload, true);
        } catch (Exception ex) {
            ErrorReporter.Reporter.report(ex);
            return "";
        }
    }

    public static void preload() {
    }
}
