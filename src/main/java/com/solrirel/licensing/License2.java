package com.solrirel.licensing;

import com.solrirel.common.i18n.ITranslationKey;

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

	/** What the licence dialog says about the licence's state (a refusal's reason), or null. */
	default ITranslationKey getMessage() {
		return null;
	}

	/** The licence's name in the licence dialog, or null. */
	default String getTitle() {
		return null;
	}

	default String getKey() {
		return null;
	}

	/** The e-mail address of a registration that waits for its confirmation, or null. */
	default String getEmail() {
		return null;
	}

	default boolean isConfirmEmail() {
		return false;
	}

	default boolean isSeatRequired() {
		return false;
	}

	default boolean isBlocked() {
		return false;
	}

	/**
	 * Whether the licence itself names the feature. A licence that names none leaves the answer to
	 * the backend that reported it.
	 */
	default boolean hasFeature(Feature feature) {
		return false;
	}
}
