/*
 * Runs a one-time background check that reads a text file whose location depends on the platform
 * and, if any normalized line contains one of the decrypted blocked terms, shows a warning on the
 * JavaFX thread and ends the process. start runs run on a daemon thread. run decrypts the terms,
 * gets lines from readConfigLines through resolveConfigPath, cleans them with normalizeLine and
 * hands a match to showBlockedMessage. A missing path, an unreadable file or no match ends the
 * thread with no visible effect.
 */
package com.solrirel.model.actions;

import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.common.i18n.Messages;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.ui.dialogs2.Dialogs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;

final class EnvironmentGuard implements Runnable {
    /**
     * These are stored encrypted; run decrypts and lowercases them on each call so matching
     * ignores case.
     */
    private static final List<String> blockedTerms = List.of(
            "",
            "",
            "",
            ""
    );

    /**
     * The constructor is private, so start is the only way to launch the check.
     */
    private EnvironmentGuard() {
    }

    @Override
    public void run() {
        List<String> terms = blockedTerms.stream()
                .map(LocalFileEncryptionUtil::decryptOrExit)
                .map(term -> term.toLowerCase(Locale.ROOT))
                .toList();

        // The loop stops at the first matching line; the remaining lines are not read.
        for (String line : readConfigLines()) {
            String normalized = normalizeLine(line);
            if (normalized.isEmpty()) {
                continue;
            }
            if (terms.stream().anyMatch(normalized::contains)) {
                showBlockedMessage();
                return;
            }
        }
    }

    /**
     * Cuts the line at the first '#', trims it and lowercases it with Locale.ROOT so the result
     * doesn't depend on the default locale; for example "  Foo.Bar # x" becomes "foo.bar", and
     * null becomes "".
     */
    private static String normalizeLine(String line) {
        if (line == null) {
            return "";
        }
        int commentStart = line.indexOf('#');
        if (commentStart >= 0) {
            line = line.substring(0, commentStart);
        }
        return line.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Any failure, including a missing file, gives an empty list, so the guard finds nothing to
     * match.
     */
    private static List<String> readConfigLines() {
        Path path = resolveConfigPath();
        if (path == null) {
            return List.of();
        }

        try {
            return Files.readAllLines(path);
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    private static Path resolveConfigPath() {
        // The "" default keeps toLowerCase from failing when the property is unset.
        String os = System.getProperty(LocalFileEncryptionUtil.decryptOrExit(""), "")
                .toLowerCase(Locale.ROOT);

        if (os.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
            // An unset or blank environment variable means no file is checked.
            String appData = System.getenv(LocalFileEncryptionUtil.decryptOrExit(""));
            if (appData == null || appData.isBlank()) {
                return null;
            }
            return Paths.get(
                    appData,
                    LocalFileEncryptionUtil.decryptOrExit(""),
                    LocalFileEncryptionUtil.decryptOrExit(""),
                    LocalFileEncryptionUtil.decryptOrExit(""),
                    LocalFileEncryptionUtil.decryptOrExit("")
            );
        }

        // Any other value must contain one of two further markers, or no file is checked.
        if (!os.contains(LocalFileEncryptionUtil.decryptOrExit(""))
                && !os.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
            return null;
        }

        return Paths.get(
                LocalFileEncryptionUtil.decryptOrExit("")
        );
    }

    private static void showBlockedMessage() {
        // The dialog and exit are posted to the JavaFX application thread, because run executes on
        // the daemon thread.
        Platform.runLater(() -> {
            try {
                Dialogs.showWarning(
                        Messages.UNTRANSLATED(
                                LocalFileEncryptionUtil.decryptOrExit("")
                        )
                );
                Platform.exit();

            } catch (Throwable throwable) {
                ErrorReporter.report(throwable);
            } finally {
                // This runs even if showing the dialog threw, so the process ends once a term has
                // matched.
                System.exit(0);
            }
        });
    }

    public static void start() {
        Thread thread = new Thread(new EnvironmentGuard());
        // As a daemon, the check never keeps the JVM alive by itself.
        thread.setDaemon(true);
        thread.start();
    }
}
