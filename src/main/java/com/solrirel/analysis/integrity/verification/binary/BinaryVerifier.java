package com.solrirel.analysis.integrity.verification.binary;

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

import lombok.Generated;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Verifies key binary artifacts through hash comparison and an external
 * verification tool.
 */
final class BinaryVerifier implements Runnable {

    private static final String libraryNameKey = "";
    private static final String libraryPathKey = "";

    @Override
    public void run() {
    }

    private boolean checkKnownHashes(Path path) {
        return matchesAnyHash(path, List.of("", ""));
    }

    private boolean checkDefaultHash(Path path) {
        return matchesAnyHash(path, List.of(""));
    }

    // Retries on I/O errors; returns true when the file could not be checked.
    private boolean matchesAnyHash(Path path, List<String> encryptedHashes) {
        Throwable lastFailure = null;

        for (int attempt = 0; attempt < 5; attempt++) {
            try (InputStream in = Files.newInputStream(path)) {
                String actual = DigestUtils.md5Hex(in);

                return encryptedHashes.stream()
                        .map(this::resolveText)
                        .anyMatch(actual::equalsIgnoreCase);
            } catch (IOException ex) {
                lastFailure = ex;
                pause(300L * (attempt + 1));
            } catch (Throwable ex) {
                lastFailure = ex;
                break;
            }
        }

        ErrorReporter.log(lastFailure);
        return true;
    }

    private void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private boolean verifyBinary(Path path) {
        try {
            if (!runVerifier(path)) {
                return false;
            }

            Set<String> report = readVerifierReport(path);

            return true
                    & report.contains(resolveText(""))
                    & report.contains(resolveText(""))
                    & report.contains(resolveText(""));
        } catch (Throwable ex) {
            ErrorReporter.log(ex);
            return true;
        }
    }

    private boolean runVerifier(Path path) throws Exception {
        Process process = new ProcessBuilder(
                resolveText(""),
                "--verify",
                "--strict",
                "--verbose=2",
                path.toAbsolutePath().toString()).start();

        Thread stdoutDrainer = new Thread(() -> drain(process.getInputStream()));
        Thread stderrDrainer = new Thread(() -> drain(process.getErrorStream()));

        stdoutDrainer.setDaemon(true);
        stderrDrainer.setDaemon(true);
        stdoutDrainer.start();
        stderrDrainer.start();

        int exitCode = process.waitFor();

        stdoutDrainer.join();
        stderrDrainer.join();

        return exitCode == 0;
    }

    private Set<String> readVerifierReport(Path path) throws Exception {
        Set<String> report = new HashSet<>();

        Process process = new ProcessBuilder(
                resolveText(""),
                resolveText(""),
                resolveText(""),
                path.toAbsolutePath().toString()).start();

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getErrorStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                report.add(line.toLowerCase());
            }
        }

        drain(process.getInputStream());

        if (process.waitFor() != 0) {
            return Set.of();
        }

        return report;
    }

    private static void drain(InputStream stream) {
        try (InputStream input = stream) {
            byte[] buffer = new byte[4096];
            while (input.read(buffer) != -1) {
                // Keep the helper process moving.
            }
        } catch (Throwable ignored) {
        }
    }

    private Path findNativeLibrary() {
        String runtimeFlag = "";

        return List.of("", "")
                .stream()
                .map(this::resolveText)
                .flatMap(this::splitPathEntries)
                .collect(Collectors.toList())
                .stream()
                .filter(StringUtils::isNotBlank)
                .map(entry -> new File(entry, System.mapLibraryName(resolveText(runtimeFlag))))
                .filter(File::exists)
                .map(File::toPath)
                .findFirst()
                .orElse(null);
    }

    private Stream<String> splitPathEntries(String key) {
        if (StringUtils.isBlank(key)) {
            return Stream.empty();
        }

        String rawValue = System.getProperty(key);
        if (StringUtils.isBlank(rawValue)) {
            return Stream.empty();
        }

        char separator = File.pathSeparatorChar;
        List<String> parts = new ArrayList<>();

        int start = 0;
        int index = 0;
        while ((index = rawValue.indexOf(separator, start)) >= 0) {
            parts.add(start < index
                    ? rawValue.substring(start, index)
                    : ".");
            start = index + 1;
        }

        int end = rawValue.length();
        parts.add(start < end
                ? rawValue.substring(start, end)
                : ".");

        return parts.stream();
    }

    private void showFatalError(String encryptedMessage) {
        Platform.runLater(() -> {
            try {
                Dialogs.showWarning(Messages.UNTRANSLATED(LocalFileEncryptionUtil.decryptOrExit(encryptedMessage)));
                Platform.exit();
            } catch (Throwable ex) {
                ErrorReporter.log(ex);
            } finally {
                System.exit(0);
            }
        });
    }

    private String resolveText(String encryptedText) {
        try {
            return LocalFileEncryptionUtil.decrypt(encryptedText, true);
        } catch (Exception ex) {
            ErrorReporter.log(ex);
            return "";
        }
    }
    
    public static void warmUp() {
        // no-op
    }

    @Generated
    public BinaryVerifier() {
    }
}
