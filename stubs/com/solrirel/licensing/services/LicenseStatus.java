package com.solrirel.licensing.services;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

/**
 * Stand-in for the online licence engine's status codes, which no registry serves: only the
 * members the online key backend calls. Every code reads as "server not available".
 */
public enum LicenseStatus {

	SERVER_NOT_AVAILABLE(Messages.LicenseDialog_license_server_is_not_available),
	/** The licence is taken: all seats of a floating key, or another computer for a seat key. */
	STATUS_M115(Messages.LicenseDialog_all_slots_occupied);

	static final int SERVER_NOT_AVAILABLE_CODE = -1;

	private final ITranslationKey messageKey;

	LicenseStatus(ITranslationKey messageKey) {
		this.messageKey = messageKey;
	}

	public static LicenseStatus fromCode(int code) {
		return SERVER_NOT_AVAILABLE;
	}

	public boolean isOk() {
		return false;
	}

	public boolean isExpired() {
		return false;
	}

	public ITranslationKey getMessageKey() {
		return messageKey;
	}
}
