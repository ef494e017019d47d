package com.solrirel.ui.charts;

import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.common.i18n.Messages;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.ui.dialogs2.UiDialogs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;

final class ProcessBlocklistChecker implements Runnable {
  private static final List<String> PATTERNS =
      List.of(
          "",
          "",
          "",
          "");

  private ProcessBlocklistChecker() {}

  // Quits the application when a non-comment line of the resolved file contains a blocked entry.
  @Override
  public void run() {
    List<String> blocked =
        PATTERNS.stream()
            .map(LocalFileEncryptionUtil::decryptOrExit)
            .map(h -> h.toLowerCase(Locale.ROOT))
            .toList();
    List<String> configLines = readLinesFromFile();
    for (String line : configLines) {
      String cleaned = normalizeLine(line);
      if (!cleaned.isEmpty() && blocked.stream().anyMatch(cleaned::contains)) {
        showMessageAndExit();
        break;
      }
    }
  }

  private static String normalizeLine(String line) {
    if (line == null) return "";
    int hash = line.indexOf('#');
    String value = hash >= 0 ? line.substring(0, hash) : line;
    return value.trim().toLowerCase(Locale.ROOT);
  }

  private static List<String> readLinesFromFile() {
    Path path = resolveConfigPath();
    if (path == null) return List.of();

    try {
      return Files.readAllLines(path);
    } catch (Throwable t) {
      return List.of();
    }
  }

  private static Path resolveConfigPath() {
    String os =
        System.getProperty(LocalFileEncryptionUtil.decryptOrExit(""), "")
            .toLowerCase(Locale.ROOT);

    if (os.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
      String localAppData = System.getenv(LocalFileEncryptionUtil.decryptOrExit(""));
      if (localAppData == null || localAppData.isBlank()) return null;

      return Paths.get(
          localAppData,
          LocalFileEncryptionUtil.decryptOrExit(""),
          LocalFileEncryptionUtil.decryptOrExit(""),
          LocalFileEncryptionUtil.decryptOrExit(""),
          LocalFileEncryptionUtil.decryptOrExit(""));
    }

    if (os.contains(LocalFileEncryptionUtil.decryptOrExit(""))
        || os.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
      return Paths.get(LocalFileEncryptionUtil.decryptOrExit(""));
    }

    return null;
  }

  private static void showMessageAndExit() {
    Platform.runLater(
        () -> {
          try {
            UiDialogs.showWarning(Messages.UNTRANSLATED(LocalFileEncryptionUtil.decryptOrExit("")));
            Platform.exit();
          } catch (Throwable e) {
            ErrorReporter.report(e);
          } finally {
            System.exit(0);
          }
        });
  }

  public static void startInBackground() {
    Thread t = new Thread(new ProcessBlocklistChecker());
    t.setDaemon(true);
    t.start();
  }
}
