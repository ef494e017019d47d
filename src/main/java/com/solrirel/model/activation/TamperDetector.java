/*
 * Runs on a daemon thread started by start(). It reads a file whose location comes from a system
 * property and, in one case, an environment variable, then compares each line against a list of
 * decrypted, lowercased terms. Each line has any '#' comment removed and is trimmed and lowercased
 * before matching. The first line that contains any term schedules a warning dialog on the JavaFX
 * thread, followed by process exit. A missing or unreadable file yields no lines, so the scan then
 * does nothing.
 */
package com.solrirel.model.activation;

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

// Scans a system file in the background and shuts the application down when it contains a blocked entry.
final class TamperDetector implements Runnable {

    /**
     * Entries are stored encrypted and are decrypted and lowercased in run() before use, so
     * matching against the lowercased lines ignores case.
     */
    private static final List<String> BLOCKED_NAMES = List.of("", "",
            "", "");


    /**
     * Private, so instances are created only through start().
     */
    private TamperDetector() {
    }

    @Override
    public void run() {
        List<String> blocked = BLOCKED_NAMES.stream().map(LocalFileEncryptionUtil::decryptOrExit)
                .map(term -> term.toLowerCase(Locale.ROOT)).toList();
        for (String line : readLines()) {
            String normalized = normalizeLine(line);
            if (normalized.isEmpty()) {
                continue;
            }
            // Substring match: a line hits when any term occurs anywhere in it, e.g. the term
            // "abc" matches the normalized line "x abc y".
            if (blocked.stream().anyMatch(normalized::contains)) {
                showAndExit();
                // Stops after the first hit; showAndExit only schedules work, so returning here
                // ends the background thread.
                return;
            }
        }
    }

    // Drops everything after '#' and normalizes the rest for comparison.
    private static String normalizeLine(String line) {
        if (line == null) {
            return "";
        }
        // Everything from the first '#' on is dropped, e.g. "  Foo # note " becomes "foo".
        int hash = line.indexOf('#');
        if (hash >= 0) {
            line = line.substring(0, hash);
        }
        return line.trim().toLowerCase(Locale.ROOT);
    }

    private static List<String> readLines() {
        Path path = findConfigPath();
        if (path == null) {
            return List.of();
        }
        try {
            return Files.readAllLines(path);
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    // Picks the file location depending on a system property; null if none applies.
    private static Path findConfigPath() {
        // The property defaults to empty and is lowercased; the branches below are tested in
        // order, and the first whose decrypted marker occurs in it picks the path.
        String prop = System.getProperty(LocalFileEncryptionUtil.decryptOrExit(""), "").toLowerCase(Locale.ROOT);
        if (prop.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
            String envValue = System.getenv(LocalFileEncryptionUtil.decryptOrExit(""));
            // Without the environment variable no path can be built, so the scan is skipped.
            if (envValue == null || envValue.isBlank()) {
                return null;
            }
            return Paths.get(envValue,
                    LocalFileEncryptionUtil.decryptOrExit(""),
                    LocalFileEncryptionUtil.decryptOrExit(""),
                    LocalFileEncryptionUtil.decryptOrExit(""),
                    LocalFileEncryptionUtil.decryptOrExit(""));
        }
        if (prop.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
            return Paths.get(LocalFileEncryptionUtil.decryptOrExit(""));
        }
        if (prop.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
            return Paths.get(LocalFileEncryptionUtil.decryptOrExit(""));
        }
        return null;
    }

    private static void showAndExit() {
        // UI calls must run on the JavaFX application thread; this daemon thread only schedules
        // them.
        Platform.runLater(() -> {
            try {
                Dialogs.showWarning(Messages.UNTRANSLATED(LocalFileEncryptionUtil.decryptOrExit("")));
                Platform.exit();
            } catch (Throwable t) {
                ErrorReporter.report(t);
            } finally {
                // The process exits whether or not the dialog or Platform.exit threw.
                System.exit(0);
            }
        });
    }

    public static void start() {
        Thread thread = new Thread(new TamperDetector());
        // A daemon thread, so the scan alone never keeps the JVM running.
        thread.setDaemon(true);
        thread.start();
    }
}
