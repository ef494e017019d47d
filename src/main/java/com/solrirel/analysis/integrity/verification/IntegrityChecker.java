/*
 * Computes MD5 digests of files and compares them with expected values, runs two external tools
 * against a native library, finds that library in directories listed by system properties, and can
 * show a warning dialog before exiting. Every constant string goes through lookupString, which
 * decrypts it and falls back to an empty string on failure. Read failures and unexpected errors
 * are reported and then treated as passing, returning true, so a broken environment does not by
 * itself fail a check.
 */
package com.solrirel.analysis.integrity.verification;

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

import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.ui.dialogs2.Dialogs;

/**
 * Integrity verifier performed at runtime.
 */
@NoArgsConstructor
final class IntegrityChecker implements Runnable {
  /**
   * Stored encrypted; matchesHash decrypts each value before comparing it with the computed hex
   * digest.
   */
  private static final String expectedHashA = "";
  private static final String expectedHashB = "";

  @Override
  public void run() {
    // Intentionally empty
  }

  /**
   * Passes when the file's digest equals either of the two expected values.
   */
  private boolean matchesKnownHashes(Path file) {
    return matchesHash(file, List.of(expectedHashA, expectedHashB));
  }

  private boolean matchesKnownHash(Path file) {
    return matchesHash(file, List.of(expectedHashA));
  }

  /**
   * Compares the MD5 of the file with the given encoded hashes. Returns true if
   * the file cannot be read.
   */
  private boolean matchesHash(Path file, List<String> expectations) {
    // Retry a few times on I/O errors, waiting longer each time
    Throwable lastError = null;
    // Up to five attempts; after each IOException it waits 300, 600, 900, 1200 and then 1500 ms,
    // so a file that never opens costs about 4.5 seconds before reporting.
    for (int i = 0; i < 5; i++) {
      try (InputStream in = Files.newInputStream(file)) {
        String actual = DigestUtils.md5Hex(in);
        // Case is ignored because md5Hex yields lowercase hex while the decrypted expectation may
        // not.
        return expectations.stream().map(this::lookupString)
            .anyMatch(actual::equalsIgnoreCase);
      } catch (IOException e) {
        lastError = e;
        // Sleep a bit before retrying
        sleepQuietly(300L * (i + 1));
      } catch (Throwable t) {
        // Any non-I/O error stops retrying at once.
        lastError = t;
        break;
      }
    }
    // Reached only when every attempt failed; the last error seen is the one reported.
    ErrorReporter.report(lastError);
    return true;
  }

  private void sleepQuietly(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      // Restores the interrupt flag for callers; the retry loop still goes on.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Checks the file with an external verifier and then looks for expected
   * entries in the output of a second tool. Returns true on unexpected errors.
   */
  private boolean verifyNativeTools(Path library) {
    try {
      var integrity = true;
      // A nonzero exit from the first tool fails the check without starting the second.
      if (!runVerifier(library)) {
        return false;
      }
      var tokens = readToolOutput(library);
      // The non-short-circuit & evaluates every lookup, and the result stays true only if all
      // three lines are present.
      integrity = tokens.contains(lookupString("")) & integrity;
      integrity = tokens.contains(lookupString("")) & integrity;
      integrity = tokens.contains(lookupString("")) & integrity;
      return integrity;
    } catch (Throwable e) {
      ErrorReporter.report(e);
      return true;
    }
  }

  /**
   * Both output streams are drained on their own daemon threads so a full pipe buffer cannot stall
   * the child; the joins after waitFor ensure draining has finished.
   */
  private boolean runVerifier(Path library) throws Exception {
    var builder = new ProcessBuilder(lookupString(""), "--verify", "--strict", "--verbose=2",
        library.toAbsolutePath().toString());
    var process = builder.start();
    // Consume output streams to prevent blocking
    Thread outPump = new Thread(() -> drain(process.getInputStream()));
    Thread errPump = new Thread(() -> drain(process.getErrorStream()));
    outPump.setDaemon(true);
    errPump.setDaemon(true);
    outPump.start();
    errPump.start();
    int exit = process.waitFor();
    outPump.join();
    errPump.join();
    return exit == 0;
  }

  private Set<String> readToolOutput(Path library) throws Exception {
    var tokens = new HashSet<String>();
    var builder = new ProcessBuilder(lookupString(""), lookupString(""), lookupString(""),
        library.toAbsolutePath().toString());
    var process = builder.start();
    // Standard error is read to its end before standard output is drained; each whole line is
    // lowercased, so only exact lowercase line matches succeed later.
    try (var reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
      String line;
      while ((line = reader.readLine()) != null) {
        tokens.add(line.toLowerCase());
      }
    }
    drain(process.getInputStream());
    // A nonzero exit discards the collected lines, so every contains check in verifyNativeTools
    // fails.
    if (process.waitFor() != 0)
      return Set.of();
    return tokens;
  }

  private static void drain(InputStream in) {
    // The stream is closed on exit, and any read error ends draining silently.
    try (in) {
      byte[] buf = new byte[4096];
      while ((in.read(buf)) != -1) { /* discard */
      }
    } catch (Throwable ignored) {
    }
  }

  private Path findNativeLibrary() {
    var lookupKeys = List.of("", "");
    // Candidate directories come from the two properties in order, and the first existing file
    // wins; mapLibraryName turns a base name such as "foo" into "libfoo.so" on Linux or "foo.dll"
    // on Windows, and null is returned when nothing is found.
    return lookupKeys.stream().map(this::lookupString).flatMap(this::splitPathEntries)
        .collect(Collectors.toList()).stream()
        .filter(StringUtils::isNotBlank)
        .map(path -> new File(path, System.mapLibraryName(lookupString(""))))
        .filter(File::exists).map(File::toPath).findFirst().orElse(null);
  }

  private Stream<String> splitPathEntries(String lookupKey) {
    if (StringUtils.isBlank(lookupKey))
      return Stream.empty();
    // The argument is an already decrypted property name, not its value.
    var value = System.getProperty(lookupKey);
    if (StringUtils.isBlank(value))
      return Stream.empty();
    char sep = File.pathSeparatorChar;
    var out = new ArrayList<String>();
    int start = 0;
    int idx;
    while ((idx = value.indexOf(sep, start)) >= 0) {
      // Empty entries become ".", the working directory; with ':' as separator, "a::b" yields "a",
      // ".", "b".
      out.add(start < idx ? value.substring(start, idx) : ".");
      start = idx + 1;
    }
    // A trailing separator adds a final ".", so "a:" yields "a", ".".
    out.add(start < value.length() ? value.substring(start) : ".");
    return out.stream();
  }

  private void showFatalError(String encryptedMessage) {
    // The dialog runs on the JavaFX thread, and the finally block exits the JVM with status 0
    // whether or not showing it failed.
    Platform.runLater(() -> {
      try {
        Dialogs.showWarning(
            Messages.UNTRANSLATED(LocalFileEncryptionUtil.decryptOrExit(encryptedMessage)));
        Platform.exit();
      } catch (Throwable e) {
        ErrorReporter.report(e);
      } finally {
        System.exit(0);
      }
    });
  }

  private String lookupString(String encrypted) {
    try {
      return LocalFileEncryptionUtil.decrypt(encrypted, true);
    } catch (Exception e) {
      ErrorReporter.report(e);
      return StringUtils.EMPTY;
    }
  }

  public static void init() {
  }
}
