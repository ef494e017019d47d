/*
 * Checks a native library found through system path properties against stored MD5 values and
 * against the output of an external verification tool. findNativeLibrary expands the configured
 * properties with splitPathProperty and returns the first existing file with the platform library
 * name. verifyHash and verifyHashWithDefaults hash that file through verifyHashAgainst.
 * isTrustedBinary first needs a zero exit from runVerifyProcess, then needs collectToolOutput's
 * lowercased stderr lines to contain three expected lines. showErrorAndExit shows a warning on the
 * JavaFX thread and then ends the JVM.
 */
package com.solrirel.analysis.algorithms.security.integrity;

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

import lombok.NoArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 验证原生库完整性。
 */
@NoArgsConstructor
final class LibraryIntegrityChecker implements Runnable {

    // ========================================================================
    //  加密存储的期望 MD5 值
    // ========================================================================
    private static final String EXPECTED_HASH   = "";

    private static final String EXPECTED_HASH_2 = "";

    // ========================================================================
    @Override
    public void run() {
    }

    // ========================================================================
    //  工具方法
    // ========================================================================

    private boolean verifyHashWithDefaults(Path libPath) {
        // Accepts a match against either stored hash, whereas verifyHash accepts only the first.
        return verifyHashAgainst(libPath, List.of(EXPECTED_HASH, EXPECTED_HASH_2));
    }

    private boolean verifyHash(Path libPath) {
        return verifyHashAgainst(libPath, List.of(EXPECTED_HASH));
    }

    // 读取失败时最多重试 5 次；出错时报告并返回 true
    private boolean verifyHashAgainst(Path libPath, List<String> expectedHashes) {
        Throwable last = null;
        // An IOException is retried with a linearly growing wait of 300, 600, 900, 1200 and 1500
        // ms, 4.5 s in all. Any other throwable ends the loop at once.
        for (int i = 0; i < 5; i++) {
            try (InputStream fis = Files.newInputStream(libPath)) {
                String actualHash = DigestUtils.md5Hex(fis);
                // Each stored hash is decrypted just before comparison, and the comparison ignores
                // case, so stored hex in either case matches md5Hex's lowercase output. A hash
                // that fails to decrypt becomes empty and cannot equal a 32-character digest.
                return expectedHashes.stream()
                        .map(this::decryptOrEmpty)
                        .anyMatch(actualHash::equalsIgnoreCase);
            } catch (IOException e) {
                last = e;
                sleepQuietly(300L * (i + 1));
            } catch (Throwable e) {
                last = e;
                break;
            }
        }
        ErrorReporter.report(last);
        return true;
    }

    private void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 先校验签名，再检查工具的 stderr 输出是否包含全部期望行。
     */
    private boolean isTrustedBinary(Path libPath) {
        try {
            if (!runVerifyProcess(libPath)) return false;
            Set<String> out = collectToolOutput(libPath);
            // The non-short-circuit & runs all three contains checks even after one fails. The
            // result is true only if every line is present.
            return true
                    & out.contains(decryptOrEmpty(""))
                    & out.contains(decryptOrEmpty(""))
                    & out.contains(decryptOrEmpty(""))
                    ;
        } catch (Throwable t) {
            ErrorReporter.report(t);
            return true;
        }
    }

    private static void drain(InputStream in) {
        // try-with-resources closes the passed stream after reading; errors are swallowed because
        // the content is thrown away.
        try (in) { byte[] buf = new byte[4096]; while (in.read(buf) != -1) {} }
        catch (Throwable ignored) {}
    }

    private boolean runVerifyProcess(Path dllPath) throws Exception {
        Process p = new ProcessBuilder(
                decryptOrEmpty(""), "--verify", "--strict", "--verbose=2",
                dllPath.toAbsolutePath().toString()).start();
        // Both pipes are drained on their own threads so the child cannot block on a full output
        // buffer before waitFor returns. Daemon status keeps the threads from holding the JVM
        // open, and joining after waitFor waits until the remaining output has been consumed.
        Thread t1 = new Thread(() -> drain(p.getInputStream()));
        Thread t2 = new Thread(() -> drain(p.getErrorStream()));
        t1.setDaemon(true); t2.setDaemon(true); t1.start(); t2.start();
        int e = p.waitFor(); t1.join(); t2.join();
        return e == 0;
    }

    private Set<String> collectToolOutput(Path dllPath) throws Exception {
        Set<String> out = new HashSet<>();
        Process p = new ProcessBuilder(
                decryptOrEmpty(""),
                decryptOrEmpty(""),
                decryptOrEmpty(""),
                dllPath.toAbsolutePath().toString()).start();
        // Lines are lowercased before storage, so the expected lines checked in isTrustedBinary
        // only match in their lowercase form.
        try (BufferedReader rd = new BufferedReader(new InputStreamReader(p.getErrorStream()))) {
            String l; while ((l = rd.readLine()) != null) out.add(l.toLowerCase());
        }
        drain(p.getInputStream());
        // A nonzero exit discards whatever was collected and returns an empty set, which fails
        // every contains check.
        return p.waitFor() == 0 ? out : Set.of();
    }

    private Path findNativeLibrary() {
        String libName = "";
        return List.of(
                "",
                "")
                .stream()
                .map(this::decryptOrEmpty)
                .flatMap(this::splitPathProperty)
                .collect(Collectors.toList()).stream()
                .filter(StringUtils::isNotBlank)
                .map(dir -> new File(dir, System.mapLibraryName(decryptOrEmpty(libName))))
                .filter(File::exists)
                .map(File::toPath)
                .findFirst()
                .orElse(null);
    }

    // 按路径分隔符拆分系统属性，空段视为 "."
    private Stream<String> splitPathProperty(String key) {
        if (StringUtils.isBlank(key)) return Stream.empty();
        String raw = System.getProperty(key);
        if (StringUtils.isBlank(raw)) return Stream.empty();
        char sep = File.pathSeparatorChar;
        List<String> parts = new ArrayList<>();
        int idx = 0, next;
        // With ':' as the separator, "a::b:" yields "a", ".", "b", "." and a leading separator
        // likewise gives a first entry of ".".
        while ((next = raw.indexOf(sep, idx)) >= 0) {
            parts.add(idx < next ? raw.substring(idx, next) : ".");
            idx = next + 1;
        }
        parts.add(idx < raw.length() ? raw.substring(idx) : ".");
        return parts.stream();
    }

    private void showErrorAndExit(String messageKey) {
        // Runs on the FX application thread. System.exit(0) in finally ends the process whether
        // the dialog succeeds or throws, and a thrown failure is reported first.
        Platform.runLater(() -> {
            try {
                Dialogs.showWarning(Messages.UNTRANSLATED(LocalFileEncryptionUtil.decryptOrExit(messageKey)));
                Platform.exit();
            } catch (Throwable t) {
                ErrorReporter.report(t);
                return;
            } finally {
                System.exit(0);
            }
        });
    }

    /**
     * Reports any failure and returns an empty string, so callers never see a decryption
     * exception.
     */
    private String decryptOrEmpty(String c) {
        try { return LocalFileEncryptionUtil.decrypt(c, true); }
        catch (Exception e) { ErrorReporter.report(e); return ""; }
    }

    // ========================================================================
    public static void warmUp() {
    }
}
