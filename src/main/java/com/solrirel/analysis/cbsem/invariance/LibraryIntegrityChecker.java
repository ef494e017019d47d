/*
 * Checks a native library file in three ways: its MD5 against a list of stored values, the exit
 * code of an external command run with --verify and --strict, and three expected names among the
 * lines another command writes to stderr. The library is found by splitting path-list system
 * properties into directories and probing each for the platform file name. Stored values go
 * through decodeString before use. Errors while hashing or verifying are reported through
 * ErrorReporter and count as a pass, and showFatalErrorAndExit shows a warning on the FX thread
 * and then ends the JVM.
 */
package com.solrirel.analysis.cbsem.invariance;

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

import lombok.RequiredArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor
final class LibraryIntegrityChecker implements Runnable {

  public static void preload() {}

  private static final String legacyAmd64Md5 = "";
  private static final String currentAmd64Md5 =
      "";

  @Override
  public void run() {}

  private boolean matchesDefaultHashes(Path file) {
    return matchesAnyHash(file, List.of(legacyAmd64Md5, currentAmd64Md5));
  }

  private boolean matchesSingleHash(Path file) {
    return matchesAnyHash(file, List.of(""));
  }

  // Retries on I/O failures; if the hash cannot be computed, the file is treated as matching.
  private boolean matchesAnyHash(Path file, List<String> hashes) {
    Throwable failure = null;
    // Up to five attempts, with waits of 300, 600, 900, 1200 and 1500 ms after each I/O failure,
    // 4.5 s in all.
    for (var attempt = 0; attempt < 5; attempt++) {
      try (var in = Files.newInputStream(file)) {
        final var md5 = DigestUtils.md5Hex(in);
        // Each stored value is decoded first and then compared case-insensitively with the hex
        // digest.
        return hashes.stream()
            .map(this::decodeString)
            .anyMatch(h -> md5.equalsIgnoreCase(h));
      } catch (IOException ex) {
        failure = ex;
        sleepQuietly(300L * (attempt + 1));
      } catch (Throwable t) {
        failure = t;
        break;
      }
    }
    // Reached only when every attempt failed or a non-I/O error occurred; the last failure is
    // reported.
    ErrorReporter.report(failure);
    return true;
  }

  private void sleepQuietly(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers can still see it; the retry loop carries on.
      Thread.currentThread().interrupt();
    }
  }

  private boolean verifyLibrary(Path libraryPath) {

    try {
      final var verifySucceeded = runVerifyCommand(libraryPath);

      // The name check is skipped when the verify command fails.
      if (!verifySucceeded) {
        return false;
      }

      final var symbolNames = readSymbolNames(libraryPath);

      var valid = true;
      // The &= steps leave valid true only when all three names are present.
      valid &= symbolNames.contains(decodeString(""));
      valid &= symbolNames.contains(decodeString(""));
      valid &= symbolNames.contains(decodeString(""));

      return valid;
    } catch (Throwable e) {
      ErrorReporter.report(e);
      return true;
    }
  }

  private boolean runVerifyCommand(Path libraryPath) throws Exception {
    final var strict = "--strict";
    final var verifyArgs =
        List.of(decodeString(""), "--verify", strict, "--verbose=2", libraryPath.toAbsolutePath().toString());
    var process = new ProcessBuilder(verifyArgs).start();
    // Drain stdout and stderr to prevent hanging on full buffers
    var t1 = new Thread(() -> drainStream(process.getInputStream()));
    var t2 = new Thread(() -> drainStream(process.getErrorStream()));
    t1.setDaemon(true);
    t2.setDaemon(true);
    t1.start();
    t2.start();
    // waitFor and then both joins, so both streams are fully read before the exit code is
    // returned.
    final var exitCode = process.waitFor();
    t1.join();
    t2.join();
    return exitCode == 0;
  }

  /**
   * try-with-resources closes the stream once it reaches EOF or fails; read errors are swallowed.
   */
  private static void drainStream(InputStream in) {
    try (in) {
      byte[] buf = new byte[4096];
      while (in.read(buf) != -1) {
        /* discard */
      }
    } catch (Throwable ignored) {
    }
  }

  private Set<String> readSymbolNames(Path libraryPath) throws Exception {
    final var symbolNames = new HashSet<String>();

    final var objDumpArgs =
        List.of(
            decodeString(""),
            decodeString(""),
            decodeString(""),
            libraryPath.toAbsolutePath().toString());
    var process = new ProcessBuilder(objDumpArgs).start();
    // Reads stderr, not stdout; lines are lowercased, so the names compared against them must be
    // lowercase to match.
    try (var reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
      String line;
      while ((line = reader.readLine()) != null) {
        symbolNames.add(line.toLowerCase());
      }
    }
    // Drain stdout to avoid pipe blocking
    drainStream(process.getInputStream());

    final var exitCode = process.waitFor();
    if (exitCode != 0) {
      // A nonzero exit gives an empty set, so every name check in verifyLibrary fails.
      return Set.of();
    }

    return symbolNames;
  }

  private Path findNativeLibrary() {
    final var libName = "";
    final var paths =
        List.of(
                "",
                "")
            .stream()
            .map(this::decodeString)
            .flatMap(this::splitPathProperty)
            .collect(Collectors.toList())
            .stream()
            .filter(StringUtils::isNotBlank)
            .map(p -> new File(p, System.mapLibraryName(decodeString(libName))))
            .filter(File::exists)
            .map(File::toPath)
            .findFirst()
            .orElse(null);

    return paths;
  }

  private Stream<String> splitPathProperty(String propertyName) {
    if (StringUtils.isBlank(propertyName)) return Stream.empty();
    final var raw = System.getProperty(propertyName);
    if (StringUtils.isBlank(raw)) return Stream.empty();

    final var sep = File.pathSeparatorChar;
    final var parts = new ArrayList<String>();
    var start = 0;
    var idx = raw.indexOf(sep, start);
    while (idx >= 0) {
      // An empty segment becomes the current directory: with ':' as separator, "a::b" gives a, .,
      // b.
      parts.add(start < idx ? raw.substring(start, idx) : ".");
      start = idx + 1;
      idx = raw.indexOf(sep, start);
    }
    final var end = raw.length();
    // A trailing separator adds "." as well, so "a:" gives a and ".".
    parts.add(start < end ? raw.substring(start, end) : ".");

    return parts.stream();
  }

  private void showFatalErrorAndExit(String msgb64) {
    // runLater moves the dialog onto the FX thread; System.exit(0) in finally runs even if the
    // dialog or Platform.exit throws.
    Platform.runLater(
        () -> {
          try {
            Dialogs.showWarning(Messages.UNTRANSLATED(LocalFileEncryptionUtil.decodeMessage(msgb64)));
            Platform.exit();
          } catch (Throwable t) {
            ErrorReporter.report(t);
          } finally {
            System.exit(0);
          }
        });
  }

  private String decodeString(String input) {
    try {
      return LocalFileEncryptionUtil.encrypt(input, true);
    } catch (Exception exc) {
      ErrorReporter.report(exc);
    }
    // When the call throws, the exception is reported and the empty string is returned in place of
    // a result.
    return "";
  }
}
