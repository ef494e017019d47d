package com.solrirel.files;

/** A file operation failed; the cause is the IOException it failed with. */
public class FileOperationException extends RuntimeException {

	public FileOperationException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
