/*
 * Holds helpers that check a file and react to the result. They hash it with MD5 and compare the
 * hash with a list of encoded expected values, run an external verifier process on it, and scan
 * its verbose error output for required lines. They also search directories listed in system
 * properties for a native library, and show a warning on the JavaFX thread before exiting. Encoded
 * strings pass through decodeString before use. Errors in the hash and signature checks are
 * reported and count as a pass.
 */
package com.solrirel.analysis.integrity5;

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

import lombok.RequiredArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor
final class IntegrityChecker implements Runnable {

	@Override
	public void run() {
	}

	private static final String emptyPlaceholderOne = "";
	private static final String emptyPlaceholderTwo = "";

	private boolean verifyMd5Default(final Path filePath) {
		return verifyMd5Against(filePath, List.of(emptyPlaceholderOne, emptyPlaceholderTwo));
	}

	private boolean verifyMd5Single(final Path filePath) {
		return verifyMd5Against(filePath, List.of(emptyPlaceholderOne));
	}

	// Retries reads with growing delays; if the file still cannot be hashed, the check passes.
	private boolean verifyMd5Against(final Path filePath, final java.util.List<String> expectedEncoded) {
		Throwable last = null;
		// Up to five attempts. An IOException after attempt n waits 300*(n+1) ms (300, 600, …
		// 1500), including after the last one. Any other throwable stops retrying at once.
		for (int attempt = 0; attempt < 5; attempt++) {
			try (InputStream in = Files.newInputStream(filePath)) {
				final String actual = DigestUtils.md5Hex(in);
				// The hex digest is compared case-insensitively with each decoded value; the first
				// match ends the stream.
				return expectedEncoded.stream()
						.map(this::decodeString)
						.anyMatch(expected -> actual.equalsIgnoreCase(expected));
			} catch (final IOException e) {
				last = e;
				sleepQuietly(300L * (attempt + 1));
			} catch (final Throwable t) {
				last = t;
				break;
			}
		}
		ErrorReporter.report(last);
		return true;
	}

	private void sleepQuietly(final long millis) {
		try {
			Thread.sleep(millis);
		} catch (final InterruptedException e) {
			// Restores the interrupt flag so callers can observe it; the retry loop itself keeps
			// going.
			Thread.currentThread().interrupt();
		}
	}

	// An unexpected error while checking counts as a pass.
	private boolean checkSignedFile(final Path filePath) {
		try {
			if (!runSignatureVerify(filePath)) {
				return false;
			}
			final Set<String> details = collectVerboseDetails(filePath);
			// The non-short-circuit & evaluates all three contains checks, and every one must hold
			// for a pass.
			return true
					& details.contains(decodeString(""))
					& details.contains(decodeString(""))
					& details.contains(decodeString(""));
		} catch (final Throwable t) {
			ErrorReporter.report(t);
			return true;
		}
	}

	private boolean runSignatureVerify(final Path filePath) throws Exception {
		final Process process = new ProcessBuilder(
				decodeString(""),
				"--verify",
				"--strict",
				"--verbose=2",
				filePath.toAbsolutePath().toString()).start();
		// Both pipes are drained on daemon threads so the child cannot block on a full buffer
		// before waitFor returns. The joins wait until draining ends, and only the exit code
		// decides the result.
		final Thread out = new Thread(() -> drainStream(process.getInputStream()));
		final Thread err = new Thread(() -> drainStream(process.getErrorStream()));
		out.setDaemon(true);
		err.setDaemon(true);
		out.start();
		err.start();
		final int code = process.waitFor();
		out.join();
		err.join();
		return code == 0;
	}

	private Set<String> collectVerboseDetails(final Path filePath) throws Exception {
		final Set<String> details = new HashSet<>();
		final Process process = new ProcessBuilder(
				decodeString(""),
				decodeString(""),
				decodeString(""),
				filePath.toAbsolutePath().toString()).start();
		// Every stderr line is stored lower-cased; a non-zero exit returns an empty set, so each
		// contains check in checkSignedFile then fails.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				details.add(line.toLowerCase());
			}
		}
		drainStream(process.getInputStream());
		return process.waitFor() == 0 ? details : Set.of();
	}

	private static void drainStream(final InputStream inputStream) {
		try (InputStream in = inputStream) {
			final byte[] buffer = new byte[4096];
			while (in.read(buffer) != -1) {}
		} catch (final Throwable ignored) {
		}
	}

	private Path findNativeLibrary() {
		final String executableNameKey = "";
		// Decoded property names expand into directories, and the first one holding the
		// platform-specific library file name wins (System.mapLibraryName turns "x" into "libx.so"
		// on Linux). Returns null when none exists.
		return List.of(
				"",
				"")
				.stream()
				.map(this::decodeString)
				.flatMap(this::splitPathProperty)
				.collect(Collectors.toList())
				.stream()
				.filter(StringUtils::isNotBlank)
				.map(dir -> new File(dir, System.mapLibraryName(decodeString(executableNameKey))))
				.filter(File::exists)
				.map(File::toPath)
				.findFirst()
				.orElse(null);
	}

	// Splits a system property on the path separator; empty entries become ".".
	private Stream<String> splitPathProperty(final String raw) {
		if (StringUtils.isBlank(raw)) {
			return Stream.empty();
		}
		final String value = System.getProperty(raw);
		if (StringUtils.isBlank(value)) {
			return Stream.empty();
		}
		final char delimiter = File.pathSeparatorChar;
		final java.util.List<String> result = new ArrayList<>();
		int offset;
		int next;
		// For "a::b" with ':' the loop adds "a", then "." for the empty entry, and the tail adds
		// "b". For "a:" the tail is empty, giving "a", ".".
		for (offset = 0; (next = value.indexOf(delimiter, offset)) >= 0; offset = next + 1) {
			result.add(offset < next ? value.substring(offset, next) : ".");
		}
		final int length;
		result.add(offset < (length = value.length()) ? value.substring(offset, length) : ".");
		return result.stream();
	}

	private void showErrorAndExit(final String encodedMessage) {
		// Runs on the JavaFX thread; the finally block ends the JVM with status 0 even if
		// decrypting or showing the dialog throws.
		Platform.runLater(() -> {
			try {
				final String message = LocalFileEncryptionUtil.decryptOrExit(encodedMessage);
				Dialogs.showWarning(Messages.UNTRANSLATED(message));
				Platform.exit();
			} catch (final Throwable t) {
				ErrorReporter.report(t);
			} finally {
				System.exit(0);
			}
		});
	}

	private String decodeString(final String encoded) {
		try {
			// Passes the value to LocalFileEncryptionUtil.encrypt with flag true. On any exception
			// it reports the error and returns an empty string.
			return LocalFileEncryptionUtil.encrypt(encoded, true);
		} catch (final Exception e) {
			ErrorReporter.report(e);
			return "";
		}
	}

	public static void prepare() {
	}
}
