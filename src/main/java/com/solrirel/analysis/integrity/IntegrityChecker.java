/*
 * Decides whether a file passes by comparing its MD5 digest with expected values and by running
 * external processes against it. It can also find a native library in directories named by system
 * properties. Every expected value, executable name and argument goes through resolveString before
 * use, so all comparisons are made against its output. Failures in the hash and process checks go
 * to Reporter and yield true. showFatalAndExit shows a warning on the JavaFX thread and then ends
 * the JVM.
 */
package com.solrirel.analysis.integrity;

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
    private static final String defaultHashOne = "";
    private static final String defaultHashTwo = "";

    @Override
    public void run() {
    }

    private boolean checkMd5Default(Path path) {
        return checkMd5(path, List.of(defaultHashOne, defaultHashTwo));
    }

    private boolean checkMd5Single(Path path) {
        return checkMd5(path, List.of(defaultHashOne));
    }

    private boolean checkMd5(Path path, List<String> expectedHashList) {
        Throwable throwable = null;
        // Up to five attempts. An IOException sleeps 300, 600, 900, 1200 and then 1500 ms, so all
        // five failing waits 4500 ms in total.
        for (int attempt = 0; attempt < 5; attempt++) {
            try (InputStream inputStream = Files.newInputStream(path)) {
                String actualHash = DigestUtils.md5Hex(inputStream);
                // The match ignores case, so upper- or lowercase hex in the expected list both
                // match. The first successful read returns at once.
                return expectedHashList.stream()
                        .map(this::resolveString)
                        .anyMatch(actualHash::equalsIgnoreCase);
            } catch (IOException ioException) {
                throwable = ioException;
                sleepQuietly(300L * (attempt + 1));
            } catch (Throwable t) {
                throwable = t;
                break;
            }
        }
        // Reached only when no attempt returned; throwable holds the last failure.
        Reporter.report(throwable);
        return true;
    }

    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interruptedException) {
            // Restoring the flag makes later Thread.sleep calls throw at once, so the remaining
            // retries run without delay.
            Thread.currentThread().interrupt();
        }
    }

    private boolean verifyFile(Path path) {
        try {
            // A nonzero exit returns false before the second process is started.
            if (!runVerifyProcess(path)) {
                return false;
            }

            Set<String> errorLines = collectErrorLines(path);
            boolean ok = true;
            // All three checks must hold. Each compares against a whole stderr line, already
            // lowercased by collectErrorLines.
            ok &= errorLines.contains(resolveString(""));
            ok &= errorLines.contains(resolveString(""));
            ok &= errorLines.contains(resolveString(""));
            return ok;
        } catch (Throwable throwable) {
            Reporter.report(throwable);
            return true;
        }
    }

    private boolean runVerifyProcess(Path path) throws Exception {
        Process process = new ProcessBuilder(resolveString(""), "--verify", "--strict", "--verbose=2", path.toAbsolutePath().toString()).start();
        // Both pipes are read at the same time so the child cannot stall on a full buffer before
        // waitFor returns. Daemon threads do not keep the JVM alive.
        Thread inThread = new Thread(() -> drainStream(process.getInputStream()));
        Thread errThread = new Thread(() -> drainStream(process.getErrorStream()));
        inThread.setDaemon(true);
        errThread.setDaemon(true);
        inThread.start();
        errThread.start();

        int exitCode = process.waitFor();
        // Joining after waitFor ensures the readers are done before the exit code is used.
        inThread.join();
        errThread.join();
        return exitCode == 0;
    }

    private Set<String> collectErrorLines(Path path) throws Exception {
        Set<String> lines = new HashSet<>();
        Process process = new ProcessBuilder(
                resolveString(""),
                resolveString(""),
                resolveString(""),
                path.toAbsolutePath().toString()
        ).start();

        // Stderr is read to its end first, then stdout is drained.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line.toLowerCase());
            }
        }
        drainStream(process.getInputStream());

        // A nonzero exit drops the collected lines, so every contains check in verifyFile fails.
        if (process.waitFor() != 0) {
            return Set.of();
        }
        return lines;
    }

    /**
     * Closes the stream it is given and swallows every error.
     */
    private static void drainStream(InputStream inputStream) {
        try (inputStream) {
            byte[] buffer = new byte[4096];
            while (inputStream.read(buffer) != -1) {
                // drain stream
            }
        } catch (Throwable ignored) {
        }
    }

    private Path findNativeLibrary() {

        String libraryName = "";

        // Each resolved property name is split into entries and blank entries are dropped. Each
        // entry is joined with the platform file name from System.mapLibraryName. The first file
        // that exists wins, or null if none does.
        return List.of("", "").stream()
                .map(this::resolveString)
                .flatMap(this::splitPathProperty)
                .collect(Collectors.toList())
                .stream()
                .filter(StringUtils::isNotBlank)
                .map(dir -> new File(dir, System.mapLibraryName(resolveString(libraryName))))
                .filter(File::exists)
                .map(File::toPath)
                .findFirst()
                .orElse(null);
    }

    private Stream<String> splitPathProperty(String propertyName) {
        if (StringUtils.isBlank(propertyName)) {
            return Stream.empty();
        }
        String value = System.getProperty(propertyName);
        if (StringUtils.isBlank(value)) {
            return Stream.empty();
        }

        final char separator = File.pathSeparatorChar;
        List<String> parts = new ArrayList<>();

        int start = 0;
        int idx;
        // Empty entries become ".". With ':' as the separator, "a::b:" yields a, ., b, . in that
        // order.
        while ((idx = value.indexOf(separator, start)) >= 0) {
            String element = (start < idx) ? value.substring(start, idx) : ".";
            parts.add(element);
            start = idx + 1;
        }
        int len = value.length();
        String last = (start < len) ? value.substring(start, len) : ".";
        parts.add(last);

        return parts.stream();
    }

    private void showFatalAndExit(String messageEncoded) {
        Platform.runLater(() -> {
            try {
                // The finally block exits with status 0 whether the dialog succeeds or throws.
                Dialogs.showWarning(Messages.UNTRANSLATED(LocalFileEncryptionUtil.decryptOrExit(messageEncoded)));
                Platform.exit();
            }catch (Throwable throwable1) {
                Reporter.report(throwable1);
            } finally {
                System.exit(0);
            }
        });
    }

    /**
     * Returns LocalFileEncryptionUtil.encrypt(value, true), or an empty string after reporting any
     * exception.
     */
    private String resolveString(String value) {
        try {
            return LocalFileEncryptionUtil.encrypt(value, true);
        } catch (Exception exception) {
            Reporter.report(exception);
            return "";
        }
    }

    public static void placeholder() {
    }
}
