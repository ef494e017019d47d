package com.solrirel.analysis.floatinglicense2;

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

import lombok.Generated;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

final class IntegrityChecker implements Runnable {

	private static final String firstExpectedHash = "";
	private static final String secondExpectedHash = "";

	@Generated
	public IntegrityChecker() {
	}

	public static void initialize() {
	}

	@Override
	public void run() {
	}

	private boolean verifyMd5(Path libPath) {
		return verifyMd5Against(libPath, List.of("", ""));
	}

	private boolean verifyMd5WithDefaults(Path libPath) {
		return verifyMd5Against(libPath, List.of(""));
	}

	private boolean verifyMd5Against(Path libPath, List<String> expectedHashesEncoded) {
		Throwable lastError = null;
		for (int attempt = 0; attempt < 5; attempt++) {
			try (InputStream in = Files.newInputStream(libPath)) {
				String actual = DigestUtils.md5Hex(in);
				return expectedHashesEncoded.stream().map(this::decodeString).anyMatch(actual::equalsIgnoreCase);
			} catch (IOException e) {
				lastError = e;
				pauseBeforeRetry(300L * (attempt + 1));
			} catch (Throwable e) {
				lastError = e;
				break;
			}
		}

		ErrorReporter.report(lastError);
		return true;
	}

	private void pauseBeforeRetry(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private boolean isValidSignedLibrary(Path libPath) {
		try {
			if (!runVerifyProcess(libPath)) {
				return false;
			}
			Set<String> lines = collectToolOutputLines(libPath);
			return true & lines.contains(decodeString(""))
					& lines.contains(decodeString(""))
					& lines.contains(decodeString(""));
		} catch (Throwable e) {
			ErrorReporter.report(e);
			return true;
		}
	}

	private boolean runVerifyProcess(Path libPath) throws Exception {
		Process p = new ProcessBuilder(decodeString(""), "--verify", "--strict", "--verbose=2",
				libPath.toAbsolutePath().toString()).start();
		Thread ioDrain1 = new Thread(() -> drainStream(p.getInputStream()));
		Thread ioDrain2 = new Thread(() -> drainStream(p.getErrorStream()));
		ioDrain1.setDaemon(true);
		ioDrain2.setDaemon(true);
		ioDrain1.start();
		ioDrain2.start();
		int exit = p.waitFor();
		ioDrain1.join();
		ioDrain2.join();
		return exit == 0;
	}

	private Set<String> collectToolOutputLines(Path libPath) throws Exception {
		Set<String> lines = new HashSet<>();
		Process p = new ProcessBuilder(decodeString(""), decodeString(""), decodeString(""),
				libPath.toAbsolutePath().toString()).start();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getErrorStream()))) {
			String s;
			while ((s = r.readLine()) != null) {
				lines.add(s.toLowerCase());
			}
		}
		drainStream(p.getInputStream());
		if (p.waitFor() != 0) {
			return Set.of();
		}
		return lines;
	}

	private static void drainStream(InputStream in) {
		try (InputStream s = in) {
			byte[] b = new byte[4096];
			// discard everything until end of stream
			while (s.read(b) != -1) {
			}
		} catch (Throwable ignore) {
		}
	}

	private Path findNativeLibrary() {
		final String LIB_BASE = "";
		final List<String> LD_PATH_KEYS = List.of("", "");

		return LD_PATH_KEYS.stream().map(this::decodeString).flatMap(this::splitSystemPropertyPaths).collect(Collectors.toList()).stream()
				.filter(StringUtils::isNotBlank)
				.map(dir -> new File(dir, System.mapLibraryName(decodeString(LIB_BASE)))).filter(File::exists)
				.map(File::toPath).findFirst().orElse(null);
	}

	private Stream<String> splitSystemPropertyPaths(String propertyName) {
		if (StringUtils.isBlank(propertyName)) {
			return Stream.empty();
		}
		String raw = System.getProperty(propertyName);
		if (StringUtils.isBlank(raw)) {
			return Stream.empty();
		}
		char sep = File.pathSeparatorChar;
		List<String> out = new ArrayList<>();
		int start = 0;
		int idx;
		while ((idx = raw.indexOf(sep, start)) >= 0) {
			out.add(start < idx ? raw.substring(start, idx) : ".");
			start = idx + 1;
		}
		int end = raw.length();
		out.add(start < end ? raw.substring(start, end) : ".");
		return out.stream();
	}

	private void showErrorAndExit(String encryptedMessage) {
		Platform.runLater(() -> {
			try {
				String msg = LocalFileEncryptionUtil.decryptOrExit(encryptedMessage);
				Dialogs.showWarning(Messages.UNTRANSLATED(msg));
				Platform.exit();
			} catch (Throwable t) {
				ErrorReporter.report(t);
			} finally {
				System.exit(0);
			}
		});
	}

	private String decodeString(String encoded) {
		try {
			return LocalFileEncryptionUtil.decryptString(encoded, true);
		} catch (Exception e) {
			ErrorReporter.report(e);
			return "";
		}
	}
}
