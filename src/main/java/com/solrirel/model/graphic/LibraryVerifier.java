/*
 * Examines a native library file in three ways: its MD5 is compared with stored encoded hash
 * lists, an external command is run on it with --verify --strict and must exit with 0, and a
 * second external command's lowercased stderr lines must contain three expected values.
 * findNativeLibrary locates the file by searching directories listed in path-like system
 * properties. Stored strings pass through decodeLiteral before use, and showFatalAndExit shows a
 * message on the JavaFX thread and then ends the JVM.
 */
package com.solrirel.model.graphic;

import com.solrirel.common.i18n.Messages;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.logging.ErrorLogger;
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
final class LibraryVerifier implements Runnable {

	private static final String encodedLiteral = "";
	private static final String otherEncodedLiteral = "";

	@Override
	public void run() {
	}

	private boolean matchesMd5Pair(final Path path) {
		return matchesMd5(path, List.of(
				"",
				""
		));
	}

	private boolean matchesSingleMd5(final Path path) {
		return matchesMd5(path, List.of(
				""
		));
	}

	/**
	 * Tries up to five times; each IOException waits 300, 600, 900, 1200, then 1500 ms before the
	 * next pass, while any other Throwable stops at once. A read that succeeds matches when the
	 * hex digest equals any decoded expected hash, ignoring case.
	 */
	private boolean matchesMd5(final Path path, final List<String> expectedHashes) {
		Throwable lastIoError = null;
		for (int attempt = 0; attempt < 5; attempt++) {
			try (final InputStream in = Files.newInputStream(path)) {
				final String md5 = DigestUtils.md5Hex(in);
				return expectedHashes.stream()
						.map(this::decodeLiteral)
						.anyMatch(md5::equalsIgnoreCase);
			} catch (IOException e) {
				lastIoError = e;
				sleepQuietly(300L * (attempt + 1));
			} catch (Throwable e) {
				lastIoError = e;
				break;
			}
		}

		ErrorLogger.logError(lastIoError);
		return true;
	}

	private void sleepQuietly(final long millis) {
		try {
			Thread.sleep(millis);
		} catch (final InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption after the
			// shortened sleep.
			Thread.currentThread().interrupt();
		}
	}

	private boolean isTrusted(final Path path) {
		try {
			final boolean verified = verifySignature(path);
			if (!verified) {
				return false;
			}

			final Set<String> output = readToolOutput(path);
			// The non-short-circuit & evaluates all three contains calls. Lines were lowercased
			// when read and must equal a decoded value as a whole line, so a decoded value with
			// uppercase letters never matches.
			return true
					&
					output.contains(decodeLiteral("")) &
					output.contains(decodeLiteral("")) &
					output.contains(decodeLiteral(""));
		} catch (Throwable e) {
			ErrorLogger.logError(e);
			return true;
		}
	}

	private boolean verifySignature(final Path path) throws Exception {
		final Process process = new ProcessBuilder(
				decodeLiteral(""),
				"--verify",
				"--strict",
				"--verbose=2",
				path.toAbsolutePath().toString())
				.start();

		// Both streams are drained on their own daemon threads so the child process cannot block
		// on a full pipe while waitFor waits; the joins after it make sure both readers reach the
		// end.
		final Thread stdoutConsumer = new Thread(() -> drainStream(process.getInputStream()));
		final Thread stderrConsumer = new Thread(() -> drainStream(process.getErrorStream()));
		stdoutConsumer.setDaemon(true);
		stderrConsumer.setDaemon(true);
		stdoutConsumer.start();
		stderrConsumer.start();

		final int exitCode = process.waitFor();

		stdoutConsumer.join();
		stderrConsumer.join();

		return exitCode == 0;
	}

	private Set<String> readToolOutput(final Path path) throws Exception {
		final Set<String> values = new HashSet<>();
		final Process process = new ProcessBuilder(
				decodeLiteral(""),
				decodeLiteral(""),
				decodeLiteral(""),
				path.toAbsolutePath().toString())
				.start();

		// Only stderr lines are collected; stdout is read and discarded afterwards by drainStream.
		try (final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				values.add(line.toLowerCase());
			}
		}

		drainStream(process.getInputStream());

		final int exitCode = process.waitFor();
		// A non-zero exit returns an empty set, so every contains check in isTrusted is false.
		if (exitCode != 0) {
			return Set.of();
		}

		return values;
	}

	private static void drainStream(final InputStream stream) {
		// try-with-resources closes the stream when reading ends; read errors are ignored.
		try (stream) {
			final byte[] buffer = new byte[4096];
			while (stream.read(buffer) != -1) {
			}
		} catch (Throwable ignore) {
		}
	}

	private Path findNativeLibrary() {
		final String libraryName = "";

		// Each decoded property name is split into directories, joined with the platform file name
		// from System.mapLibraryName (e.g. "foo" gives "libfoo.so" on Linux, "foo.dll" on
		// Windows), and the first file that exists is returned, or null if none exists.
		return List.of(
						"",
						""
				).stream()
				.map(this::decodeLiteral)
				.flatMap(this::splitPathProperty)
				.collect(Collectors.toList()).stream()
				.filter(StringUtils::isNotBlank)
				.map(item -> new File(item, System.mapLibraryName(decodeLiteral(libraryName))))
				.filter(File::exists)
				.map(File::toPath)
				.findFirst()
				.orElse(null);
	}

	private Stream<String> splitPathProperty(final String key) {
		if (StringUtils.isBlank(key)) {
			return Stream.empty();
		}

		final String value = System.getProperty(key);
		if (StringUtils.isBlank(value)) {
			return Stream.empty();
		}

		final char separator = File.pathSeparatorChar;
		int prev = 0;
		final List<String> tokens = new ArrayList<>();
		// Empty segments become ".", e.g. "a::b" gives ["a", ".", "b"]; the line after the loop
		// adds the last segment, so "/lib:" gives ["/lib", "."].
		for (int i; (i = value.indexOf(separator, prev)) >= 0; prev = i + 1) {
			tokens.add(prev < i ? value.substring(prev, i) : ".");
		}

		final int length = value.length();
		tokens.add(prev < length ? value.substring(prev, length) : ".");
		return tokens.stream();
	}

	private void showFatalAndExit(final String messageTemplate) {
		Platform.runLater(() -> {
			try {
				// The template is decoded with decryptOrExit before being shown; the finally block
				// ends the process whether or not the dialog succeeds.
				Dialogs.showWarning(Messages.UNTRANSLATED(LocalFileEncryptionUtil.decryptOrExit(messageTemplate)));
				Platform.exit();
			} catch (Throwable e) {
				ErrorLogger.logError(e);
			} finally {
				System.exit(0);
			}
		});
	}

	private String decodeLiteral(final String value) {
		try {
			// Logs any failure and returns an empty string rather than throwing, so callers always
			// get a non-null value.
			return LocalFileEncryptionUtil.decrypt(value, true);
		} catch (Exception e) {
			ErrorLogger.logError(e);
			return "";
		}
	}

	/** No-op. */
	public static void warmUp() {
	}
}
