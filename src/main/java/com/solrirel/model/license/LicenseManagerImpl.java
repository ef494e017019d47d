/*
 * Wraps the licensing service's session to build license models, store keys and record feature
 * use. loadLicense takes the key from the app property if set, otherwise from the store. It saves
 * the key when the store reports valid, validates it, and fills a LicenseModel builder with status
 * and error text, plus details on success. refreshLicense and updateLicense hand that model to the
 * listener given at construction, while activate and checkFloatingLicense persist the key. The
 * static enabled flag gates feature-store registration and usage recording.
 */
package com.solrirel.model.license;

import com.solrirel.AppProperty;
import com.solrirel.api.server.ServerResponse;
import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.LicenseLookup;
import com.solrirel.licensing.LicenseTypes;
import com.solrirel.licensing.LicenseTypes.LicenseType;
import com.solrirel.licensing.services.LicenseAttribute;
import com.solrirel.licensing.services.LicenseException;
import com.solrirel.licensing.services.LicenseInfo;
import com.solrirel.licensing.services.LicenseRequest;
import com.solrirel.logging.ErrorReporter;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

final class LicenseManagerImpl implements LicenseManager {

	/**
	 * Singleton licensing session; every store and feature-store call in this class goes through
	 * it.
	 */
	private com.solrirel.licensing.services.LicenseManager session = com.solrirel.licensing.services.LicenseManager
			.getInstance();

	/**
	 * Static, so it is shared by all instances; while false, syncLicenseDetails and
	 * recordFeatureUse return at once.
	 */
	private static boolean enabled = false;

	/**
	 * Receives each model from refreshLicense and updateLicense; a null consumer would fail on the
	 * first accept.
	 */
	private Consumer<com.solrirel.licensing.License2> listener;

	public LicenseManagerImpl(Consumer<com.solrirel.licensing.License2> license) {
		this.listener = license;
	}

	/** an unlicensed result only reaches the listener when the flag is false */
	@Override
	public com.solrirel.licensing.License2 refreshLicense(boolean forceInformListeners) {
		com.solrirel.licensing.License2 license = loadLicense();
		// A licensed model is always passed on, whatever the flag.
		if (license.isLicensed() || !forceInformListeners) {
			listener.accept(license);
		}
		return license;
	}

	@Override
	public void setValue(String key, String value) throws com.solrirel.licensing.LicenseException {
		try {
			session.getStore().setValue(key, value);
		} catch (LicenseException e) {
			// Only the message is carried over into the licensing-package exception; the cause is
			// dropped.
			throw new com.solrirel.licensing.LicenseException(e.getMessage());
		}
		return;
	}

	@Override
	public final boolean isFeatureEnabled(Feature feature) {

		return checkFeature(feature);
	}

	private boolean checkFeature(Feature feature) {
		try {
			// When the store reports fewer than 10 slots, its current key is stored again before
			// the count is read.
			if (session.getStore().getSlots() < 10) {
				String hash = session.getStore().getKey();
				session.getStore().store(hash, "", "");
			}
			return session.getStore().countFeature(feature.name()) > 0;
		} catch (LicenseException e) {
			// Any store error counts as the feature being off, so callers never see an exception.
			return false;
		}
	}

	private void exitOnFeature() {
		try {
			if (session.getStore().countFeature(Feature.MUDKKA.name()) > 0) {
				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			}
		} catch (LicenseException e) {
		}
	}

	@Override
	public boolean isValid() {
		return session.getStore().checkValid(0L, 0L);
	}

	/** retrieves given value from license. Generates own key if it is not found */
	@Override
	public String lookupValue(String key) {
		try {
			// On a first failure a value is written for the key and the read is retried once; if
			// that also fails, the exception's message text is returned in place of the value.
			return session.getStore().getValue(key, "", "");
		} catch (LicenseException e) {
			// generate key
			session.getStore().setValue(key, LocalFileEncryptionUtil.decryptOrExit(""));
			try {
				return session.getStore().getValue(key, "", "");
			} catch (LicenseException e1) {
				return e1.getLocalizedMessage();
			}
		}
	}

	@Override
	public final ServerResponse activate() {
		try {
			com.solrirel.licensing.License2 license = loadLicense();
			// Both branches report success; a failure response comes only from the catch, because
			// loadLicense handles its own license errors.
			if (license.isLicensed()) {
				String hash = license.getKey();
				session.getStore().persist(hash);
				return new ServerResponse(true, null);
			} else {
				return new ServerResponse(true, null);
			}
		} catch (LicenseException e) {
			return new ServerResponse(false, e.getMessage());
		}
	}

	/** retrieves license info from the license store */
	private com.solrirel.licensing.License2 loadLicense() {
		LicenseModel.Builder builder = new LicenseModel.Builder();
		try {
			String hash = AppProperty.LICENSE_KEY.isSet() ? AppProperty.LICENSE_KEY.get()
					: session.getStore().getKey();
			builder.http(hash);
			// saveLicenseKey can throw here, which skips validation and lands in the catch below,
			// marking the model invalid.
			if (session.getStore().checkValid(0L, 0L) && hash != null) {
				saveLicenseKey(hash);
			}
			com.solrirel.licensing.services.LicenseStatus status = com.solrirel.licensing.services.LicenseStatus
					.of(session.getStore().validate());
			builder.setValid(status.isOk());
			if (!status.isOk()) {
				builder.setErrorCode(status.getErrorCode());
				boolean floatingLicense = LicenseTypes.fromKey(hash) == LicenseType.SOLRIREL4_FLOATING;
				if (floatingLicense) {
					builder.setFloating(true);
					// STATUS_M115 is read by license type: all slots occupied for a floating key,
					// activated on another computer otherwise.
					if (status == com.solrirel.licensing.services.LicenseStatus.STATUS_M115) {
						builder.setErrorMessage(Messages.LicenseDialog_all_slots_occupied);
						builder.setSlotsFull(true);
					} else {
						builder.setErrorMessage(status.getMessage());
						builder.setSlotsFull(false);
					}
				} else {
					builder.setFloating(false);
					if (status == com.solrirel.licensing.services.LicenseStatus.STATUS_M115) {
						builder.setActivatedElsewhere(true);
						builder.setErrorMessage(Messages.LicenseDialog_activated_on_another_computer);
					} else {
						builder.setErrorMessage(status.getMessage());
					}
				}
			}
			// Details are read only for a non-blank key with an OK status, so a failed check
			// leaves these fields unset.
			if (StringUtils.isNotBlank(hash) && status.isOk()) {
				builder.setMaxUsers(session.getStore().getMaxUsers());
				LicenseInfo info = session.getStore().getLicenseInfo();
				builder.setInfo(info);
				builder.setFloating(info.isFloating());
				builder.setInfo(session.getStore().getDetails());
				// Calls with true turn a store error into an empty Optional, so each field is
				// simply skipped.
				optionalInt(session.getStore()::getFloatingExpiry, true).map(this::epochToDateTime)
						.ifPresent(builder::setStartDate);
				optionalString(session.getStore()::getSupportEmail, true).ifPresent(builder::setSupportEmail);
				optionalString(session.getStore()::getSupportUrl, true).ifPresent(builder::setSupportUrl);
				optionalInt(session.getStore()::getExpiresIn, true).map(this::expiresAt)
						.ifPresent(builder::setExpiresAt);
				optionalInt(session.getStore()::getSlots, true).map(this::expiresAt)
						.ifPresent(builder::setSlotExpiry);
				optionalInt(session.getStore()::getSessionExpiresIn, true).map(this::expiresAt)
						.ifPresent(builder::setSessionExpiry);
				// The counts use false so their errors are rethrown; either failure sets the
				// count-error flag instead of failing the whole load.
				try {
					optionalInt(session.getStore()::getFloatingCount, false)
							.ifPresent(builder::setFloatingCount);
					optionalInt(session.getStore()::getSessionCount, false)
							.ifPresent(builder::setSessionCount);
				} catch (LicenseException e) {
					builder.setCountError(true);
				}
				// A blank attribute falls back to a translated default; a null one leaves the
				// field unset.
				optionalString(() -> session.getStore().getAttribute(LicenseAttribute.LICENSE_TYPE.name()), true)
						.map(s -> StringUtils.isBlank(s) ? Messages.LicenseDialog_solrirel_license.translation()
								: s.trim())
						.ifPresent(builder::setProductName);
				optionalString(() -> session.getStore().getAttribute(LicenseAttribute.LICENSEE.name()), true)
						.map(s -> StringUtils.isBlank(s) ? Messages.common_you.translation() : s.trim())
						.ifPresent(builder::setLicensee);
			}
		} catch (LicenseException e) {
			builder.setValid(false);
			// Only the exception code -1094 sets the code-mismatch flag; any other code just gives
			// the invalid model its message.
			builder.setCodeMismatch(e.getCode() == -1094);
			builder.setErrorMessage(Messages.UNTRANSLATED(e.getMessage()));
		}
		return builder.build();
	}

	/**
	 * LicenseException must be unchecked to be thrown through Supplier.get. A null result gives an
	 * empty Optional. On error, true returns empty and false rethrows.
	 */
	private Optional<String> optionalString(Supplier<String> fn, boolean b) {
		try {
			return Optional.ofNullable(fn.get());
		} catch (LicenseException e) {
			if (b) {
				return Optional.empty();
			}
			throw e;
		}
	}

	private Optional<Integer> optionalInt(Supplier<Integer> fn, boolean b) {
		try {
			return Optional.ofNullable(fn.get());
		} catch (LicenseException e) {
			if (b) {
				return Optional.empty();
			}
			throw e;
		}
	}

	/**
	 * Adds a count of seconds to the local clock, e.g. 3600 gives one hour from now.
	 */
	private LocalDateTime expiresAt(int val) {
		return LocalDateTime.now().plusSeconds(val);
	}

	/**
	 * Reads the value as seconds since the epoch in UTC with zero nanoseconds, e.g. 86400 is one
	 * day after the epoch start.
	 */
	private LocalDateTime epochToDateTime(int epochBaseDate) {
		return LocalDateTime.ofEpochSecond(epochBaseDate, 0, ZoneOffset.UTC);
	}

	/** stores the key and fails if the store did not take it over */
	private void saveLicenseKey(final String key) {
		// The assert only runs with assertions enabled; otherwise a null key reaches store.
		assert key != null;
		session.getStore().store(key, "", "");
		// Reading the key back confirms the store accepted it; the thrown exception reaches the
		// caller.
		if (!key.equals(session.getStore().getKey())) {
			throw LicenseException.of(Messages.LicenseDialog_license_could_not_be_changed);
		}
		syncLicenseDetails();
	}

	/** registers a license request with the feature store when enabled */
	private void syncLicenseDetails() {
		// Errors below are reported, not thrown, so a failed registration never makes
		// saveLicenseKey fail.
		if (!enabled) {
			return;
		}
		try {
			if (session.getStore().checkValid(0L, 0L)) {
				String lang = AppContext.getInstance().getLocale().getLanguage().getCode();
				// The licensee falls back to "*" when the lookup finds none, and the language code
				// is sent as the request key.
				String user = new LicenseLookup().findLicensee().orElse("*");
				LicenseRequest request = LicenseRequest.builder().setUser(user).setKey(lang).setVersion("4.1.2.1")
						.build();
				// The feature count is set to 0 before the request is registered.
				session.getFeatureStore().setCount(0);
				session.getFeatureStore().register(request);
			}
		} catch (Exception ex) {
			ErrorReporter.report(ex);
		}
	}

	@Override
	public void checkFloatingLicense() {
		try {
			String hash = session.getStore().getKey();
			if (StringUtils.isNotBlank(hash)) {
				LicenseInfo info = session.getStore().getLicenseInfo();
				if (info != null && info.isFloating()) {
					LicenseType type = LicenseTypes.fromKey(hash);
					session.getStore().getSupportUrl();
					// Persisting needs both the store's floating flag and a floating key type.
					if (type == LicenseType.SOLRIREL4_FLOATING) {
						session.getStore().persist(hash);
					}
				}
			}
		} catch (LicenseException e) {
			ErrorReporter.reportError(e);
		}
	}

	@Override
	public void updateLicense(final String key) {
		session.getStore().checkValid(0L, 0L);
		// Errors from saveLicenseKey are not caught here, so on failure the listener is not told.
		saveLicenseKey(key);
		listener.accept(loadLicense());
	}

	@Override
	public void recordFeatureUse(Feature feature) {
		if (!enabled) {
			return;
		}
		String sessionId = session.getSessionInfo().getSessionId();
		// The same one-element array goes to both calls, so whatever consume writes into it
		// reaches release.
		final long[] id = { 0 };
		try {
			session.getFeatureStore().consume(sessionId, feature.name(), null, id);
		} catch (LicenseException e) {
			ErrorReporter.reportError(e);
		}
		// Release runs even when consume failed, and its own errors are ignored.
		try {
			session.getFeatureStore().release(sessionId, feature.name(), null, id);
		} catch (LicenseException e) {
		}
	}

}
