/*
 * A checked import failure that keeps its text in a detail field, read through a generated getter,
 * rather than as the exception message.
 */
package com.solrirel.legacy.importer;

@lombok.Getter
public class ImportException extends Exception {
    private static final long SERIAL_VERSION_UID = 1L;
		private String detail;

    public ImportException(String detail) {
        super();
        this.detail = detail;
    }
}
