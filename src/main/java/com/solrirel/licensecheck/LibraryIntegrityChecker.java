/*
 * Holds helpers that look for a native library in directories listed by system properties, compare
 * its MD5 hash with expected values, and run an external tool on it whose exit code and
 * error-stream lines are checked. Property names, command parts and expected hashes all go through
 * decode before use. configure and run do nothing. When a hash cannot be computed or a tool step
 * throws, the failure goes to ErrorReporter and the check returns true.
 */
package com.solrirel.licensecheck;

import com.solrirel.common.crypto.StringCipher;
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

import lombok.NoArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for verifying the integrity of a native library.
 */
@NoArgsConstructor
final class LibraryIntegrityChecker implements Runnable {
	/**
	 * Both constants are passed through decode wherever they serve as hashes, names or command
	 * parts.
	 */
	private static final String EMPTY_ONE = "";
	private static final String EMPTY_TWO = "";

	public static void configure() {
		// intentionally empty
	}

	@Override
	public void run() {
		// intentionally empty
	}

	/**
	 * Accepts a file whose hash matches either of the two decoded values.
	 */
	private boolean verifyWithDefaultHashes(final Path path) {
		final var hashes = List.of(EMPTY_ONE, EMPTY_TWO);

		return verifyMd5(path, hashes);
	}

	/**
	 * Same check as verifyWithDefaultHashes, but with a single expected value.
	 */
	private boolean verifyWithFallbackHash(final Path path) {
		return verifyMd5(path, List.of(EMPTY_ONE));
	}

	/**
	 * Compares the MD5 hash of the file with the expected hashes; I/O failures are retried,
	 * and if no hash could be computed the file is accepted.
	 */
	private boolean verifyMd5(final Path path, final List<String> expectedHashes) {
		// Keeps the latest failure so it can be reported once the loop ends, whether retries ran
		// out or a non-I/O error stopped it.
		Throwable lastThrowable = null;

		// Up to five attempts; after each IOException the wait grows by 300 ms (300, 600, 900,
		// 1200, 1500), so the last wait still happens before the loop exits, while any other
		// Throwable ends retrying at once.
		for (var attempt = 0; attempt < 5; attempt++) {
			try (final var inputStream = Files.newInputStream(path)) {
				final var md5Hash = DigestUtils.md5Hex(inputStream);

				// The first successful read decides the result; case is ignored because hex
				// digests may be written in either case.
				return expectedHashes.stream().map(this::decode).anyMatch(md5Hash::equalsIgnoreCase);
			} catch (final IOException exception) {
				lastThrowable = exception;
				sleepQuietly(300L * (attempt + 1));
			} catch (final Throwable throwable) {
				lastThrowable = throwable;
				break;
			}
		}

		// Reached only when no hash could be computed.
		ErrorReporter.report(lastThrowable);

		return true;
	}

	private void sleepQuietly(final long millis) {
		try {
			Thread.sleep(millis);
		} catch (final InterruptedException e) {
			// Restores the interrupt flag so callers can still see it; the retry loop itself does
			// not check it.
			Thread.currentThread().interrupt();
		}
	}

	private boolean isTrustedLibrary(final Path path) {
		try {

			// A nonzero exit from the verify run fails the check before the second tool run
			// starts.
			if (!runVerifyTool(path)) {
				return false;
			}

			final var output = readToolOutput(path);

			// Non-short-circuit & evaluates all three contains checks; the stored lines are
			// lower-cased, so each decoded text must match a whole line in lower case.
			return true
					& output.contains(decode(EMPTY_ONE))
					& output.contains(decode(EMPTY_TWO))
					& output.contains(decode(EMPTY_ONE));
		} catch (final Throwable throwable) {
			ErrorReporter.report(throwable);

			// Any failure here, including a process that cannot start, is reported and counted as
			// a pass.
			return true;
		}
	}

	private boolean runVerifyTool(final Path path) throws Exception {
		final var command = List.of(
				decode(EMPTY_ONE),
				"--verify",
				"--strict",
				"--verbose=2",
				path.toAbsolutePath().toString());

		final var process = new ProcessBuilder(command).start();

		// Both pipes are drained on their own threads so the child cannot stall on a full output
		// buffer while waitFor blocks.
		final var out = new Thread(() -> drain(process.getInputStream()));
		final var err = new Thread(() -> drain(process.getErrorStream()));

		out.setDaemon(true);
		err.setDaemon(true);
		out.start();
		err.start();

		final var exit = process.waitFor();

		// Joining makes sure both streams have been read to their end and closed before the result
		// is returned.
		out.join();
		err.join();

		return exit == 0;
	}

	private Set<String> readToolOutput(final Path path) throws Exception {
		final Set<String> match = new HashSet<>();

		final var command = List.of(
				decode(EMPTY_ONE),
				decode(EMPTY_ONE),
				decode(EMPTY_TWO),
				path.toAbsolutePath().toString());

		final var process = new ProcessBuilder(command).start();

		// Reads the error stream to its end; lines are lower-cased and repeated lines collapse
		// into one set entry.
		try (final var reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
			String line;

			while ((line = reader.readLine()) != null) {
				match.add(line.toLowerCase());
			}
		}

		drain(process.getInputStream());

		final var exit = process.waitFor();

		// A nonzero exit throws away everything read, so every contains check in isTrustedLibrary
		// then fails.
		if (exit != 0) {
			return Set.of();
		}

		return match;
	}

	private static void drain(final InputStream in) {
		// Closing the stream via try-with-resources happens even when a read fails; any error is
		// swallowed.
		try (in) {
			final var buffer = new byte[4096];

			while (in.read(buffer) != -1) {
				// discard
			}
		} catch (final Throwable ignore) {
		}
	}

	private Path findLibrary() {
		final var candidates = List.of(
				"",
				"");

		// Each decoded property name expands into the directories listed in that property's value.
		final var directories = candidates.stream()
				.map(this::decode)
				.flatMap(this::splitPathProperty)
				.collect(Collectors.toList());

		// Blank entries are skipped; each directory is probed for the platform file name from
		// System.mapLibraryName, and the first existing file wins, or null when none exists.
		return directories.stream()
				.filter(StringUtils::isNotBlank)
				.map(directory -> new File(directory, System.mapLibraryName(decode(EMPTY_ONE))))
				.filter(File::exists)
				.map(File::toPath)
				.findFirst()
				.orElse(null);
	}

	/**
	 * Splits a path-like system property into its entries; empty entries become ".".
	 */
	private Stream<String> splitPathProperty(final String propertyName) {
		// Example with ':' as separator: "a::b:" yields a, ., b, . because an empty segment
		// between or after separators becomes the current directory.
		if (StringUtils.isBlank(propertyName)) {
			return Stream.empty();
		}

		final var value = System.getProperty(propertyName);

		if (StringUtils.isBlank(value)) {
			return Stream.empty();
		}

		final var separator = File.pathSeparatorChar;

		final var directories = new ArrayList<String>();

		var start = 0;
		var index = 0;

		while ((index = value.indexOf(separator, start)) >= 0) {
			directories.add(start < index ? value.substring(start, index) : ".");

			start = index + 1;
		}

		final var length = value.length();

		directories.add(start < length ? value.substring(start, length) : ".");

		return directories.stream();
	}

	private void showErrorAndExit(final String messageKey) {
		// Runs later on the JavaFX application thread; the finally block calls System.exit(0) even
		// if showing the dialog or Platform.exit throws.
		Platform.runLater(() -> {
			try {
				Dialogs.showWarning(
						Messages.UNTRANSLATED(StringCipher.decryptOrExit(messageKey)));
				Platform.exit();
			} catch (final Throwable throwable) {
				ErrorReporter.report(throwable);
			} finally {
				System.exit(0);
			}
		});
	}

	private String decode(final String value) {
		try {
			// On failure the error is reported and EMPTY_TWO is returned instead.
			return StringCipher.encrypt(value, true);
		} catch (final Exception e) {
			ErrorReporter.report(e);
		}

		return EMPTY_TWO;
	}
}
