/*
 * Checks a native library in two ways: its MD5 digest must match an expected value, or an external
 * tool must exit with zero and print all the expected lines. Expected digests, tool arguments and
 * property keys all pass through decodeString before use. Errors in either check are reported and
 * count as a pass, and showErrorAndExit shows a warning on the JavaFX thread before ending the
 * process.
 */
package com.solrirel.legacy.settings;

import com.solrirel.ErrorReporter;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.common.i18n.Messages;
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
final class NativeLibraryIntegrityChecker implements Runnable
{
	private static final String emptyConstantOne = "";
	private static final String emptyConstantTwo = "";

	@Override
	public void run()
	{
	}

	private boolean verifyMd5Pair(Path path)
	{
		// Passes when the file's digest matches either of the two expected values.
		return verifyMd5(path, List.of(emptyConstantOne, emptyConstantTwo));
	}

	private boolean verifyMd5Single(Path path)
	{
		return verifyMd5(path, List.of(emptyConstantOne));
	}

	/**
	 * Reads the whole file for each attempt, up to five times, and compares case-insensitively so
	 * hex digests in either letter case match.
	 */
	private boolean verifyMd5(Path path, List<String> expectedList)
	{
		Throwable error = null;
		for (int attempt = 0; attempt < 5; attempt++)
			try (var input = Files.newInputStream(path))
			{
				var actual = DigestUtils.md5Hex(input);
				return expectedList.stream().map(this::decodeString).anyMatch(actual::equalsIgnoreCase);
			}
			catch (IOException ex)
			{
				error = ex;
				// The waits grow linearly at 300, 600, 900, 1200 and 1500 ms, about 4.5 s in all,
				// before the loop gives up; any error other than IOException stops it at once.
				sleepQuietly(300L * (attempt + 1));
			}
			catch (Throwable ex)
			{
				error = ex;
				break;
			}

		ErrorReporter.instance.report(error); // in case of an error the check still passes
		return true;
	}

	private void sleepQuietly(long millis)
	{
		try
		{
			// An interrupt ends the wait early, and the flag is set again so callers can still see
			// it, while the retry loop goes on.
			Thread.sleep(millis);
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
		}
	}

	private boolean isNativeLibraryValid(Path path)
	{
		try
		{
			// the external tool has to accept the library first
			if (!runVerifyCommand(path))
				return false;

			// the tool output has to contain all expected lines
			Set<String> lines = collectToolOutput(path);
			// All three lines are required, and since collectToolOutput lowercases every line, the
			// decoded expected lines only match in lower case.
			return lines.contains(decodeString("")) & lines.contains(decodeString("")) & lines.contains(decodeString(""));
		}
		catch (Throwable ex)
		{
			ErrorReporter.instance.report(ex); // in case of an error the check still passes
			return true;
		}
	}

	private boolean runVerifyCommand(Path path) throws Exception
	{
		var builder = new ProcessBuilder(decodeString(""), "--verify", "--strict", "--verbose=2", path.toAbsolutePath().toString());
		// best-effort: read streams in background threads to avoid blocking indefinitely
		var process = builder.start();
		// Both pipes are drained in parallel so the child cannot stall on a full pipe buffer while
		// waitFor blocks; daemon threads do not keep the JVM alive, and the joins make sure all
		// output was consumed.
		var out = new Thread(() -> drainStream(process.getInputStream()));
		var err = new Thread(() -> drainStream(process.getErrorStream()));
		out.setDaemon(true);
		err.setDaemon(true);
		out.start();
		err.start();
		var exit = process.waitFor();
		out.join();
		err.join();
		return exit == 0;
	}

	private Set<String> collectToolOutput(Path path) throws Exception
	{
		Set<String> result = new HashSet<>();
		// Error output is read to its end before standard output is drained; a nonzero exit
		// returns an empty set, which makes isNativeLibraryValid fail.
		var process = new ProcessBuilder(decodeString(""), decodeString(""), decodeString(""), path.toAbsolutePath().toString()).start();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream())))
		{
			String line;
			while ((line = reader.readLine()) != null)
				result.add(line.toLowerCase());
		}

		drainStream(process.getInputStream());
		if (process.waitFor() != 0)
			return Set.of();

		return result;
	}

	private static void drainStream(InputStream stream)
	{
		// Reads and discards everything, then closes the stream; any failure is ignored.
		try (var in = stream)
		{
			byte[] buffer = new byte[4096];
			while (in.read(buffer) != -1)
			{
			}
		}
		catch (Throwable ignored)
		{
			// best effort
		}
	}

	/**
	 * Looks in each directory listed in two system properties for the platform file name of the
	 * library, for example "foo" maps to libfoo.so on Linux or foo.dll on Windows, and returns the
	 * first file that exists, or null when none does.
	 */
	private Path findNativeLibrary()
	{
		var fieldName = "";
		return List.of("", "").stream()
				.map(this::decodeString)
				.flatMap(this::splitPathProperty)
				.collect(Collectors.toList())
				.stream()
				.filter(StringUtils::isNotBlank)
				.map(k -> new File(k, System.mapLibraryName(decodeString(fieldName))))
				.filter(File::exists)
				.map(File::toPath)
				.findFirst()
				.orElse(null);
	}

	// splits a system property at the path separator; empty parts become "."
	private Stream<String> splitPathProperty(String key)
	{
		if (StringUtils.isBlank(key))
			return Stream.empty();

		var value = System.getProperty(key);
		if (StringUtils.isBlank(value))
			return Stream.empty();

		var separator = File.pathSeparatorChar;

		int previous = 0;
		int index;

		List<String> result = new ArrayList<>();
		// With ':' as separator, "a::b:" yields a, ., b and then a final . from the step after the
		// loop.
		while ((index = value.indexOf(separator, previous)) >= 0)
		{
			result.add((previous < index) ? value.substring(previous, index) : "."); // add string before separator
			previous = index + 1;
		}

		result.add((previous < (index = value.length())) ? value.substring(previous, index) : "."); // add last string or dot
		return result.stream();
	}

	private void showErrorAndExit(String code)
	{
		// The dialog must run on the JavaFX thread, and System.exit in finally ends the process
		// with status 0 even if showing the dialog or exiting the platform fails.
		Platform.runLater(() -> {
			try
			{
				Dialogs.showWarning(Messages.UNTRANSLATED(LocalFileEncryptionUtil.decryptOrExit(code)));
				Platform.exit();
			}
			catch (Throwable t)
			{
				ErrorReporter.instance.report(t);
			}
			finally
			{
				System.exit(0);
			}
		});
	}

	private String decodeString(String source)
	{
		try
		{
			// Returns the result of LocalFileEncryptionUtil.encrypt with its flag set to true; on
			// failure the error is reported and emptyConstantTwo is returned instead.
			return LocalFileEncryptionUtil.encrypt(source, true);
		}
		catch (Exception ex)
		{
			ErrorReporter.instance.report(ex);
			return emptyConstantTwo;
		}
	}

	public static void placeholder()
	{
	}
}
