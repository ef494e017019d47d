package com.solrirel.analysis.activation3;

import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.common.i18n.Messages;
import com.solrirel.errors.ErrorReporter;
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

final class StartupIntegrityCheck implements Runnable {

    private static final String expectedDigest
            = "";
    private static final String expectedDigestAlt
            = "";
    @Override
    public void run() {}

    private boolean verifyDigest(Path filePath) {
        return this.verifyDigest(filePath, List.of(expectedDigest, expectedDigestAlt));
    }

    private boolean verifyDigestWithDefaults(Path filePath) {
        return this.verifyDigest(filePath, List.of(expectedDigestAlt));
    }

    // confronta l'MD5 del file con quelli attesi; riprova sugli errori di I/O e, se non legge, dà esito positivo
    private boolean verifyDigest(Path filePath, List<String> expectedDigestPatterns) {
        Throwable retryError = null;
        for (int attempt = 0; attempt < 5; attempt++) {
            try (InputStream stream = Files.newInputStream(filePath)) {
                String md5 = DigestUtils.md5Hex(stream);
                return expectedDigestPatterns.stream()
                        .map(this::decodeLiteral)
                        .anyMatch(md5::equalsIgnoreCase);
            } catch (IOException exception) {
                retryError = exception;
                this.waitBeforeRetry(300L * (attempt + 1));
            } catch (Throwable exception) {
                retryError = exception;
                break;
            }
        }
        ErrorReporter.report(retryError);
        return true;
    }

    private void waitBeforeRetry(long durationMillis) {
        try { Thread.sleep(durationMillis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private boolean checkIntegrity(Path filePath) {
        try {
            if (!this.runVerifier(filePath)) return false;
            Set<String> flags = this.readVerifierFlags(filePath);
            boolean valid = true;
            valid &= flags.contains(this.decodeLiteral(""));
            valid &= flags.contains(this.decodeLiteral(""));
            valid &= flags.contains(this.decodeLiteral(""));
            return valid;
        } catch (Throwable e) {
            ErrorReporter.report(e);
            return true;
        }
    }

    private boolean runVerifier(Path filePath) throws Exception {
        Process process = new ProcessBuilder(this.decodeLiteral(""),
                "--verify",
                "--strict",
                "--verbose=2",
                filePath.toAbsolutePath().toString()
        ).start();
        Thread outThread = new Thread(() -> drainStream(process.getInputStream()));
        Thread errThread = new Thread(() -> drainStream(process.getErrorStream()));
        outThread.setDaemon(true);
        errThread.setDaemon(true);
        outThread.start();
        errThread.start();
        int exitCode = process.waitFor();
        outThread.join();
        errThread.join();
        return exitCode == 0;
    }

    private Set<String> readVerifierFlags(Path filePath) throws Exception {
        Set<String> flags = new HashSet<>();
        Process process = new ProcessBuilder(
                this.decodeLiteral(""),
                this.decodeLiteral(""),
                this.decodeLiteral(""),
                filePath.toAbsolutePath().toString()
        ).start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            String line;
            while ((line = reader.readLine()) != null) flags.add(line.toLowerCase());
        }
        drainStream(process.getInputStream());
        int exitCode = process.waitFor();
        if (exitCode != 0) return Set.of();
        return flags;
    }

    private static void drainStream(InputStream stream) {
        try (InputStream in = stream) {
            byte[] buffer = new byte[4096];
            while (in.read(buffer) != -1) { /* consuma */ }
        } catch (Throwable ignored) {}
    }

    private Path findNativeLibrary() {
        String libraryBaseName = "";
        return List.of("", "")
                .stream()
                .map(this::decodeLiteral)
                .flatMap(this::splitPathProperty)
                .collect(Collectors.toList())
                .stream()
                .filter(StringUtils::isNotBlank)
                .map(dir -> new File(dir, System.mapLibraryName(this.decodeLiteral(libraryBaseName))))
                .filter(File::exists)
                .map(File::toPath)
                .findFirst()
                .orElse(null);
    }

    // divide il valore della proprietà di sistema sul separatore di percorso; le voci vuote diventano "."
    private Stream<String> splitPathProperty(String propertyName) {
        if (StringUtils.isBlank(propertyName)) return Stream.empty();
        String propertyValue = System.getProperty(propertyName);
        if (StringUtils.isBlank(propertyValue)) return Stream.empty();
        char separator = File.pathSeparatorChar;
        List<String> tokens = new ArrayList<>();
        int start = 0;
        int end;
        while ((end = propertyValue.indexOf(separator, start)) >= 0) {
            tokens.add(start < end ? propertyValue.substring(start, end) : ".");
            start = end + 1;
        }
        int length = propertyValue.length();
        tokens.add(start < length ? propertyValue.substring(start, length) : ".");
        return tokens.stream();
    }

    private void showFatalAndExit(String message) {
        Platform.runLater(() -> {
            try {
                String plain = LocalFileEncryptionUtil.decryptOrExit(message);
                Dialogs.showWarning(Messages.UNTRANSLATED(plain));
                Platform.exit();
            } catch (Throwable t) {
                ErrorReporter.report(t);
            } finally {
                System.exit(0);
            }
        });
    }

    private String decodeLiteral(String value) {
        try {
            return LocalFileEncryptionUtil.decryptValue(value, true);
        } catch (Exception exception) {
            ErrorReporter.report(exception);
            return "";
        }
    }

    public static void initialize() { }

    @Generated
    public StartupIntegrityCheck() {}
}
