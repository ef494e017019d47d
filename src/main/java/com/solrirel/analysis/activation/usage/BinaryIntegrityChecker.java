package com.solrirel.analysis.activation.usage;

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
 * Checks native library files by their MD5 digest and with an external verification tool.
 *
 * <p>IO failures while reading a file for its digest are retried with a growing delay. Errors
 * while checking are reported and the check is then treated as passed.</p>
 */
@SuppressWarnings({"checkstyle:MissingJavadocType", "checkstyle:MissingJavadocMethod"})
final class BinaryIntegrityChecker implements Runnable {

    private static final String EMPTY_KEY_A = "";

    private static final String EMPTY_KEY_B = "";

    @Override
    public void run() {
    }

    private boolean verifyMd5Pair(final Path library) {
        return this.verifyMd5AgainstAny(library, List.of(
                "",
                ""
        ));
    }

    private boolean verifyMd5Single(final Path binary) {
        return this.verifyMd5AgainstAny(binary, List.of(""));
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    private boolean verifyMd5AgainstAny(final Path path, final List<String> encryptedKeys) {
        Throwable lastError = null;
        for (int attempt = 0; attempt < 5; attempt++) {
            try (InputStream in = Files.newInputStream(path)) {
                String md5 = DigestUtils.md5Hex(in);
                return encryptedKeys.stream()
                        .map(this::decode)
                        .anyMatch(key -> md5.equalsIgnoreCase(key));
            } catch (IOException e) {
                lastError = e;
                this.sleepQuietly(300L * (attempt + 1L));
            } catch (Throwable e) {
                lastError = e;
                break;
            }
        }

        ErrorReporter.report(lastError);

        return true;
    }

    private void sleepQuietly(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    private boolean verifyBinary(final Path binary) {
        try {
            if (!this.runVerifyProcess(binary)) {
                return false;
            }

            Set<String> output = this.readToolOutput(binary);

            boolean a = output.contains(decode(""));
            boolean b = output.contains(decode(""));
            boolean c = output.contains(decode(""));

            return a & b & c;
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }

        return true;
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    private boolean runVerifyProcess(final Path binary) throws Exception {
        String tool = decode("");
        Process process = new ProcessBuilder(
                tool, "--verify", "--strict", "--verbose=2",
                binary.toAbsolutePath().toString()
        ).start();

        Thread outDrain = new Thread(() -> drainStream(process.getInputStream()));
        Thread errDrain = new Thread(() -> drainStream(process.getErrorStream()));
        outDrain.setDaemon(true);
        errDrain.setDaemon(true);
        outDrain.start();
        errDrain.start();

        int exit = process.waitFor();

        outDrain.join();
        errDrain.join();

        return exit == 0;
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    private Set<String> readToolOutput(final Path binary) throws Exception {
        Set<String> output = new HashSet<>();
        String tool = decode("");
        Process proc = new ProcessBuilder(
                tool,
                decode(""),
                decode(""),
                binary.toAbsolutePath().toString()
        ).start();

        try (BufferedReader in = new BufferedReader(new InputStreamReader(proc.getErrorStream()))) {
            String line;
            while ((line = in.readLine()) != null) {
                output.add(line.toLowerCase());
            }
        }

        drainStream(proc.getInputStream());

        if (proc.waitFor() != 0) {
            return Set.of();
        }

        return output;
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    private static void drainStream(final InputStream stream) {
        try (InputStream in = stream) {
            byte[] buffer = new byte[4096];
            while (in.read(buffer) != -1) {
                // discard
            }
        } catch (Throwable ignored) {
            // ignore
        }
    }

    private Path findNativeLibrary() {
        String paths = "";

        return List.of("", "").stream()
                .map(this::decode)
                .flatMap(this::splitSystemProperty)
                .collect(Collectors.toList())
                .stream()
                .filter(StringUtils::isNotBlank)
                .map(path -> new File(path, System.mapLibraryName(this.decode(paths))))
                .filter(File::exists)
                .map(File::toPath)
                .findFirst()
                .orElse(null);
    }

    private Stream<String> splitSystemProperty(final String propertyName) {
        if (StringUtils.isBlank(propertyName)) {
            return Stream.empty();
        }

        String value = System.getProperty(propertyName);
        if (StringUtils.isBlank(value)) {
            return Stream.empty();
        }

        char pathSeparator = File.pathSeparatorChar;
        List<String> parts = new ArrayList<>();
        int start = 0;
        int position;
        while ((position = value.indexOf(pathSeparator, start)) >= 0) {
            parts.add(start < position ? value.substring(start, position) : ".");
            start = position + 1;
        }
        int length = value.length();
        parts.add(start < length ? value.substring(start, length) : ".");
        return parts.stream();
    }

    /**
     * Shows the decoded message in a warning dialog on the FX thread and then exits the JVM.
     *
     * @param msg the encoded message to show
     */
    private void showFatalErrorAndExit(final String msg) {
        Platform.runLater(() -> {
            try {
                Dialogs.showWarning(Messages.UNTRANSLATED(LocalFileEncryptionUtil.decryptOrExit(msg)));
                Platform.exit();
            } catch (Throwable e) {
                ErrorReporter.report(e);
            } finally {
                System.exit(0);
            }
        });
    }

    private String decode(final String value) {
        try {
            return LocalFileEncryptionUtil.encrypt(value, true);
        } catch (Exception e) {
            ErrorReporter.report(e);
            return "";
        }
    }

    public static void initialize() {
    }

    @Generated
    public BinaryIntegrityChecker() {
    }

}
