package com.solrirel.licensing;

/**
 * A licence as a backend reports it and the licence front-end publishes it to
 * {@code math.matrix.LicenseManager}.
 */
public interface License2 {

	/** Whether the licence is in force; only a licence in force grants features. */
	boolean isValid();

	boolean isTrial();

	boolean isExpired();

	/** Whether the backend refused: a licence not in force. */
	default boolean hasError() {
		return !isValid();
	}

	/**
	 * Whether the licence itself names the feature. A licence that names none leaves the answer to
	 * the backend that reported it.
	 */
	default boolean hasFeature(Feature feature) {
		return false;
	}
}
