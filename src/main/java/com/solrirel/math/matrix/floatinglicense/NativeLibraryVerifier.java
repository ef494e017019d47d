package com.solrirel.math.matrix.floatinglicense;

import com.solrirel.common.floatinglicense.StringCrypto;
import com.solrirel.common.i18n.Messages;
import com.solrirel.reporting.ErrorReporter;
import com.solrirel.ui.dialogs.Alerts;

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

final class NativeLibraryVerifier implements Runnable {

    private static final String expectedDigestA = "";
    private static final String expectedDigestB = "";

    @Override
    public void run() {
    }

    private boolean matchesDefaultDigests(Path libraryPath) {
        return matchesAnyDigest(libraryPath, List.of("", ""));
    }

    private boolean matchesSingleDigest(Path libraryPath) {
        return matchesAnyDigest(libraryPath, List.of(""));
    }

    // Retries on I/O errors with a growing delay; any failure is reported and treated as a match.
    private boolean matchesAnyDigest(Path libraryPath, List<String> expectedDigests) {
        Throwable failure = null;
        for (int attempt = 0, maxAttempts = 5; attempt < maxAttempts; attempt++) {
            try (InputStream inputStream = Files.newInputStream(libraryPath)) {
                String currentDigest = DigestUtils.md5Hex(inputStream);
                return expectedDigests.stream().map(this::decodeString).anyMatch(currentDigest::equalsIgnoreCase);
            } catch (IOException e) {
                failure = e;
                sleep(300L * (attempt + 1));
            } catch (Throwable throwable) {
                failure = throwable;
                break;
            }
        }
        ErrorReporter.report(failure);
        return true;
    }

    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private boolean isTrusted(Path libraryPath) {
        try {
            if (!runVerifyCommand(libraryPath)) {
                return false;
            }
            Set<String> toolOutput = collectToolOutput(libraryPath);
            return true & toolOutput.contains(decodeString(""))
                      & toolOutput.contains(decodeString(""))
                      & toolOutput.contains(decodeString(""));
        } catch (Throwable throwable) {
            ErrorReporter.report(throwable);
            return true;
        }
    }

    private boolean runVerifyCommand(Path libraryPath) throws Exception {
        Process verifyProcess =
                new ProcessBuilder(
                                decodeString(""),
                                "--verify",
                                "--strict",
                                "--verbose=2",
                                libraryPath.toAbsolutePath().toString())
                        .start();
        Thread outputDrainer = new Thread(() -> drainStream(verifyProcess.getInputStream()));
        Thread errorDrainer = new Thread(() -> drainStream(verifyProcess.getErrorStream()));
        outputDrainer.setDaemon(true);
        errorDrainer.setDaemon(true);
        outputDrainer.start();
        errorDrainer.start();
        int exitCode = verifyProcess.waitFor();
        outputDrainer.join();
        errorDrainer.join();
        return exitCode == 0;
    }

    // Collects the tool's stderr lines in lower case; empty if the tool exits with an error.
    private Set<String> collectToolOutput(Path libraryPath) throws Exception {
        Set<String> outputLines = new HashSet<>();
        Process toolProcess =
                new ProcessBuilder(
                                decodeString(""),
                                decodeString(""),
                                decodeString(""),
                                libraryPath.toAbsolutePath().toString())
                        .start();
        try (BufferedReader reader =
                new BufferedReader(new InputStreamReader(toolProcess.getErrorStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                outputLines.add(line.toLowerCase());
            }
        }
        drainStream(toolProcess.getInputStream());
        if (toolProcess.waitFor() != 0) {
            return Set.of();
        }
        return outputLines;
    }

    private static void drainStream(InputStream inputStream) {
        try (inputStream) {
            byte[] buffer = new byte[4096];
            while (inputStream.read(buffer) != -1) {}
        } catch (Throwable ignored) {}
    }

    private Path findNativeLibrary() {
        String relativeLibraryPath = "";
        return List.of("", "").stream()
                .map(this::decodeString)
                .flatMap(this::splitPathProperty)
                .collect(Collectors.toList())
                .stream()
                .filter(StringUtils::isNotBlank)
                .map(path -> new File(path, System.mapLibraryName(decodeString(relativeLibraryPath))))
                .filter(File::exists)
                .map(File::toPath)
                .findFirst()
                .orElse(null);
    }

    // Splits a path-like system property; empty segments become ".".
    private Stream<String> splitPathProperty(String propertyName) {
        if (StringUtils.isBlank(propertyName)) {
            return Stream.empty();
        }
        String propertyValue = System.getProperty(propertyName);
        if (StringUtils.isBlank(propertyValue)) {
            return Stream.empty();
        }
        char separator = File.pathSeparatorChar;
        List<String> segments = new ArrayList<>();
        int previousIndex = 0;
        int separatorIndex;
        while ((separatorIndex = propertyValue.indexOf(separator, previousIndex)) >= 0) {
            segments.add(previousIndex < separatorIndex ? propertyValue.substring(previousIndex, separatorIndex) : ".");
            previousIndex = separatorIndex + 1;
        }
        int propertyLength = propertyValue.length();
        segments.add(previousIndex < propertyLength ? propertyValue.substring(previousIndex, propertyLength) : ".");
        return segments.stream();
    }

    private void showErrorAndExit(String errorMessage) {
        Platform.runLater(
                () -> {
                    try {
                        Alerts.showWarning(Messages.UNTRANSLATED(StringCrypto.decryptOrExit(errorMessage)));
                        Platform.exit();
                    } catch (Throwable throwable) {
                        ErrorReporter.report(throwable);
                    } finally {
                        System.exit(0);
                    }
                });
    }

    private String decodeString(String encryptedValue) {
        try {
            return StringCrypto.encrypt(encryptedValue, true);
        } catch (Exception e) {
            ErrorReporter.report(e);
            return "";
        }
    }

    public static void warmUp() {
    }

    @Generated
    public NativeLibraryVerifier() {}
}
