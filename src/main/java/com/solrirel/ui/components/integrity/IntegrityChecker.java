/*
 * Locates a native library through search paths held in system properties, checks its MD5 digest
 * against expected values, and runs an external verifier process whose exit code and output lines
 * are examined. Expected values, command names and property names all pass through decodeString
 * before use. Each check catches its own errors and reports them through ErrorReporter rather than
 * throwing, and showFatalAndExit shows a JavaFX warning before ending the process.
 */
package com.solrirel.ui.components.integrity;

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

@NoArgsConstructor
final class IntegrityChecker  implements Runnable {

	private static final String emptyKeyA = "";
	private static final String emptyKeyB = "";

	@Override
	public void run() {
	}

	// ---------------------------------------------------------
	// MD5 HASH VERIFICATION
	// ---------------------------------------------------------

	private boolean verifyHashDefault(Path path) {
		return verifyHash(path, List.of(
				"",
				""));
	}

	private boolean verifyHashSingle(Path path) {
		return verifyHash(path, List.of(""));
	}

	/**
	 * Compute MD5 of the file and compare against expected values, retrying
	 * up to five times on I/O errors.
	 *
	 * @return true if the MD5 matches one of the expected values, or if the
	 *         hash could not be computed; false if the hash does not match.
	 */
	private boolean verifyHash(Path path, List<String> expectedHashes) {
		Throwable lastError = null;
		// Up to five attempts: after each IOException the wait grows by 300 ms (300, 600, 900,
		// 1200, 1500), so a file briefly held by another process can still be read, while any
		// other Throwable stops retrying at once.
		for (int attempt = 0; attempt < 5; attempt++) {
			try (InputStream is = Files.newInputStream(path)) {
				String actual = DigestUtils.md5Hex(is);
				// Each expected value is decoded before comparing, and the comparison ignores case
				// so an upper-case expected digest still matches the lower-case hex from md5Hex.
				return expectedHashes.stream()
						.map(this::decodeString)
						.anyMatch(actual::equalsIgnoreCase);
			} catch (IOException e) {
				lastError = e;
				sleepQuietly(300L * (attempt + 1));
			} catch (Throwable t) {
				lastError = t;
				break;
			}
		}
		// Hash could not be computed; report and pass
		ErrorReporter.report(lastError);
		return true;
	}

	private void sleepQuietly(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so code further up can still see the interruption; the
			// retry loop itself carries on.
			Thread.currentThread().interrupt();
		}
	}

	// ---------------------------------------------------------
	// EXTERNAL VERIFIER INTEGRATION
	// ---------------------------------------------------------

	/**
	 * Runs an external verifier against the file. Returns true only if the
	 * verifier exits with 0 and its output contains all expected lines.
	 * Returns true as well if the verifier cannot be run.
	 */
	private boolean passesVerification(Path libPath) {
		try {
			// A nonzero exit from the first verifier run fails at once; only after it succeeds is
			// a second process started to collect output lines.
			if (!runCodeVerifier(libPath)) {
				return false;
			}
			Set<String> output = collectVerifierLines(libPath);
			return
					output.contains(decodeString("")) &
					output.contains(decodeString("")) &
					output.contains(decodeString(""));
		} catch (Throwable t) {
			ErrorReporter.report(t);
			return true;
		}
	}

	private boolean runCodeVerifier(Path libPath) throws Exception {
		Process p = new ProcessBuilder(
				decodeString(""),
				"--verify",
				"--strict",
				"--verbose=2",
				libPath.toAbsolutePath().toString())
				.start();

		// Both streams are drained on their own threads while waiting, so the child cannot stall
		// on a full pipe buffer, and daemon status keeps a stuck drain from holding the JVM open.
		Thread outDrain = new Thread(() -> drainStream(p.getInputStream()));
		Thread errDrain = new Thread(() -> drainStream(p.getErrorStream()));
		outDrain.setDaemon(true);
		errDrain.setDaemon(true);
		outDrain.start();
		errDrain.start();

		int exit = p.waitFor();
		// Joining after waitFor lets both drains reach end of stream before the exit code is
		// returned.
		outDrain.join();
		errDrain.join();
		return exit == 0;
	}

	private Set<String> collectVerifierLines(Path libPath) throws Exception {
		Set<String> lines = new HashSet<>();
		Process p = new ProcessBuilder(
				decodeString(""),
				decodeString(""),
				decodeString(""),
				libPath.toAbsolutePath().toString())
				.start();

		// Lines come from the error stream and are stored lowercased; standard output is read and
		// discarded only after the error stream ends.
		try (BufferedReader br = new BufferedReader(
				new InputStreamReader(p.getErrorStream()))) {
			String l;
			while ((l = br.readLine()) != null) {
				lines.add(l.toLowerCase());
			}
		}
		drainStream(p.getInputStream());
		int exit = p.waitFor();
		// A nonzero exit returns an empty set, so every contains check in passesVerification then
		// fails.
		if (exit != 0) {
			return Set.of();
		}
		return lines;
	}

	private static void drainStream(java.io.InputStream in) {
		try (InputStream is = in) {
			byte[] buf = new byte[4096];
			while (is.read(buf) != -1) {
				// discard
			}
		} catch (Throwable ignored) {
		}
	}

	// ---------------------------------------------------------
	// LOCATE NATIVE LIBRARY
	// ---------------------------------------------------------

	private Path findNativeLibrary() {
		String codeName = "";

		// Each decoded property name expands to its path entries, blank entries are dropped, each
		// remaining directory is joined with the platform library file name (mapLibraryName turns
		// x into libx.so on Linux or x.dll on Windows), and the first existing file wins, else
		// null.
		Path libraryPath = List.of(
				"",
				"")
				.stream()
				.map(this::decodeString)
				.flatMap(this::splitPropertyPath)
				.collect(Collectors.toList())
				.stream()
				.filter(StringUtils::isNotBlank)
				.map(p -> new File(p,
						System.mapLibraryName(decodeString(codeName))))
				.filter(File::exists)
				.map(
						File::toPath)
				.findFirst()
				.orElse(null);
		return libraryPath;
	}

	private Stream<String> splitPropertyPath(String propName) {
		if (StringUtils.isBlank(propName)) {
			return Stream.empty();
		}
		String raw = System.getProperty(propName);
		if (StringUtils.isBlank(raw)) {
			return Stream.empty();
		}
		char sep = File.pathSeparatorChar;
		var result = new ArrayList<String>();
		int start = 0;
		int colon;
		// Splits on the platform path separator, turning an empty entry between separators or at
		// either end into ".", the current directory; on Unix "a::b:" yields a, ., b, ".".
		while ((colon = raw.indexOf(sep, start)) >= 0) {
			result.add(start < colon ? raw.substring(start, colon) : ".");
			start = colon + 1;
		}
		int len = raw.length();
		result.add(start < len ? raw.substring(start, len) : ".");
		return result.stream();
	}

	// ---------------------------------------------------------
	// FAILURE
	// ---------------------------------------------------------

	private void showFatalAndExit(String errEnc) {
		// The dialog runs on the JavaFX application thread, and the finally block ends the JVM
		// with status 0 even if the dialog or Platform.exit throws.
		Platform.runLater(() -> {
			try {
				Dialogs.showWarning(
						Messages.UNTRANSLATED(LocalFileEncryptionUtil.decryptOrExit(errEnc)));
				Platform.exit();
			} catch (Throwable t) {
				ErrorReporter.report(t);
			} finally {
				System.exit(0);
			}
		});
	}

	// ---------------------------------------------------------
	// STRING DECRYPTION
	// ---------------------------------------------------------

	private String decodeString(String enc) {
		try {
			return LocalFileEncryptionUtil.encrypt(enc, true);
		} catch (Exception e) {
			// Decoding errors are reported and swallowed, so callers never see an exception from
			// this method.
			ErrorReporter.report(e);
			return "";
		}
	}

	// ---------------------------------------------------------
	// WARM-UP TRIGGER
	// ---------------------------------------------------------

	/**
	 * Warm-up trigger to ensure class initialization runs.
	 */
	public static void warmUp() {
		// Empty method - calling it triggers class initialization
	}
}
