/*
 * Checks a native library file in two ways: against expected MD5 digests, and against the output
 * of an external tool run on the file. It also has helpers that look for the library in the
 * directories listed in path-like system properties, and that show a warning dialog and then end
 * the JVM. Every stored string goes through decryptValue before use. Both checks log any error and
 * return true when they cannot finish, so false comes only from a check that finished and found no
 * match.
 */
package com.solrirel.analysis.activation2.security.nativelib;

import com.solrirel.common.i18n.Messages;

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

    /**
     * Both constants are kept encoded, and verifyMd5(Path) decodes them through decryptValue
     * before comparing.
     */
    private static final String TRUSTED_HASH_PRIMARY = StringUtils.EMPTY;
    private static final String TRUSTED_HASH_SECONDARY = StringUtils.EMPTY;

    public static void init() {
    }

    @Override
    public void run() {
    }

    //======================== MD5 校验 ========================

    private boolean verifyMd5(Path libPath) {
        final List<String> trustedHashes = List.of(TRUSTED_HASH_PRIMARY, TRUSTED_HASH_SECONDARY);
        return verifyMd5(libPath, trustedHashes);
    }

    private boolean verifyMd5Default(Path libPath) {
        final List<String> trustedHashes = List.of(StringUtils.EMPTY);
        return verifyMd5(libPath, trustedHashes);
    }

    /**
     * Hashes the whole file with MD5 and compares the hex digest, ignoring case, against each
     * decoded entry. It returns on the first read that completes. An IOException is retried for up
     * to five attempts, waiting 300, 600, 900, 1200 and 1500 ms after each failure. Any other
     * Throwable stops the loop at once. If no attempt completes, the last error is logged and true
     * is returned.
     */
    private boolean verifyMd5(Path libPath, List<String> trustedHashes) {

        Throwable last = null;
        for (int i = 0; i < 5; i++) {
            try (InputStream in = Files.newInputStream(libPath)) {
                String actual = DigestUtils.md5Hex(in);
                return trustedHashes.stream()
                        .map(this::decryptValue)
                        .anyMatch(actual::equalsIgnoreCase);
            } catch (IOException e) {
                last = e;
                //短暂等待后重试
                sleepQuietly(300L * (i + 1));
            } catch (Throwable e) {
                last = e;
                break;
            }
        }

        //如果还是不行，则干脆忽略吧
        com.solrirel.logging.ErrorLogger.logError(last);
        return true;
    }


    /**
     * Restores the interrupt flag if the sleep is interrupted, so callers can still see it. The
     * retry loop keeps going either way.
     */
    private void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }


    //======================== 签名校验 ========================

    private boolean isTrustedFile(Path file) {
        // Passes only if the first tool run exits with 0 and the second run's lowercased stderr
        // holds all three decoded lines. Any Throwable is logged and counted as a pass.
        try {
            if (!runVerifyProcess(file)) {
                return false;
            }

            Set<String> output = readToolOutput(file);

            boolean containsFirst = output.contains(decryptValue(StringUtils.EMPTY));
            boolean containsSecond = output.contains(decryptValue(StringUtils.EMPTY));
            boolean containsThird = output.contains(decryptValue(StringUtils.EMPTY));

            //这里使用非短路的方式做校验
            return containsFirst & containsSecond & containsThird;

        } catch (Throwable e) {
            com.solrirel.logging.ErrorLogger.logError(e);
            return true;
        }
    }

    /**
     * Drains stdout and stderr on daemon threads while waitFor blocks, so output larger than the
     * OS pipe buffer cannot stall the tool. Joining both drainers after exit makes sure the
     * streams are fully read before the exit code is checked.
     */
    private boolean runVerifyProcess(Path file) throws Exception {
        Process proc = new ProcessBuilder(
                decryptValue(StringUtils.EMPTY),
                "--verify",
                "--strict",
                "--verbose=2",
                file.toAbsolutePath().toString()
        ).start();

        Thread stdoutDrainer = new Thread(() -> drainQuietly(proc.getInputStream()));
        Thread stderrDrainer = new Thread(() -> drainQuietly(proc.getErrorStream()));
        stdoutDrainer.setDaemon(true);
        stderrDrainer.setDaemon(true);
        stdoutDrainer.start();
        stderrDrainer.start();

        int exit = proc.waitFor();
        stdoutDrainer.join();
        stderrDrainer.join();
        return exit == 0;
    }

    /**
     * Stores stderr lines lowercased in a set, so duplicate lines collapse and callers must
     * compare against lowercase text. On a nonzero exit the lines are dropped and an empty set is
     * returned, which makes every contains check in isTrustedFile false.
     */
    private Set<String> readToolOutput(Path file) throws Exception {
        Set<String> lines = new HashSet<>();
        Process proc = new ProcessBuilder(
                decryptValue(StringUtils.EMPTY),
                decryptValue(StringUtils.EMPTY),
                decryptValue(StringUtils.EMPTY),
                file.toAbsolutePath().toString()
        ).start();

        //收集错误输出中的各行内容（转为小写）
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(proc.getErrorStream())
        )) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line.toLowerCase());
            }
        }

        //需要清理一下标准输出
        drainQuietly(proc.getInputStream());

        int exit = proc.waitFor();
        return exit == 0 ? lines : Set.of();
    }


    /**
     * Reads and discards bytes until end of stream and closes the stream. Every error is ignored
     * because only the draining matters.
     */
    private static void drainQuietly(InputStream in) {
        try (in) {
            byte[] buf = new byte[4096];
            while (in.read(buf) != -1) ;
        } catch (Throwable ignored) {
        }
    }

    //======================== 查找 Native Library ========================

    private Path findNativeLibrary() {
        final String libName = StringUtils.EMPTY;

        // Expands each decoded property name into directory entries and builds the platform file
        // name with System.mapLibraryName, so foo becomes libfoo.so on Linux or foo.dll on
        // Windows. Returns the first file that exists, or null if none does.
        return List.of(
                        StringUtils.EMPTY,
                        StringUtils.EMPTY
                ).stream()
                .map(this::decryptValue)
                .flatMap(this::splitPathProperty)
                .collect(Collectors.toList()).stream()
                .filter(StringUtils::isNotBlank)
                .map(dir -> new File(dir, System.mapLibraryName(decryptValue(libName))))
                .filter(File::exists)
                .map(File::toPath)
                .findFirst()
                .orElse(null);
    }

    private Stream<String> splitPathProperty(String key) {
        // A blank key, such as a failed decode, yields no entries instead of reaching
        // System.getProperty, which rejects an empty key.
        if (StringUtils.isBlank(key)) return Stream.empty();

        String path = System.getProperty(key);
        if (StringUtils.isBlank(path)) return Stream.empty();

        // Each empty segment becomes the current directory. With separator ':', the value a::b:
        // yields a, ., b and . in that order.
        char sep = File.pathSeparatorChar;
        List<String> parts = new ArrayList<>();
        int begin = 0;
        int idx;
        while ((idx = path.indexOf(sep, begin)) >= 0) {
            parts.add(begin < idx ? path.substring(begin, idx) : ".");
            begin = idx + 1;
        }
        int length = path.length();
        parts.add(begin < length ? path.substring(begin, length) : ".");
        return parts.stream();
    }

    //======================== 错误处理 ========================

    private void showErrorAndExit(String rawMessage) {
        // Runs on the JavaFX application thread. The finally block exits the JVM with status 0
        // even when decoding or showing the dialog throws.
        Platform.runLater(() -> {
            try {
                com.solrirel.ui.dialogs2.Dialogs.showWarning(
                        Messages.UNTRANSLATED(com.solrirel.common.security.StringCrypto.decryptOrExit(rawMessage))
                );
                Platform.exit();
            } catch (Throwable e) {
                com.solrirel.logging.ErrorLogger.logError(e);
            } finally {
                System.exit(0);
            }
        });
    }

    /**
     * Logs any Exception and returns an empty string, so callers get no exception. A failed decode
     * then reads as blank, which the blank checks in splitPathProperty and findNativeLibrary skip.
     */
    private String decryptValue(String encoded) {
        try {
            return com.solrirel.common.security.StringCrypto.decrypt(encoded, true);
        } catch (Exception e) {
            com.solrirel.logging.ErrorLogger.logError(e);
            return StringUtils.EMPTY;
        }
    }

}
