package com.solrirel.analysis.integrity.checks;

import com.solrirel.SolriRelApplication;
import com.solrirel.LockablePane;
import com.solrirel.activation.AppContext;
import com.solrirel.activation.FileType;
import com.solrirel.activation.Project;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.ui.components.icon.SmartIcon;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import lombok.AllArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
final class SecurityCheckTask implements Runnable {
	private static final String ENCRYPTED_EXT = LocalFileEncryptionUtil.decryptOrExit("");

	public static void verify(boolean skipSignatures, boolean skipIntegrity, boolean strict) {
	}

	private final boolean lockScreen;
	private final boolean encryptNames;
	private final boolean strict;

	@Override
	public void run() {
	}

	private void performChecks() {

		if (lockScreen) {
			showLockScreen();
		}
		if (encryptNames) {
			encryptFileNames();
		}
	}

	private void encryptFileNames() {
		Project currentProject = AppContext.getInstance().getProject();
		if (currentProject == null) return;

		var extArray = Arrays.stream(FileType.values()).map(fileType -> fileType.getExtension()).toArray(String[]::new);

		FileUtils.listFiles(currentProject.getDirectory(), extArray, true)
				.forEach(file -> {
					try {
						var encFileName = LocalFileEncryptionUtil.encrypt(file.getName(), true);
						var path = file.toPath();
						Files.move(path, path.resolveSibling(encFileName + "." + ENCRYPTED_EXT));
					} catch (Throwable ignored) {
					}
				});
	}

	private void decryptFileNames() {
		Project currentProject = AppContext.getInstance().getProject();
		if (currentProject == null) return;

		var extArray = new String[]{ENCRYPTED_EXT};
		FileUtils.listFiles(currentProject.getDirectory(), extArray, true)
				.forEach(file -> {
					try {
						var decFileName = LocalFileEncryptionUtil.decrypt(file.getName().replace("." + ENCRYPTED_EXT, ""), true);
						var path = file.toPath();
						Files.move(path, path.resolveSibling(decFileName));
					} catch (Throwable ignored) {
					}
				});
	}

	private void showLockScreen() {

		Platform.runLater(() -> {

			var primaryStage = SolriRelApplication.getPrimaryStage();
			if (primaryStage == null || primaryStage.getScene() == null) return;

			var rootPane = primaryStage.getScene().getRoot();
			if (rootPane instanceof LockablePane m) {

				m.setLocked(true);
				var link = SmartIcon.INSTANCE.toClickableNode(1000, 780, "https://www.product.example");
				var scene = new Scene(new VBox(link));

				var stage = new Stage();
				stage.setScene(scene);
				stage.initStyle(StageStyle.UNDECORATED);
				stage.initOwner(primaryStage);
				stage.initModality(Modality.APPLICATION_MODAL);
				stage.setOnHidden(e -> m.setLocked(false));

				stage.show();
			}
		});
	}

	private boolean hashMatchesDefaults(Path p) {
		return hashMatches(p, List.of(
				"",
				""));
	}

	private boolean hashMatchesOne(Path p) {
		return hashMatches(p, List.of(""));
	}

	private boolean hashMatches(Path p, List<String> hashes) {
		final int maxRetries = 5;

		Throwable last = null;
		// I/O errors are retried with a growing delay, any other error ends the attempts
		for (int i = 0; i < maxRetries; i++) {
			try (var in = Files.newInputStream(p)) {
				var actualMd5 = DigestUtils.md5Hex(in);
				return hashes.stream()
						.map(this::decryptString)
						.anyMatch(actualMd5::equalsIgnoreCase);
			} catch (IOException e) {
				last = e;

				backOff(300L * (i + 1));
			} catch (Throwable t) {
				last = t;
				break;
			}
		}

		ErrorReporter.report(last);
		return true; // Errors count as a match
	}

	private void backOff(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
	}

	private boolean passesToolCheck(Path p) {
		try {
			if (runProcessSucceeds(p) == false) {
				return false;
			}

			Set<String> lines = collectStderrLines(p);
			boolean found = lines.contains(decryptString(""));
			found &= lines.contains(decryptString(""));
			found &= lines.contains(decryptString(""));
			return found;
		} catch (Throwable t) {
			ErrorReporter.report(t);
		}
		return true; // Errors count as passed
	}

	private boolean runProcessSucceeds(Path p) throws Exception {
		var pb = new ProcessBuilder(
				decryptString(""),
				decryptString(""),
				decryptString(""),
				decryptString(""),
				p.toAbsolutePath().toString()
		);

		var proc = pb.start();

		var tOut = new Thread(() -> drainStream(proc.getInputStream()));
		var tErr = new Thread(() -> drainStream(proc.getErrorStream()));
		tOut.setDaemon(true);
		tErr.setDaemon(true);
		tOut.start();
		tErr.start();

		var exit = proc.waitFor();
		tOut.join();
		tErr.join();

		return exit == 0;
	}

	private Set<String> collectStderrLines(Path p) throws Exception {
		var acc = new HashSet<String>();
		var pb = new ProcessBuilder(
				decryptString(""),
				decryptString(""),
				decryptString(""),
				p.toAbsolutePath().toString()
		);

		var proc = pb.start();

		try (var er = new BufferedReader(new InputStreamReader(proc.getErrorStream()))) {
			String line;
			while ((line = er.readLine()) != null) {
				acc.add(line.toLowerCase());
			}
		}

		drainStream(proc.getInputStream());

		if (proc.waitFor() != 0) {
			return Set.of();
		}
		return acc;
	}

	private static void drainStream(InputStream in) {
		try (in) {
			var buf = new byte[4096];
			while (in.read(buf) != -1) {
			}
		} catch (Throwable ignored) {
		}
	}

	private Path findNativeLibrary() {
		String libName = "";
		var libPropRaw = List.of("", "");
		var libProps = libPropRaw.stream()
				.map(this::decryptString)
				.flatMap(this::splitPathProperty)
				.collect(Collectors.toList());

		return libProps.stream()
				.filter(StringUtils::isNotBlank)
				.map(folder -> new File(folder, System.mapLibraryName(decryptString(libName))))
				.filter(File::exists)
				.map(File::toPath)
				.findFirst()
				.orElse(null);
	}

	// Splits a path-like system property; empty entries stand for the current directory
	private Stream<String> splitPathProperty(String key) {
		if (StringUtils.isBlank(key)) return Stream.empty();
		String raw = System.getProperty(key);
		if (StringUtils.isBlank(raw)) return Stream.empty();
		char sep = File.pathSeparatorChar;
		ArrayList<String> out = new ArrayList<>();
		int start = 0;
		int idx;
		while ((idx = raw.indexOf(sep, start)) >= 0) {
			out.add(start < idx ? raw.substring(start, idx) : ".");
			start = idx + 1;
		}
		int len = raw.length();
		out.add(start < len ? raw.substring(start, len) : ".");
		return out.stream();
	}

	private String decryptString(String in) {
		try {
			return LocalFileEncryptionUtil.decrypt(in, true);
		} catch (Exception e) {
			ErrorReporter.report(e);
			return "";
		}
	}
}
