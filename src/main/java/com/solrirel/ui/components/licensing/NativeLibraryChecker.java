/*
 * Helpers for checking a native library file on disk: an MD5 digest compared against a decoded
 * list, an external tool run whose exit code and error-stream lines are inspected, and a search of
 * path-like system properties to locate the file. Every literal is first passed through
 * decodeString before use. Failures in the check helpers are reported to ErrorReporter rather than
 * thrown, and showFatalError ends the process after showing its message on the JavaFX thread.
 */
package com.solrirel.ui.components.licensing;

import com.solrirel.ErrorReporter;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.common.i18n.Messages;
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

import lombok.RequiredArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor
final class NativeLibraryChecker implements Runnable {

    private static final String placeholderDigestA = "";
    private static final String placeholderDigestB = "";

    @Override
    public void run() {
        return;
    }

    private boolean checkMd5Pair(Path lib) {
        // Each list entry is decoded before comparison, and a match against any entry yields true.
        return checkMd5(lib, List.of("", ""));
    }

    private boolean checkMd5Single(Path lib) {
        return checkMd5(lib, List.of(""));
    }

    /** Generic helper with basic retry. */
    private boolean checkMd5(Path lib, List<String> bannedMd5Hex) {
        // Up to five attempts: an IOException waits 300, 600, 900, 1200 and then 1500 ms after
        // attempts one to five, up to 4500 ms in total. Any other Throwable stops the loop at
        // once.
        Throwable last = null;
        for (int i = 0; i < 5; i++) {
            try (InputStream in = Files.newInputStream(lib)) {
                String md5 = DigestUtils.md5Hex(in);
                // The comparison ignores case, so upper- or lower-case hex entries both match
                // md5Hex's lower-case output.
                return bannedMd5Hex.stream().map(this::decodeString).anyMatch(md5::equalsIgnoreCase);
            } catch (IOException ioe) {
                last = ioe;
                pause(300L * (i + 1));
            } catch (Throwable t) {
                last = t;
                break;
            }
        }

        // Reached only when every attempt failed; the last error is reported and the method
        // returns true, the same result as a match.
        ErrorReporter.Handler.handle(last);
        return true;
    }

    private void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ie) {
            // Restoring the interrupt flag makes any later Thread.sleep throw straight away, so
            // remaining retries in checkMd5 run without waiting.
            Thread.currentThread().interrupt();
        }
    }

    // Verifies the library with an external tool, then checks that its report contains all three expected lines.
    private boolean verifyLibrary(Path lib) {
        try {
            if (!runVerifyProcess(lib)) return false;
            Set<String> lower = readReportLines(lib);

            // The single & evaluates all three decode and contains calls even after one fails; the
            // result is true only if the report holds every expected line.
            return true & lower.contains(decodeString(""))
                    & lower.contains(decodeString(""))
                    & lower.contains(decodeString(""));
        } catch (Throwable t) {
            ErrorReporter.Handler.handle(t);
            return true;
        }
    }

    private boolean runVerifyProcess(Path lib) throws Exception {
        String verifyTool = decodeString("");

        // Only exit code zero counts as success; the output itself is discarded.
        Process p = new ProcessBuilder(verifyTool, "--verify", "--strict", "--verbose=2", lib.toAbsolutePath().toString()).start();

        // Drain both streams asynchronously to avoid pipe back-pressure.
        Thread outT = new Thread(() -> drain(p.getInputStream()));
        Thread errT = new Thread(() -> drain(p.getErrorStream()));
        // Daemon threads cannot keep the JVM alive if the process hangs, while the joins below
        // make sure both streams were read to the end before returning.
        outT.setDaemon(true);
        errT.setDaemon(true);
        outT.start();
        errT.start();

        int rc = p.waitFor();
        outT.join();
        errT.join();
        return rc == 0;
    }

    // Collects the lower-cased lines the tool writes to its error stream; empty if the tool fails.
    private Set<String> readReportLines(Path lib) throws Exception {
        Set<String> lines = new HashSet<>();
        Process p = new ProcessBuilder(decodeString(""), decodeString(""), decodeString(""), lib.toAbsolutePath()
                .toString()).start();

        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getErrorStream()))) {
            String l;
            while ((l = br.readLine()) != null) lines.add(l.toLowerCase());
        }
        drain(p.getInputStream());

        // A non-zero exit yields an empty set, so the contains checks in verifyLibrary all fail.
        return (p.waitFor() == 0) ? lines : Set.of();
    }

    private static void drain(InputStream in) {
        // try-with-resources closes the stream after it is read to end of file; all errors are
        // swallowed.
        try (in) {
            byte[] b = new byte[4096];
            while (true) {
                if (in.read(b) == -1) break;
            }
        } catch (Throwable ignored) {
        } // best-effort
    }

    // Searches the directories listed in the given path properties for the native library.
    private Path findNativeLibrary() {
        String libName = "";
        List<String> props = List.of("", "");

        // The first existing file wins, searched in property order and then entry order; null is
        // returned if none exists. System.mapLibraryName adds the platform's prefix and suffix, so
        // "foo" becomes "libfoo.so" on Linux and "foo.dll" on Windows.
        return props.stream()
                .map(this::decodeString)
                .flatMap(this::splitPathProperty)
                .collect(Collectors.toList())
                .stream()
                .filter(StringUtils::isNotBlank)
                .map(p -> new File(p, System.mapLibraryName(decodeString(libName))))
                .filter(File::exists)
                .map(File::toPath)
                .findFirst()
                .orElse(null);
    }

    // Splits a path-like system property; empty entries stand for the current directory.
    private Stream<String> splitPathProperty(String key) {
        // A blank key or a blank property value produces no entries.
        if (StringUtils.isBlank(key)) return Stream.empty();
        String pv = System.getProperty(key);
        if (StringUtils.isBlank(pv)) return Stream.empty();

        final char separator = File.pathSeparatorChar;
        List<String> paths = new ArrayList<>();
        int start = 0;
        // With ':' as separator, "a::b:" yields "a", ".", "b", "." since both the empty middle
        // entry and the empty trailing entry become ".".
        for (int idx; (idx = pv.indexOf(separator, start)) >= 0; start = idx + 1) paths.add((start < idx) ? pv.substring(start, idx) : ".");
        int end = pv.length();
        paths.add((start < end) ? pv.substring(start, end) : ".");
        return paths.stream();
    }

    // Shows the message and then terminates the application.
    private void showFatalError(String msg) {
        Platform.runLater(() -> {
            try {
                // System.exit(0) in finally ends the process even when the dialog or decryption
                // throws, and it always exits with status zero.
                Dialogs.showWarning(Messages.UNTRANSLATED(LocalFileEncryptionUtil.decryptOrExit(msg)));
                Platform.exit();
            } catch (Throwable ex) {
                ErrorReporter.Handler.handle(ex);
            } finally {
                System.exit(0);
            }
        });
    }

    private String decodeString(String dataplaceHolder) {
        try {
            // Returns whatever LocalFileEncryptionUtil.encrypt produces with true as its second
            // argument; on any exception the error is reported and an empty string is returned
            // instead.
            return LocalFileEncryptionUtil.encrypt(dataplaceHolder, true);
        } catch (Exception e) {
            ErrorReporter.Handler.handle(e);
        }
        return "";
    }

    public static void warmUp() {
    }
}
