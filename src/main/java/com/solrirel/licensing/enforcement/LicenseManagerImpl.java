/*
 * Adapts a licensing service singleton to the application's LicenseManager interface by reading
 * the session's stored or overridden key, status code and license attributes into a License2
 * snapshot built with LicenseHost.Builder. Snapshots are pushed to the consumer given at
 * construction, from fetchLicense and installLicense. Installing a key writes it to the session,
 * reads it back to confirm it was kept, then rebuilds and publishes state. Other methods read or
 * store session values, check feature counts, and release floating seats. Most service exceptions
 * become false, empty or message results instead of propagating.
 */
package com.solrirel.licensing.enforcement;

import com.solrirel.LicenseConfig;
import com.solrirel.api.server.ServerResponse;
import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;
import com.solrirel.licensing.LicenseLookup;
import com.solrirel.licensing.LicenseTypes;
import com.solrirel.licensing.services.LicenseAttribute;
import com.solrirel.licensing.services.LicenseInfo;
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

final class LicenseManagerImpl implements LicenseManager {

	/**
	 * Every method asks this service for its session through getSession() on each use instead of
	 * holding a session reference.
	 */
	private com.solrirel.licensing.services.LicenseManager licenseSdk;
	/**
	 * Receives published snapshots; it is called from fetchLicense and installLicense, not from
	 * buildLicenseState itself.
	 */
	private Consumer<License2> licenseListener;

	public LicenseManagerImpl(Consumer<License2> listener) {
		this.licenseSdk = com.solrirel.licensing.services.LicenseManager.getInstance();
		this.licenseListener = listener;
	}

	/**
	 * Builds a fresh snapshot on each call; with onlyIfValid true an invalid snapshot is still
	 * returned but the listener is not notified, while false notifies it in every case.
	 */
	@Override
	public License2 fetchLicense(boolean onlyIfValid) {
		License2 license = this.buildLicenseState();
		if (license.isValid() || !onlyIfValid) {
			licenseListener.accept(license);
		}

		return license;
	}

	/**
	 * Converts the service's exception into the application's LicenseException, keeping only its
	 * message.
	 */
	@Override
	public void saveLicenseKey(String productKey, String key) throws LicenseException {
		try {
			licenseSdk.getSession().storeValue(productKey, key);
		} catch (com.solrirel.licensing.services.LicenseException ex) {
			throw new LicenseException(ex.getMessage());
		}
	}

	/**
	 * Gates sendHeartbeat and recordFeatureUsage; while it is false both return before touching
	 * the usage service.
	 */
	private static boolean enabled = false;

	@Override
	public final boolean isFeatureEnabled(Feature feature1) {
		return checkFeature(feature1);
	}

	/**
	 * A feature counts as enabled when the session reports a count above zero for the enum
	 * constant's name; any service exception gives false. Before reading the count, the stored key
	 * is written back when fewer than 10 seconds remain.
	 */
	private boolean checkFeature(Feature feature1) {
		try {
			if (licenseSdk.getSession().getRemainingSeconds() < 10) {
				String key = licenseSdk.getSession().getStoredKey();
				licenseSdk.getSession().writeValue(key, "", "");
			}
			return licenseSdk.getSession().getFeatureCount(feature1.name()) > 0;
		} catch (com.solrirel.licensing.services.LicenseException ex) {
			return false;
		}
	}

	private void exitIfRestricted() {
		try {
			if (licenseSdk.getSession().getFeatureCount(Feature.MUDKKA.name()) > 0) {
				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			}
		} catch (com.solrirel.licensing.services.LicenseException ex) {
		}
	}

	/**
	 * Asks the session directly without building a snapshot, so a service exception is not caught
	 * here.
	 */
	@Override
	public boolean isLicenseValid() {
		return licenseSdk.getSession().isValid(0, 0);
	}

	/**
	 * On a failed read, stores a default value under the same code and retries once; a second
	 * failure returns the exception's localized message in place of a value.
	 */
	@Override
	public String lookupValue(String productCode) {
		try {
			return licenseSdk.getSession().readValue(productCode, "", "");
		} catch (com.solrirel.licensing.services.LicenseException ex) {
			// store a default value and try reading once more
			licenseSdk.getSession().storeValue(productCode, LocalFileEncryptionUtil.decryptOrExit(""));
			try {
				return licenseSdk.getSession().readValue(productCode, "", "");
			} catch (com.solrirel.licensing.services.LicenseException ex2) {
				return ex2.getLocalizedMessage();
			}
		}
	}

	/**
	 * Both valid and invalid licenses give a success response; a valid one first has its floating
	 * seat released by key. Since buildLicenseState catches service exceptions itself, the failure
	 * response comes from releaseFloating.
	 */
	@Override
	public final ServerResponse validateLicense() {
		try {
			License2 license = this.buildLicenseState();
			if (license.isValid()) {
				String key = license.getLicenseKey();
				licenseSdk.getSession().releaseFloating(key);
				return new ServerResponse(true, null);
			}
			return new ServerResponse(true, null);
		} catch (com.solrirel.licensing.services.LicenseException e) {
			return new ServerResponse(false, e.getMessage());
		}
	}

	/**
	 * A key override from configuration wins over the session's stored key. Any service exception,
	 * including the mismatch thrown by applyLicenseKey, lands in the outer catch and yields a
	 * not-ok snapshot.
	 */
	private License2 buildLicenseState() {
		final LicenseHost.Builder stateBuilder = new LicenseHost.Builder();

		try {
			final String licenseKey;
			if (LicenseConfig.LICENSE_KEY.isOverridden()) {
				licenseKey = LicenseConfig.LICENSE_KEY.getOverrideValue();
			} else {
				licenseKey = licenseSdk.getSession().getStoredKey();
			}
			stateBuilder.setLicenseKey(licenseKey);

			// Re-applies the key only when the session already reports validity and a key exists;
			// this can throw and also sends a heartbeat.
			if (licenseSdk.getSession().isValid(0, 0) && licenseKey != null) {
				applyLicenseKey(licenseKey);
			}

			final LicenseStatus status = LicenseStatus.fromCode(licenseSdk.getSession().getStatusCode());
			stateBuilder.setOk(status.isOk());

			// Status M115 is reported per key type: for a floating key it means all slots are
			// taken, for any other key that the license is active on another computer.
			if (!status.isOk()) {
				stateBuilder.setErrorType(status.getErrorType());
				if (LicenseTypes
						.parseType(licenseKey) == LicenseTypes.LicenseType.SOLRIREL4_FLOATING) {
					stateBuilder.setFloating(true);
					if (status == LicenseStatus.STATUS_M115) {
						stateBuilder.setMessage(Messages.LicenseDialog_all_slots_occupied);
						stateBuilder.setFloatingFull(true);
					} else {
						stateBuilder.setMessage(status.getMessage());
						stateBuilder.setFloatingFull(false);
					}
				} else {
					stateBuilder.setFloating(false);
					if (status == LicenseStatus.STATUS_M115) {
						stateBuilder.setActivatedElsewhere(true);
						stateBuilder.setMessage(Messages.LicenseDialog_activated_on_another_computer);
					} else {
						stateBuilder.setMessage(status.getMessage());
					}
				}
			}

			// Details are filled only for an ok status with a non-blank key; each optional read
			// that fails or returns null simply leaves that builder field unset.
			if (StringUtils.isNotBlank(licenseKey) && status.isOk()) {
				stateBuilder.setProductId(licenseSdk.getSession().getProductId());

				final LicenseInfo licenseInfo = licenseSdk.getSession().getLicenseInfo();
				stateBuilder.setLicenseInfo(licenseInfo);
				// Overrides the floating flag with what the license info reports.
				stateBuilder.setFloating(licenseInfo.isFloating());
				stateBuilder.setLicenseDetails(licenseSdk.getSession().getLicenseDetails());

				// Expiry is an absolute epoch in UTC, while support, grace and renewal values
				// below are offsets from the local clock, e.g. a remaining value of 3600 gives now
				// plus one hour.
				getOptionalInt(licenseSdk.getSession()::getExpiryEpoch, true)
						.map(this::epochToDateTime)
						.ifPresent(stateBuilder::setExpiresAt);

				getOptionalString(licenseSdk.getSession()::getVendor, true)
						.ifPresent(stateBuilder::setVendor);

				getOptionalString(licenseSdk.getSession()::getPlanName, true)
						.ifPresent(stateBuilder::setPlanName);

				getOptionalInt(licenseSdk.getSession()::getSupportExpiryEpoch, true)
						.map(this::secondsFromNow)
						.ifPresent(stateBuilder::setSupportExpires);

				getOptionalInt(licenseSdk.getSession()::getRemainingSeconds, true)
						.map(this::secondsFromNow)
						.ifPresent(stateBuilder::setGraceEnds);

				getOptionalInt(licenseSdk.getSession()::getRenewalSeconds, true)
						.map(this::secondsFromNow)
						.ifPresent(stateBuilder::setRenewalDate);

				// Seat counts use ignoreErrors false, so a failure on either rethrows here and
				// marks the snapshot partial; a failure on the maximum also skips the used count.
				try {
					getOptionalInt(licenseSdk.getSession()::getMaxSeats, false)
							.ifPresent(stateBuilder::setMaxSeats);

					getOptionalInt(licenseSdk.getSession()::getUsedSeats, false)
							.ifPresent(stateBuilder::setUsedSeats);
				} catch (com.solrirel.licensing.services.LicenseException e) {
					stateBuilder.setPartial(true);
				}

				// A blank type falls back to the translated default product name and a blank
				// licensee to the translated word for the user; non-blank values are trimmed.
				getOptionalString(() -> licenseSdk.getSession().getLicenseValue(LicenseAttribute.LICENSE_TYPE.name()), true)
						.map(value -> StringUtils.isBlank(value) ? Messages.LicenseDialog_solrirel_license.translation() : value.trim())
						.ifPresent(stateBuilder::setProductName);

				getOptionalString(() -> licenseSdk.getSession().getLicenseValue(LicenseAttribute.LICENSEE.name()), true)
						.map(value -> StringUtils.isBlank(value) ? Messages.common_you.translation() : value.trim())
						.ifPresent(stateBuilder::setLicenseeName);
			}

			return stateBuilder.build();
		} catch (com.solrirel.licensing.services.LicenseException e) {

			// Only error code -1094 marks the snapshot as rejected; the raw message is passed
			// through untranslated.
			stateBuilder.setOk(false);
			stateBuilder.setRejected(e.getErrorCode() == -1094);
			stateBuilder.setMessage(Messages.UNTRANSLATED(e.getMessage()));

			return stateBuilder.build();
		}

	}

	/**
	 * A null result becomes empty; a service exception becomes empty when ignoreErrors is true,
	 * otherwise it is rethrown to the caller's catch.
	 */
	private Optional<String> getOptionalString(Supplier<String> value, boolean ignoreErrors) {
		try {
			return Optional.ofNullable(value.get());
		} catch (com.solrirel.licensing.services.LicenseException e) {
			if (ignoreErrors) {
				return Optional.empty();
			} else {
				throw e;
			}
		}
	}

	/**
	 * Returning empty for a null Integer keeps the mapped secondsFromNow and epochToDateTime calls
	 * from unboxing null.
	 */
	private Optional<Integer> getOptionalInt(Supplier<Integer> value, boolean ignoreErrors) {
		try {
			return Optional.ofNullable(value.get());
		} catch (com.solrirel.licensing.services.LicenseException e) {
			if (ignoreErrors) {
				return Optional.empty();
			} else {
				throw e;
			}
		}
	}

	/**
	 * Uses the local wall clock, e.g. 86400 seconds gives the same time tomorrow.
	 */
	private LocalDateTime secondsFromNow(int seconds) {
		return LocalDateTime.now().plusSeconds(seconds);
	}

	/**
	 * Reads the value as seconds since the epoch in UTC, e.g. 0 gives midnight on the first day of
	 * 1970.
	 */
	private LocalDateTime epochToDateTime(int seconds) {
		return LocalDateTime.ofEpochSecond(seconds, 0, ZoneOffset.UTC);
	}

	/**
	 * The read-back comparison detects a session that did not keep the written key; the exception
	 * is thrown before any heartbeat.
	 */
	private void applyLicenseKey(String licenseKey) {
		assert licenseKey != null;

		licenseSdk.getSession().writeValue(licenseKey, "", "");

		if (!licenseKey.equals(licenseSdk.getSession().getStoredKey())) {
			throw com.solrirel.licensing.services.LicenseException.fromMessage(Messages.LicenseDialog_license_could_not_be_changed);
		}

		sendHeartbeat();
	}

	/**
	 * Sends the UI language code and the user id, or "*" when none is found; every exception is
	 * reported rather than thrown, so a heartbeat never aborts key installation.
	 */
	private void sendHeartbeat() {
		if (!enabled) {
			return;
		}
		try {
			if (licenseSdk.getSession().isValid(0, 0)) {
				String locale = AppContext.getInstance().getLocale().getLanguage().getCode();
				String userId = new LicenseLookup().findUserId().orElse("*");

				LicenseRequest request = LicenseRequest.builder()
						.withUserId(userId)
						.withLanguage(locale)
						.withVersion("4.1.2.1")
						.build();

				licenseSdk.getUsageService().setRetryCount(0);
				licenseSdk.getUsageService().sendRequest(request);
			}
		} catch (Exception t) {
			ErrorReporter.report(t);
		}
	}

	/**
	 * Releases a seat only when the stored key is non-blank, the license info says floating and
	 * the key parses as the floating type; service errors are logged.
	 */
	@Override
	public void releaseFloatingLicense() {
		try {
			String key = licenseSdk.getSession().getStoredKey();
			if (StringUtils.isNotBlank(key)) {
				LicenseInfo licenseInfo = licenseSdk.getSession().getLicenseInfo();
				if (licenseInfo != null && licenseInfo.isFloating()) {
					LicenseTypes.LicenseType licenseType = LicenseTypes.parseType(key);
					licenseSdk.getSession().getPlanName();
					if (licenseType == LicenseTypes.LicenseType.SOLRIREL4_FLOATING) {
						licenseSdk.getSession().releaseFloating(key);
					}
				}
			}

		} catch (com.solrirel.licensing.services.LicenseException t) {
			ErrorReporter.log(t);
		}
	}

	/**
	 * Exceptions from applyLicenseKey propagate, so the listener is notified only after the key
	 * was written and confirmed.
	 */
	@Override
	public void installLicense(String key) {
		licenseSdk.getSession().isValid(0, 0);
		applyLicenseKey(key);
		licenseListener.accept(buildLicenseState());
	}

	/**
	 * Records and then releases usage for the feature under the same session id and one-element
	 * resource array; the release is attempted even when recording failed, whose error is logged
	 * while a release error is ignored.
	 */
	@Override
	public void recordFeatureUsage(Feature feature1) {
		if (!enabled) {
			return;
		}
		String sessionId = licenseSdk.getSessionInfo().getSessionId();
		long[] resource = new long[1];
		resource[0] = 0;
		try {
			licenseSdk.getUsageService().recordUsage(sessionId,
					feature1.name(), null, resource);
		} catch (com.solrirel.licensing.services.LicenseException t) {
			ErrorReporter.log(t);
		}
		try {
			licenseSdk.getUsageService().releaseUsage(sessionId,
					feature1.name(), null, resource);
		} catch (com.solrirel.licensing.services.LicenseException t) {
		}
	}
}
