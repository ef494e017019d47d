/*
 * Checks a native library file in three ways. It compares the file's MD5 with a list of encrypted
 * expected hashes, runs an external tool on it and looks for marker lines in the tool's error
 * output, and finds the library in directories taken from system path properties. Every command,
 * key and marker is kept encrypted and turned into text by resolveText. When reading or running
 * fails, the error is reported and the check returns true. showErrorAndExit shows a warning on the
 * JavaFX thread and then ends the JVM.
 */
package com.solrirel.analysis.fimix.integrity;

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

/*
 * Protection class.
 */
@NoArgsConstructor
final class ProcessVerifier implements Runnable {

  private static final String PRIMARY_ENCODED_TEXT = "";
  private static final String SECONDARY_ENCODED_TEXT = "";

  //region static methods
  public static void initialize() {}
  //endregion

  @Override
  public void run() {}

  //region protection methods
  private boolean checkHashes(Path libPath) {
    // MD5 check against known-good hashes
    return matchesAnyHash(
      libPath,
      List.of("", ""));
  }

  /**
   * Same as checkHashes, with the same retries, but against a single expected hash.
   */
  private boolean checkSingleHash(Path libPath) {
    return matchesAnyHash(libPath, List.of(""));
  }

  /**
   * Makes up to five attempts to hash the file. The first read that succeeds returns at once: true
   * when its hex MD5 equals any decrypted candidate, ignoring case. An IOException is retried. Any
   * other error stops the loop.
   */
  private boolean matchesAnyHash(Path libPath, List<String> combine) {
    Throwable throwable = null;
    for (int i = 0; i < 5; ++i) {
      try {
        try (InputStream is = Files.newInputStream(libPath)) {
          String md5;

          md5 = DigestUtils.md5Hex(is);
          return combine
            .stream()
            .map(this::resolveText)
            .anyMatch(md5::equalsIgnoreCase);
        }
      } catch (IOException ioException) {
        throwable = ioException;
        // The backoff grows linearly: attempt 0 waits 300 ms and attempt 4 waits 1500 ms, so five
        // IO failures spend 4500 ms in total before the error is reported.
        sleepQuietly(300L * (i + 1));
      } catch (Throwable t) {
        throwable = t;
        break;
      }
    }

    // Report the last failure and let the check pass
    ErrorReporter.report(throwable);
    return true;
  }

  /**
   * Restores the interrupt flag so callers can still see it. The retry loop goes on either way.
   */
  private void sleepQuietly(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Success needs the tool to exit with 0 and all three decrypted markers to appear among the
   * error lines. The non-short-circuit & evaluates every lookup.
   */
  private boolean verifyWithTool(Path libPath) {
    boolean result;
    try {
      if (!runVerifyProcess(libPath)) return false;
      Set<String> errors = readErrorLines(libPath);
      // Each marker must match a whole lowercased line exactly, since readErrorLines lowercases
      // every line.
      result = true & errors.contains(resolveText(""));
      result = result & errors.contains(resolveText(""));
      return result & errors.contains(resolveText(""));
    } catch (Throwable t) {
      ErrorReporter.report(t);
    }
    return true;
  }

  private boolean runVerifyProcess(Path libPath) throws Exception {
    Process p = new ProcessBuilder(
      resolveText(""),
      "--verify",
      "--strict",
      "--verbose=2",
      libPath.toAbsolutePath().toString()
    ).start();

    // Drain stdout/stderr to avoid process blocking on full pipes
    Thread out = new Thread(() -> drainStream(p.getInputStream()));
    Thread err = new Thread(() -> drainStream(p.getErrorStream()));
    // Daemon threads keep the drainers from holding the JVM open if the process hangs.
    out.setDaemon(true);
    err.setDaemon(true);
    out.start();
    err.start();

    // Joining after waitFor makes sure both streams are fully read before the exit code is
    // returned.
    int code = p.waitFor();
    out.join();
    err.join();
    return code == 0;
  }

  /**
   * Reads all of stderr into a set before draining stdout. A non-zero exit gives an empty set,
   * which makes every marker check in verifyWithTool fail.
   */
  private Set<String> readErrorLines(Path libPath) throws Exception {
    Set<String> errorLines = new HashSet<>();
    Process p = new ProcessBuilder(
      resolveText(""),
      resolveText(""),
      resolveText(""),
      libPath.toAbsolutePath().toString()).start();

    try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getErrorStream()))) {
      String line;
      while ((line = br.readLine()) != null) {
        errorLines.add(line.toLowerCase());
      }
    }
    // Ensure stdout is drained to avoid blocking
    drainStream(p.getInputStream());
    int code = p.waitFor();
    if (code != 0) {
      return Set.of();
    }
    return errorLines;
  }

  /**
   * Closes the stream when done and swallows read errors, so a broken pipe only ends the draining.
   */
  private static void drainStream(InputStream stream) {
    try (InputStream s = stream) {
      byte[] buf = new byte[4096];
      //noinspection StatementWithEmptyBody
      while (s.read(buf) != -1) { /* drain */ }
    } catch (Throwable ignored) {}
  }

  /**
   * Decrypts two property keys and splits each into directories, keeping their order. It then
   * builds the platform file name with System.mapLibraryName (for example "foo" becomes
   * "libfoo.so" on Linux or "foo.dll" on Windows) and returns the first file that exists, or null.
   */
  private Path findNativeLibrary() {
    String baseName = "";
    return List.of("", "")
      .stream()
      .map(this::resolveText)
      .flatMap(this::splitPathProperty)
      .collect(Collectors.toList())
      .stream()
      .filter(StringUtils::isNotBlank)
      .map(dir -> new File(dir, System.mapLibraryName(resolveText(baseName))))
      .filter(File::exists)
      .map(File::toPath)
      .findFirst()
      .orElse(null);
  }

  /**
   * A blank key or an unset property gives no directories. Otherwise the value is split on the
   * platform path separator, so "a::b:" with ':' gives "a", ".", "b", ".".
   */
  private Stream<String> splitPathProperty(String key) {
    if (StringUtils.isBlank(key)) return Stream.empty();
    String raw = System.getProperty(key);
    if (StringUtils.isBlank(raw)) return Stream.empty();
    final char sep = File.pathSeparatorChar;

    List<String> list = new ArrayList<>();
    int start = 0;
    int idx;
    // Empty entries stand for the current directory
    while ((idx = raw.indexOf(sep, start)) >= 0) {
      list.add(start < idx ? raw.substring(start, idx) : ".");
      start = idx + 1;
    }
    int len = raw.length();
    list.add(start < len ? raw.substring(start, len) : ".");

    return list.stream();
  }

  /**
   * Runs on the JavaFX thread. The finally block ends the JVM even when decrypting or showing the
   * dialog fails.
   */
  private void showErrorAndExit(String encryptedMessage) {
    Platform.runLater(() -> {
      try {
        Dialogs.showWarning(Messages.UNTRANSLATED(LocalFileEncryptionUtil.decryptOrExit(encryptedMessage)));
        Platform.exit();
      } catch (Throwable t) {
        ErrorReporter.report(t);
      } finally {
        System.exit(0);
      }
    });
  }

  /**
   * A decryption failure is reported and an empty string is returned in place of the text.
   */
  private String resolveText(String s) {
    try {
      return LocalFileEncryptionUtil.decrypt(s, true);
    } catch (Exception e) {
      ErrorReporter.report(e);
      return "";
    }
  }

  //endregion
}
