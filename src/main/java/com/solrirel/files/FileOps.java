/*
 * Static helpers for reading, writing, moving, finding and deleting files, each running its I/O
 * inside IOWrapper so checked exceptions do not reach callers directly. wrap is used where a
 * failure should propagate, wrapOptional where the caller turns an empty result into a default or
 * a cleanup step. Writes that replace content go through a sibling temporary file and an atomic
 * move where the file system supports one.
 */
package com.solrirel.files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

/** File operations that wrap checked I/O exceptions. */
public class FileOps {

	public static void moveFile(File src, File dest) {
		IOWrapper.wrap(() -> FileUtils.moveFile(src, dest));
	}

	public static File createTempFile(String baseName, String extension, byte [] content) {
		return IOWrapper.wrap(() -> {
			File f = File.createTempFile(baseName, extension);
			// Marked for deletion at JVM exit; content goes in through writeFileAtomically, so a
			// sibling .tmp file is briefly created beside it.
			f.deleteOnExit();
			writeFileAtomically(f,content);
			return f;
		});
	}

	public static String readFileText(File f) {
		return IOWrapper.wrap(() -> {
			// Returns null rather than failing when f is missing or a directory; text is decoded
			// as UTF-8.
			if (!f.isFile()) return null;
			return FileUtils.readFileToString(f, StandardCharsets.UTF_8);
		});
	}

	public static Optional<byte[]> readFileBytesIfExists(File f) {
		return IOWrapper.<byte[]>wrapOptional(() -> {
			// A missing path or a directory yields null from the lambda instead of a read attempt.
			if (!f.isFile()) return null;
			return FileUtils.readFileToByteArray(f);
		});
	}


	/**
	 * Works on a file or a directory; the new name is resolved as a sibling and replaces any entry
	 * already there.
	 */
	public static File renameFile(File dir, String newName) {
		Path oldPath = dir.toPath();
		Path newPath = oldPath.resolveSibling(newName);
		return IOWrapper.wrap(() -> {
			try {
				// Atomic move first; where the file system refuses it, a plain replacing move is
				// used instead.
				Files.move(oldPath, newPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException e) {
				Files.move(oldPath, newPath, StandardCopyOption.REPLACE_EXISTING);
			}
			return newPath.toFile();
		});
	}
	

	public static Optional<List<File>> findFiles(Path startPath, Pattern filePattern) {
		return IOWrapper.wrapOptional(() -> {
			List<File> results = new ArrayList<>();
			// matcher is a lambda function that ignores the second argument
			try (Stream<Path> paths = Files.find(startPath, Integer.MAX_VALUE,
					(filePath, fileAttr) -> filePattern.matcher(filePath.getFileName().toString()).matches())) {
				// The try block closes the stream, which releases the directory handles Files.find
				// keeps open; matching is on the file name only, at any depth, so directories with
				// matching names are included too.
				paths.map(Path::toFile).forEach(results::add);
			}
			return results;
		});
	}

	public static boolean isEmptyDirectory(File startPath) {
		return IOWrapper.wrapOptional(() -> {
			File[] children = startPath.listFiles();
			// listFiles returns null for a non-directory or an I/O error, which counts here as not
			// empty.
			return children != null && children.length == 0;
		}).orElse(false);
	}

	public static boolean isRegularFile(File path) {
		return IOWrapper.wrapOptional(path::isFile).orElse(false);
	}

	public static void deleteDirectory(File dir) throws FileOperationException {
		assert dir.isDirectory();
		IOWrapper.wrap(() -> FileUtils.deleteDirectory(dir));
	}

	public static void deleteFile(File dir) throws FileOperationException {
		assert !dir.isDirectory();
		IOWrapper.wrap(() -> FileUtils.delete(dir));
	}

	public static void ensureDirectory(File dir) throws FileOperationException {
		IOWrapper.wrap(() -> {
			if (dir.isDirectory()) {
				return;
			}
			if (dir.exists()) {
				throw new IOException("Path exists but is not a directory: " + dir);
			}
			// mkdir creates only the last path element, so a missing parent leads to the final
			// exception.
			if (dir.mkdir()) {
				return;
			}
			// Re-check in case the directory was created in the meantime
			if (dir.isDirectory()) {
				return;
			}
			throw new IOException("Could not create directory: " + dir);
		});
	}

	public static void ensureFile(File f) throws FileOperationException {
		IOWrapper.wrap(() -> {
			// createNewFile returns false when something already exists, which is accepted only if
			// it is a regular file.
			if (f.createNewFile()) {
				return;
			}
			if (!f.isFile()) {
				throw new IOException("Path exists but is not a file: " + f);
			}
		});
	}


	public static void writeFile(File f, byte[] content) throws FileOperationException {
		// The file is created if missing and then overwritten whole; when the wrapped step yields
		// an empty Optional, deleteFile removes whatever remains.
		if (IOWrapper.wrapOptional(() -> {
			if (!f.createNewFile() && !f.isFile()) {
				throw new IOException("Path exists but is not a file: " + f);
			}
			Files.write(f.toPath(), content);
			return f;
		}).isEmpty()) {
			deleteFile(f);
		}
	}

	public static void writeFileAtomically(File target, byte[] content) throws FileOperationException {
		Path targetPath = target.toPath();
		// Writing beside the target and then moving means readers never see a half-written target
		// when the atomic move works; a leftover .tmp of the same name is truncated first.
		Path tmpPath = targetPath.resolveSibling(target.getName() + ".tmp"); // same filesystem for atomic move!
		IOWrapper.wrap(() -> {
			 Files.write(tmpPath, content,
					                  StandardOpenOption.CREATE, 
					                  StandardOpenOption.TRUNCATE_EXISTING, 
					                  StandardOpenOption.WRITE);
			try {
				Files.move(tmpPath, targetPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException e) {
				Files.move(tmpPath, targetPath, StandardCopyOption.REPLACE_EXISTING);
			}
		});
	}

	public static void moveFileToDirectory(File file, File directory) {
		// false means the directory is not created, so it must already exist.
		IOWrapper.wrap(() -> FileUtils.moveFileToDirectory(file, directory, false));
	}

	public static byte [] readFileBytes(File file) {
		 return IOWrapper.wrap(() -> Files.readAllBytes(file.toPath()));
	}

}
