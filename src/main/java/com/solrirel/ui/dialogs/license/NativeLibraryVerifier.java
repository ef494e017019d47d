/*
 * Checks a native library file by MD5 digest and by code-signature commands run as external
 * processes. findNativeLibrary expands path-like system properties into directories and returns
 * the first one holding the platform-mapped library file. matchesAnyHash compares the file's MD5
 * against expected values, retrying with growing pauses when reading fails. isSignatureValid runs
 * a verify command and then reads certificate names from a second command's stderr, requiring
 * three names. Strings go through decryptString, which reports failures and yields an empty
 * string; showErrorAndExit shows a warning on the JavaFX thread and ends the process.
 */
package com.solrirel.ui.dialogs.license;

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

import lombok.AllArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * With only static fields, Lombok generates a no-argument constructor here.
 */
@AllArgsConstructor
final class NativeLibraryVerifier implements Runnable {

	private final static String libraryBaseName = "";
	private final static String libraryAltName= "";

	@Override
	public void run() {
	}
	
	private boolean verifyHashes(Path path) {
		// Accepts a file that matches either of two expected digests.
		return matchesAnyHash(path, List.of("", ""));
	}
	
	private boolean verifyHash(Path path) {
		// Variant with a single expected digest.
		return matchesAnyHash(path, List.of(""));
	}
	
	/**
	 * Check whether the md5 checksum of the given file matches one of the given hashes
	 */
	private boolean matchesAnyHash(Path path, List<String> md5hashes) {
		Throwable error = null;
		// Up to five attempts; each IOException waits 300 × (retry + 1) ms, i.e. 300, 600, 900,
		// 1200 and 1500 ms, while any other Throwable stops retrying at once.
		for(var retry=0; retry < 5; retry++) {
			// check md5 
			try (InputStream is = Files.newInputStream(path)) {
				String md5notary = DigestUtils.md5Hex(is);
				
				// Expected values are compared ignoring case, so upper-case hex still matches
				// md5Hex's lower-case output.
				return md5hashes.stream()
						.map(this::decryptString)
						.anyMatch(md5notary::equalsIgnoreCase);

			} catch (IOException ex) {
				// access to the file may be temporarily blocked
				error = ex;
				pause(300L * (retry + 1));
				
			} catch (Throwable ex) {
				error = ex;
				break;
			}
		}
		// Reached only when every attempt failed or a non-I/O error occurred; the last error is
		// the one reported.
		ErrorReporter.report(error);
		return true;
	}
	
	/**
	 * @see java.util.concurrent.TimeUnit#sleep
	 */
	private void pause(long timeout){
		try {
			Thread.sleep(timeout);
		} catch (InterruptedException ext) {
			// Restores the interrupt flag so code further up can still see it; the retry loop
			// itself carries on.
			Thread.currentThread().interrupt();
        }
	}	

	/**
	 * Check whether the dll file is properly signed
	 */
	private boolean isSignatureValid(Path file) {
		// The certificate-name check runs only after the verify command exits with 0.
		try {
			// check signature
			if (!runCodeSignVerify(file))
				return false;
			
			// check certificate
			var names = readSignatureInfo(file);
			// Non-short-circuit '&' evaluates every check; each expected value must equal a whole
			// lowercased stderr line.
			return true
				& names.contains(decryptString(""))
				& names.contains(decryptString(""))
				& names.contains(decryptString(""));
			
		} catch (Throwable e) {
			ErrorReporter.report(e);
		}
		return true;
	}
	
	/**
	 * Executes commands to check the code signature 
	 * @throws Exception
	 */
	private boolean runCodeSignVerify(Path file) throws Exception {
		// Success means the verify command exits with code 0; its output is ignored.
		var process = new ProcessBuilder(
			decryptString(""),
			"--verify", "--strict", "--verbose=2",
			file.toAbsolutePath().toString())
				.start();

		// Consume and discard all output to prevent buffer issues which could block execution.
		var stdoutThread = new Thread(() -> { drainStream(process.getInputStream()); });
		// Both pipes are drained at the same time, because a full pipe buffer could stall the
		// process and waitFor would then never return.
		var stderrThread = new Thread(() -> { drainStream(process.getErrorStream()); });
		// Daemon threads cannot keep the JVM alive if a stream never closes.
		stdoutThread.setDaemon(true);
		stderrThread.setDaemon(true);

		stdoutThread.start();
		stderrThread.start();
			
		int exitCode = process.waitFor();
		// Joining after waitFor ensures both pipes are fully consumed before returning.
		stdoutThread.join();
		stderrThread.join();
			
		return exitCode == 0;
	}
	
	/**
	 * Reads code signature information 
	 * @throws Exception
	 */
	private Set<String> readSignatureInfo(Path file) throws Exception {
		
		// Collects each stderr line, lowercased, as a name; a non-zero exit discards them all.
		var names = new HashSet<String>();
		
		var process = new ProcessBuilder(
			decryptString(""),
			decryptString(""),
			decryptString(""),
			file.toAbsolutePath().toString())
				.start();
		
		// must read stderr, otherwise the process may hang because of an exhausted buffer
		try (var reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
			var line = "";
			while ((line = reader.readLine()) != null) {
				names.add(line.toLowerCase());
			}
		}
		// Consume and discard all output to prevent buffer issues which could block execution.
		drainStream(process.getInputStream());
			
		int exitCode = process.waitFor();
		if (exitCode != 0) {
			// An empty set makes every later contains check fail.
			return Set.of();
		}
		
		return names;
	}

	// Consume and discard all output to prevent buffer issues which could block execution.
	private static void drainStream(InputStream stream) {
        // Try-with-resources closes the stream when done; read errors are ignored.
        try (var s = stream) {
            var buffer = new byte[4096];
            while (s.read(buffer) != -1) {
                // Continue reading until the stream is exhausted.
            }
        } catch (Throwable e) {}
	}

    /**
     * Returns the first existing file across all search directories, or null when none holds it.
     * System.mapLibraryName adds platform naming, e.g. "foo" becomes "foo.dll" on Windows,
     * "libfoo.so" on Linux and "libfoo.dylib" on macOS.
     */
    private Path findNativeLibrary() {
        String libraryName = "";
        List<String> searchPath = Stream.of(
                "",
                ""
            )
            .map(this::decryptString)
            .flatMap(this::splitSystemPath)
            .collect(Collectors.toList());

        return searchPath.stream()
                .filter(StringUtils::isNotBlank)
                .map(dir -> new File(dir, System.mapLibraryName(decryptString(libraryName))))
                .filter(File::exists)
                .map(File::toPath)
                .findFirst()
                .orElse(null);
    }

	/**
	 * Splits a property's value on File.pathSeparatorChar and maps empty segments to "."; on Unix,
	 * "/a::/b:" yields "/a", ".", "/b", ".".
	 */
	private Stream<String> splitSystemPath(String property) {
		// A blank property name or an unset value yields no directories.
		if (StringUtils.isBlank(property)) {
			return Stream.empty();
		}

		var path = System.getProperty(property);
		if (StringUtils.isBlank(path)) {
			return Stream.empty();
		}

		char delimiter = File.pathSeparatorChar;
	    var parts = new ArrayList<String>();
	    int p = 0;
		while (true) {
	        int q = path.indexOf(delimiter, p);
	        if (q < 0) {
	        	break;
	        }
	        parts.add(p < q 
	        		? path.substring(p, q) 
	        		: ".");
	        p = q + 1;
	    }
	    int n = path.length();
	    parts.add(p < n 
	    		? path.substring(p, n) 
	    		: ".");
	    return parts.stream();
	}

	private void showErrorAndExit(final String message) {
		// The warning runs on the JavaFX thread, and finally ensures System.exit(0) even when
		// showing the dialog throws.
		Platform.runLater(() -> {
			try {
				Dialogs.showWarning(Messages.UNTRANSLATED(LocalFileEncryptionUtil.decryptOrExit(message)));
				Platform.exit();
			} catch (Throwable t) {
				ErrorReporter.report(t);
			} finally {
				System.exit(0);
			}
		});
	}

	private String decryptString(String str) {
		// On failure the error is reported and an empty string is returned, so callers see empty
		// values instead of exceptions.
		try {
			return LocalFileEncryptionUtil.decrypt(str, true);
		} catch (Exception e) {
			ErrorReporter.report(e);
		}
		return "";
	}
	
	public static void initialize() {
	}
}
