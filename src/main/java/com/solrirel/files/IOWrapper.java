package com.solrirel.files;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Optional;

/** Runs I/O code and turns its IOException into an unchecked {@link FileOperationException}. */
public final class IOWrapper {

	@FunctionalInterface
	public interface IORunnable {
		void run() throws IOException;
	}

	@FunctionalInterface
	public interface IOSupplier<T> {
		T get() throws IOException;
	}

	private IOWrapper() {
	}

	public static void wrap(IORunnable code) throws FileOperationException {
		try {
			code.run();
		} catch (IOException | UncheckedIOException e) {
			throw new FileOperationException(e);
		}
	}

	public static <T> T wrap(IOSupplier<T> code) throws FileOperationException {
		try {
			return code.get();
		} catch (IOException | UncheckedIOException e) {
			throw new FileOperationException(e);
		}
	}

	/** The value, or empty when the code failed with an IOException or gave null. */
	public static <T> Optional<T> wrapOptional(IOSupplier<T> code) {
		try {
			return Optional.ofNullable(code.get());
		} catch (IOException | UncheckedIOException e) {
			return Optional.empty();
		}
	}
}
