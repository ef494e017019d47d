package com.solrirel.actions;

import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.common.i18n.Messages;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.ui.dialogs2.Dialogs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;

final class BlockedProcessWatcher implements Runnable {

    private static final List<String> BLOCKED_NAMES = List.of(
    "", "",
    "", ""
    );

    private BlockedProcessWatcher() {
    }

    @Override
    public void run() {
        List<String> blocked = BLOCKED_NAMES.stream()
                .map(LocalFileEncryptionUtil::decryptOrExit)
                .map(s -> s.toLowerCase(Locale.ROOT)).toList();
        for (String line : readBlockedLines()) {
            String normalized = normalizeLine(line);
            if (normalized.isEmpty()) {
                continue;
            }
            if (blocked.stream().anyMatch(normalized::contains)) {
                showBlockedAndExit();
                break;
            }
        }
    }

    private static String normalizeLine(String line) {
        if (line == null) {
            return "";
        }
        int comment = line.indexOf('#');
        if (comment >= 0) {
            line = line.substring(0, comment);
        }
        return line.trim().toLowerCase(Locale.ROOT);
    }

    private static List<String> readBlockedLines() {
        Path listPath = resolveListPath();
        if (listPath == null) {
            return List.of();
        }

        try {
            return Files.readAllLines(listPath);
        } catch (Throwable t) {
        }
        return List.of();
    }

    private static Path resolveListPath() {
        final String os = System.getProperty(LocalFileEncryptionUtil.decryptOrExit(""), "").toLowerCase(Locale.ROOT);
        if (os.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
            String appData = System.getenv(LocalFileEncryptionUtil.decryptOrExit(""));
            if (appData == null || appData.isBlank()) {
                return null;
            }
            return Paths.get(appData, LocalFileEncryptionUtil.decryptOrExit(""),
                    LocalFileEncryptionUtil.decryptOrExit(""),
                    LocalFileEncryptionUtil.decryptOrExit(""),
                    LocalFileEncryptionUtil.decryptOrExit(""));
        }
        if (os.contains(LocalFileEncryptionUtil.decryptOrExit("")) || os.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
            return Paths.get(LocalFileEncryptionUtil.decryptOrExit(""));
        }
        return null;
    }

    private static void showBlockedAndExit() {
        Platform.runLater(() -> {
            try {
                Dialogs.showWarning(Messages.UNTRANSLATED(LocalFileEncryptionUtil.decryptOrExit("")));
                Platform.exit();
            } catch (Throwable t) {
                ErrorReporter.report(t);
            } finally {
                System.exit(0);
            }
        });
    }

    public static void start() {
        Thread t = new Thread(new BlockedProcessWatcher());
        t.setDaemon(true);
        t.start();
    }

}
