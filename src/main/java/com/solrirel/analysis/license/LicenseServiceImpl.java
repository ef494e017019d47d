/*
 * Answers license questions for the application by wrapping the backend and session of the
 * LicenseManager singleton, and hands License2 snapshots to the listener given at construction.
 * The core is buildLicenseStatus. It picks the active key, with a configured key winning over the
 * stored one, and re-applies that key when the backend reports a license. It then maps the
 * backend's raw status into a LicenseState builder and, only for an ok status, fills in details
 * through lenient getters. fetchLicense, activateLicense and installLicenseKey all build their
 * result through it. The static initialized flag gates every session call: submitting a request
 * and recording feature usage.
 */
package com.solrirel.analysis.license;

import com.solrirel.LicenseConfig;
import com.solrirel.api.server.ServerResponse;
import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;
import com.solrirel.licensing.LicenseLookup;
import com.solrirel.licensing.LicenseTypeUtil;
import com.solrirel.licensing.services.LicenseAttribute;
import com.solrirel.licensing.services.LicenseEngineException;
import com.solrirel.licensing.services.LicenseInfo;
import com.solrirel.licensing.services.LicenseManager;
import com.solrirel.licensing.services.LicenseRequest;
import com.solrirel.licensing.services.LicenseStatus;
import com.solrirel.logging.ErrorReporter;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

final class LicenseServiceImpl implements LicenseService {

	/**
	 * Shared by all instances; while it is false, updateLicenseSession and recordFeatureUsage
	 * return at once without touching the session.
	 */
	private static boolean initialized = false;

	private LicenseManager licenseEngine = LicenseManager.getInstance();
	/**
	 * Receives the snapshots published by fetchLicense and installLicenseKey.
	 */
	private Consumer<License2> listener;

	public LicenseServiceImpl(Consumer<License2> listener) {
		this.listener = listener;
	}

	/**
	 * With notifyWhenInvalid true, an invalid snapshot is returned but not published; with it
	 * false, every snapshot is published.
	 */
	@Override
	public License2 fetchLicense(boolean notifyWhenInvalid) {
		License2 status = buildLicenseStatus();
		if (status.isValid() || !notifyWhenInvalid) {
			listener.accept(status);
		}
		return status;
	}

	/**
	 * Only the engine exception's message is carried over into the LicenseException.
	 */
	@Override
	public void setLicenseProperty(String key, String value) throws LicenseException {
		try {
			licenseEngine.getBackend().storeProperty(key, value);
		} catch (LicenseEngineException e) {
			throw new LicenseException(e.getMessage());
		}
	}

	@Override
	public final boolean hasFeature(Feature feature) {
		return checkFeature(feature);
	}

	/**
	 * While the backend failure count is below 10, the current key is stored again before the
	 * count is read: a count of 9 re-stores, a count of 10 skips. A positive count means the
	 * feature is present, and any engine exception counts as absent.
	 */
	private boolean checkFeature(Feature feature) {
		try {
			if (licenseEngine.getBackend().getFailureCount() < 10) {
				String key = licenseEngine.getBackend().getLicenseKey();
				licenseEngine.getBackend().storeKey(key, "", ""); //$NON-NLS-1$ //$NON-NLS-2$
			}

			return licenseEngine.getBackend().countFeature(feature.name()) > 0;
		} catch (LicenseEngineException e) {
			return false;
		}
	}

	/**
	 * When the feature's count is positive, the process ends: System.exit in finally runs even if
	 * Platform.exit throws, after the throwable is reported. Engine errors are swallowed and the
	 * process continues.
	 */
	private void exitIfMudkka() {
		try {
			if (licenseEngine.getBackend().countFeature(Feature.MUDKKA.name()) > 0) {
				try {
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0);
				}
			}
		} catch (LicenseEngineException ex) {
			// ignored
		}

	}

	@Override
	public boolean isValid() {
		return licenseEngine.getBackend().isLicensed(0, 0);
	}

	/**
	 * If the first read fails, the result of decryptOrExit is stored under the key and the read is
	 * retried once. If the retry also fails, the exception's localized message is returned in
	 * place of a value.
	 */
	@Override
	public String lookupLicenseProperty(String key) {
		try {
			return licenseEngine.getBackend().readKey(key, "", ""); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (LicenseEngineException ex) {
			licenseEngine.getBackend().storeProperty(key, LocalFileEncryptionUtil.decryptOrExit("")); //$NON-NLS-1$
			try {
				return licenseEngine.getBackend().readKey(key, "", ""); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (LicenseEngineException ex1) {
				return ex1.getLocalizedMessage();
			}
		}
	}

	/**
	 * A valid status activates its key. The response is a success whether or not the status was
	 * valid, and only an engine exception yields a failed response carrying its message.
	 */
	@Override
	public final ServerResponse activateLicense() {
		try {
			final License2 status = buildLicenseStatus();
			if (status.isValid()) {
				String licenseKey = status.getKey();
				licenseEngine.getBackend().activateKey(licenseKey);
				return new ServerResponse(true, null);
			} else {
				return new ServerResponse(true, null);
			}
		} catch (LicenseEngineException ex) {
			return new ServerResponse(false, ex.getMessage());
		}
	}

	private License2 buildLicenseStatus() {
		LicenseState.Builder status = new LicenseState.Builder();
		try {
			// a configured license key takes precedence over the stored one
			final String currentLicenseKey = LicenseConfig.LICENSE_KEY.isDefined()
					? LicenseConfig.LICENSE_KEY.getValue()
					: licenseEngine.getBackend().getLicenseKey();
			status.setKey(currentLicenseKey);
			// applyLicenseKey throws if the stored key does not read back unchanged, so that case
			// ends in the catch below with a not-ok status.
			if (licenseEngine.getBackend().isLicensed(0, 0)) {
				if (currentLicenseKey != null) {
					applyLicenseKey(currentLicenseKey);
				}
			}

			final LicenseStatus licenseStatus = LicenseStatus
					.fromRaw(licenseEngine.getBackend().getRawStatus());

			status.setOk(licenseStatus.isOk());

			// For a floating key, STATUS_M115 means every slot is taken. For any other key type,
			// the same status means the key is active on another computer.
			if (!licenseStatus.isOk()) {
				status.setErrorDetail(licenseStatus.getMessage());
				boolean floating = LicenseTypeUtil.typeOf(currentLicenseKey) == LicenseTypeUtil.LicenseType.SOLRIREL4_FLOATING;
				if (floating) {
					status.setFloating(true);
					if (licenseStatus == LicenseStatus.STATUS_M115) {
						status.setMessage(Messages.LicenseDialog_all_slots_occupied);
						status.setSlotsFull(true);
					} else {
						status.setMessage(licenseStatus.getDescription());
						status.setSlotsFull(false);
					}
				} else {
					status.setFloating(false);
					if (licenseStatus == LicenseStatus.STATUS_M115) {
						status.setActivatedElsewhere(true);
						status.setMessage(Messages.LicenseDialog_activated_on_another_computer);
					} else {
						status.setMessage(licenseStatus.getDescription());
					}
				}
			}

			// Details are filled in only for a non-blank key with an ok status, so a failing or
			// keyless status carries just its message fields.
			if (StringUtils.isNotBlank(currentLicenseKey) && licenseStatus.isOk()) {
				status.setSeats(licenseEngine.getBackend().getSeats());

				final LicenseInfo licenseInfo = licenseEngine.getBackend().getLicenseInfo();
				status.setInfo(licenseInfo);
				status.setFloating(licenseInfo.isFloating());

				status.setInfo(licenseEngine.getBackend().getDefaultInfo());

				// Each lenient getter that throws leaves its field unset. Expiry is read as epoch
				// seconds in UTC, while the next three values are offsets from now: an issued
				// value of 3600 becomes one hour after the current time.
				safeGetInteger(licenseEngine.getBackend()::getExpiryEpoch, true).map(this::epochToDateTime).ifPresent(status::setExpiry);
				safeGetString(licenseEngine.getBackend()::getProductName, true).ifPresent(status::setProduct);
				safeGetString(licenseEngine.getBackend()::getVersionInfo, true).ifPresent(status::setVersion);

				safeGetInteger(licenseEngine.getBackend()::getIssuedSeconds, true).map(this::secondsFromNow).ifPresent(status::setIssued);
				safeGetInteger(licenseEngine.getBackend()::getFailureCount, true).map(this::secondsFromNow).ifPresent(status::setMaintenanceEnd);
				safeGetInteger(licenseEngine.getBackend()::getMaintenanceSeconds, true).map(this::secondsFromNow).ifPresent(status::setTrialEnd);

				// These getters rethrow, so a failed seat-limit read also skips the trial-days
				// read, and the snapshot is marked partial.
				try {
					safeGetInteger(licenseEngine.getBackend()::getSeatLimit, false).ifPresent(status::setSeatLimit);
					safeGetInteger(licenseEngine.getBackend()::getTrialDays, false).ifPresent(status::setTrialDays);
				} catch (LicenseEngineException ex) {
					status.setPartial(true);
				}

				// A blank attribute becomes a translated default and any other value is trimmed. A
				// null value produces an empty Optional, so the field stays unset.
				safeGetString(() -> licenseEngine.getBackend().getAttribute(LicenseAttribute.LICENSE_TYPE.name()), true)
						.map(value -> StringUtils.isBlank(value)
								? Messages.LicenseDialog_solrirel_license.translation()
								: value.trim())
						.ifPresent(status::setLicenseType);
				safeGetString(() -> licenseEngine.getBackend().getAttribute(LicenseAttribute.LICENSEE.name()), true)
						.map(value -> StringUtils.isBlank(value) ? Messages.common_you.translation()
								: value.trim())
								.ifPresent(status::setLicensee);
			}

			return status.build();
		} catch (LicenseEngineException ex) {
			status.setOk(false);
			// Retryable is set only for that single engine error code; every other engine error is
			// final.
			status.setRetryable(ex.getErrorCode() == -1094);
			status.setMessage(Messages.UNTRANSLATED(ex.getMessage()));

			return status.build();
		}
	}

	/**
	 * LicenseEngineException must be unchecked, because Supplier.get declares none. A null result
	 * becomes an empty Optional, and an exception is swallowed only when lenient is true.
	 */
	private Optional<String> safeGetString(Supplier<String> supplier, boolean lenient) {
		try {
			return Optional.ofNullable(supplier.get());
		} catch (LicenseEngineException e) {
			if (lenient) {
				return Optional.empty();
			} else {
				throw e;
			}
		}
	}

	private Optional<Integer> safeGetInteger(Supplier<Integer> supplier, boolean lenient) {
		try {
			return Optional.ofNullable(supplier.get());
		} catch (LicenseEngineException e) {
			if (lenient) {
				return Optional.empty();
			} else {
				throw e;
			}
		}
	}

	/**
	 * Uses the local clock, so a negative value gives a time in the past.
	 */
	private LocalDateTime secondsFromNow(int seconds) {
		return LocalDateTime.now().plusSeconds(seconds);
	}

	/**
	 * The epoch is read as whole seconds at offset UTC, with nanoseconds fixed at zero.
	 */
	private LocalDateTime epochToDateTime(int epoch) {
		return LocalDateTime.ofEpochSecond(epoch, 0, ZoneOffset.UTC);
	}

	/**
	 * Stores the key and reads it back; only a matching read-back goes on to refresh the session.
	 */
	private void applyLicenseKey(String licenseKey) {
		assert licenseKey != null;
		licenseEngine.getBackend().storeKey(licenseKey, "", ""); //$NON-NLS-1$ //$NON-NLS-2$

		if (!licenseKey.equals(licenseEngine.getBackend().getLicenseKey())) {
			throw LicenseEngineException.create(Messages.LicenseDialog_license_could_not_be_changed);
		}

		updateLicenseSession();
	}

	/**
	 * The request is submitted only when initialized is true and the backend reports a license. A
	 * missing user name becomes "*", and slot 0 is selected before the submit. Any exception is
	 * reported and never reaches the caller.
	 */
	private void updateLicenseSession() {

		if (!initialized) {
			return;
		}

		try {
			if (licenseEngine.getBackend().isLicensed(0, 0)) {
				String language = AppContext.getInstance().getLocale().getLanguage().getCode();
				String user = new LicenseLookup().findUserName().orElse("*"); //$NON-NLS-1$

				LicenseRequest request = LicenseRequest.builder().withUser(user)
						.withLanguage(language)
						.withVersion("4.1.2.1") //$NON-NLS-1$
						.build();
				licenseEngine.getSession().setSlot(0);
				licenseEngine.getSession().submit(request);
			}
		} catch (Exception e) {
			ErrorReporter.report(e);
		}
	}

	/**
	 * Acts only for a non-blank key whose info is non-null and floating and whose key type is
	 * floating. Engine errors are logged, not thrown.
	 */
	@Override
	public void releaseFloatingLicense() {
		try {
			String key = licenseEngine.getBackend().getLicenseKey();
			if (StringUtils.isNotBlank(key)) {
				LicenseInfo licInfo = licenseEngine.getBackend().getLicenseInfo();
				boolean isFloating = licInfo != null && licInfo.isFloating();
				if (isFloating) {
					final LicenseTypeUtil.LicenseType type = LicenseTypeUtil.typeOf(key);
					licenseEngine.getBackend().getVersionInfo();
					if (type == LicenseTypeUtil.LicenseType.SOLRIREL4_FLOATING) {
						licenseEngine.getBackend().activateKey(key);
					}
				}

			}
		} catch (LicenseEngineException e) {
			ErrorReporter.log(e);
		}
	}

	/**
	 * The isLicensed result is discarded. A failure in applyLicenseKey propagates to the caller
	 * before the listener is notified.
	 */
	@Override
	public void installLicenseKey(String licenseKey) {
		licenseEngine.getBackend().isLicensed(0, 0);
		applyLicenseKey(licenseKey);
		listener.accept(buildLicenseStatus());
	}

	/**
	 * Checks the feature out and back in under the current session id, passing the same
	 * one-element array, set to zero, to both calls. A failed check-out is logged, but the
	 * check-in is still attempted.
	 */
	@Override
	public void recordFeatureUsage(Feature feature) {
		if (!initialized) {
			return;
		}

		String version = licenseEngine.getSessionInfo().getSessionId();
		long[] usageCount = new long[1];
		usageCount[0] = 0;

		try {
			licenseEngine.getSession().checkOut(version, feature.name(), null, usageCount);
		} catch (LicenseEngineException e) {
			ErrorReporter.log(e);
		}

		try {
			licenseEngine.getSession().checkIn(version, feature.name(), null, usageCount);
		} catch (LicenseEngineException e) {
			// check-in failures are ignored
		}
	}
}
