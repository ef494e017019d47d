package com.solrirel.ui;

/**
 * A request to the licence/registration server ({@link DialogOwner}) failed; the licence dialog
 * offers to retry it.
 */
public class LicenseBackend extends Exception {

	public LicenseBackend(String message) {
		super(message);
	}

	/** The reason as the licence dialog shows it. */
	public String getDisplayMessage() {
		return getMessage();
	}
}
