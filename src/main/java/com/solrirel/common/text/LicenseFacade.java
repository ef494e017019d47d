/*
 * Turns the license service held by LicenseManager into the LicenseApi calls. It reads key, status
 * and attribute values into a LicenseInfo.LicenseState builder and passes the resulting License2
 * to the listener given at construction. buildLicenseInfo is the central path; refreshLicense,
 * deactivateLicense and replaceLicenseKey all go through it. applyLicenseKey validates a key and
 * then, only while the static active flag is set, registers a usage session. Service exceptions
 * are mostly turned into return values, logged or ignored, while storeValue and replaceLicenseKey
 * pass failures on.
 */
package com.solrirel.common.text;

import com.solrirel.LicenseConfig;
import com.solrirel.api.server.ServerResponse;
import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseLookup;
import com.solrirel.licensing.LicenseTypes;
import com.solrirel.licensing.services.LicenseAttribute;
import com.solrirel.licensing.services.LicenseManager;
import com.solrirel.licensing.services.LicenseRequest;
import com.solrirel.licensing.services.LicenseServiceException;
import com.solrirel.licensing.services.LicenseStatus;
import com.solrirel.logging.ErrorReporter;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

final class LicenseFacade implements LicenseApi {
	/**
	 * Shared by all instances; syncLicenseSession and recordFeatureUsage return at once while it
	 * is false.
	 */
	private static boolean active = false;
	private LicenseManager licenseManager = LicenseManager.getInstance();
	/**
	 * Receives the License2 pushed by refreshLicense and replaceLicenseKey.
	 */
	private Consumer<License2> licenseListener;

	public LicenseFacade(Consumer<License2> licenseListener) {
		this.licenseListener = licenseListener;
	}

	@Override
	public License2 refreshLicense(boolean force) {
		License2 license = buildLicenseInfo();
		// The listener is notified when force is false, or when the built license reports
		// needsUpdate; a forced refresh of a license that needs no update returns it without
		// notifying.
		if (license.needsUpdate() || !force)
			licenseListener.accept(license);

		return license;
	}

	@Override
	public void storeValue(String key, String value) throws com.solrirel.licensing.LicenseException {
		try {

			licenseManager.getLicenseService().storeKey(key, value);
		} catch (LicenseServiceException e) {
			// Only the message is carried over into the API's exception; the service exception
			// itself is not attached.
			throw new com.solrirel.licensing.LicenseException(e.getMessage());
		}

	}

	@Override
	public final boolean hasFeature(Feature feature) {

		return checkFeature(feature);

	}

	private boolean checkFeature(Feature feature) {
		try {
			// With fewer than 10 seconds left, for example 5, the current key is validated again
			// before the level is read, so the check uses a fresh validation.
			if (this.licenseManager.getLicenseService().getRemainingSeconds() < 10) {

				String key = this.licenseManager.getLicenseService().getLicenseKey();
				this.licenseManager.getLicenseService().validate(key, StringUtils.EMPTY,
						StringUtils.EMPTY);
			}
			// A level above zero means available; any service exception during validation or
			// lookup yields false.
			return this.licenseManager.getLicenseService().getFeatureLevel(feature.name()) > 0;
		} catch (LicenseServiceException e) {
			return false;
		}
	}

	private void shutdownForFeature() {
		try {
			// When MUDKKA has a positive level, JavaFX is asked to exit and System.exit(0) runs in
			// finally whether or not that succeeds.
			boolean exit = this.licenseManager.getLicenseService().getFeatureLevel(com.solrirel.licensing.Feature.MUDKKA.name()) > 0;

			if (exit) {

				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.logError(t);
				} finally {
					System.exit(0);
				}
			}
		} catch (LicenseServiceException e) {
			// ignore the license is invalid
		}
	}

	@Override
	public boolean isLicenseValid() {
		return licenseManager.getLicenseService().isValidAt(0, 0);
	}

	@Override
	public String encryptValue(String key) {

		try {
			// On failure, a decrypted value is stored under the key and the lookup is tried once
			// more; if that also fails, the exception's localized message is returned in place of
			// a value.
			String retrieved = this.licenseManager.getLicenseService().resolve(key, StringUtils.EMPTY,
					StringUtils.EMPTY);
			return retrieved;

		} catch (LicenseServiceException firstTryException) {

			// decryptOrExit halts the JVM when decryption fails, so this step either stores a
			// value or ends the process.
			this.licenseManager.getLicenseService().storeKey(key,
					LocalFileEncryptionUtil.decryptOrExit(""));

			try {
				return licenseManager.getLicenseService().resolve(key, StringUtils.EMPTY,
						StringUtils.EMPTY);
			} catch (LicenseServiceException secondTryException) {
				return secondTryException.getLocalizedMessage();
			}
		}
	}

	@Override
	public final ServerResponse deactivateLicense() {

		try {
			var licenseInfo = this.buildLicenseInfo();
			// The service is asked to deactivate only when the built license needs an update;
			// otherwise success is reported without any service call.
			if (licenseInfo.needsUpdate()) {
				var licenseKey = licenseInfo.getLicenseKey();
				licenseManager.getLicenseService().deactivate(licenseKey);
				return new ServerResponse(true, null);
			} else
				return new ServerResponse(true, null);

		} catch (LicenseServiceException e) {
			return new ServerResponse(false, e.getMessage());
		}

	}

	private License2 buildLicenseInfo() {
		var builder = new LicenseInfo.LicenseState();

		try {
			// A configured key takes precedence over the key the service holds.
			String licenseKey = LicenseConfig.LICENSE_KEY.isSet() ? LicenseConfig.LICENSE_KEY.getValue()
					: this.licenseManager.getLicenseService().getLicenseKey();
			builder.setLicenseKey(licenseKey);

			var valid = licenseManager.getLicenseService().isValidAt(0, 0);

			// A mismatch raised by applyLicenseKey lands in the catch below and yields an invalid
			// license.
			if (valid && licenseKey != null) {
				this.applyLicenseKey(licenseKey);
			}

			// Status is read after the key has been applied, so it reflects that validation.
			var status = LicenseStatus.fromCode(licenseManager.getLicenseService().getStatusCode());
			builder.setValid(status.isOk());

			if (!status.isOk()) {
				builder.setErrorDetail(status.getErrorDetail());
				// Error code STATUS_M115 maps to "all slots occupied" for floating keys and to
				// "activated on another computer" for other keys.
				boolean isFloating = LicenseTypes
						.getLicenseType(licenseKey) == LicenseTypes.LicenseType.SOLRIREL4_FLOATING;
				if (isFloating) {
					builder.setFloating(true);
					switch (status) {
					case STATUS_M115:
						builder.setMessage(Messages.LicenseDialog_all_slots_occupied);
						builder.setSlotsFull(true);
						break;
					default:
						builder.setMessage(status.getDisplayMessage());
						builder.setSlotsFull(false);
					}
				} else {
					builder.setFloating(false);

					if (status == LicenseStatus.STATUS_M115) {
						builder.setInUseElsewhere(true);
						builder.setMessage(Messages.LicenseDialog_activated_on_another_computer);
					} else
						builder.setMessage(status.getDisplayMessage());
				}

			}

			// Detail fields are filled only for a non-blank key with an ok status.
			if (StringUtils.isNotBlank(licenseKey) && status.isOk()) {

				builder.setLastChecked(licenseManager.getLicenseService().getLastCheckedSeconds());

				var licenseState = licenseManager.getLicenseService().getLicenseState();
				builder.setLicenseState(licenseState);
				builder.setFloating(licenseState.isFloating());
				builder.setLicenseId(licenseManager.getLicenseService().getLicenseId());

				// With optional set to true, a failing getter leaves its field unset and does not
				// abort the build.
				optionalInteger(licenseManager.getLicenseService()::getStartEpoch, true).map(this::epochToDateTime)
						.ifPresent(builder::setStartDate);

				optionalString(licenseManager.getLicenseService()::getCompany, true).ifPresent(builder::setCompany);
				optionalString(licenseManager.getLicenseService()::getProductName, true)
						.ifPresent(builder::setProductName);

				optionalInteger(licenseManager.getLicenseService()::getMaintenanceSeconds, true)
						.map(this::expiryFromSeconds).ifPresent(builder::setMaintenanceExpiry);
				optionalInteger(licenseManager.getLicenseService()::getRemainingSeconds, true)
						.map(this::expiryFromSeconds).ifPresent(builder::setRemainingExpiry);
				optionalInteger(licenseManager.getLicenseService()::getTrialSeconds, true).map(this::expiryFromSeconds)
						.ifPresent(builder::setTrialExpiry);

				try {
					// Seat counts use optional false, so a failure reaches this catch and marks
					// the license as needing an update; a failure in getSeats also skips
					// getUsedSeats.
					optionalInteger(licenseManager.getLicenseService()::getSeats, false).ifPresent(builder::setSeats);
					optionalInteger(licenseManager.getLicenseService()::getUsedSeats, false)
							.ifPresent(builder::setUsedSeats);

				} catch (LicenseServiceException e2) {
					builder.setNeedsUpdate(true);
				}

				// A blank attribute is replaced by a translated default, and a non-blank one is
				// trimmed.
				optionalString(
						() -> licenseManager.getLicenseService()
								.getAttribute(LicenseAttribute.LICENSE_TYPE.name()),
						true)
								.map(l -> StringUtils.isBlank(l)
										? Messages.LicenseDialog_solrirel_license.translation()
										: l.trim())
								.ifPresent(builder::setLicenseType);

				optionalString(
						() -> licenseManager.getLicenseService().getAttribute(LicenseAttribute.LICENSEE.name()), true)
								.map(l -> StringUtils.isBlank(l) ? Messages.common_you.translation() : l.trim())
								.ifPresent(builder::setLicensee);
			}

			return builder.toLicense();

		} catch (LicenseServiceException e) {
			builder.setValid(false);
			// Only error code -1094 sets keyInvalid.
			builder.setKeyInvalid(e.getErrorCode().intValue() == -1094);

			builder.setMessage(Messages.UNTRANSLATED(e.getMessage()));
			return builder.toLicense();

		}
	}

	/**
	 * A null result becomes empty. Because Supplier.get declares no checked exceptions, this catch
	 * relies on LicenseServiceException being unchecked; it is swallowed only when optional is
	 * true.
	 */
	private Optional<String> optionalString(Supplier<String> supplier, boolean optional) {
		try {
			return Optional.ofNullable(supplier.get());
		} catch (LicenseServiceException e) {
			if (optional)
				return Optional.empty();
			else
				throw e;
		}
	}

	private Optional<Integer> optionalInteger(Supplier<Integer> supplier, boolean optional) {
		try {
			return Optional.ofNullable(supplier.get());
		} catch (LicenseServiceException e) {
			if (optional)
				return Optional.empty();
			else
				throw e;
		}
	}

	/**
	 * Turns a remaining-seconds count into an absolute local time; 86400 gives now plus one day.
	 */
	private LocalDateTime expiryFromSeconds(int seconds) {
		return LocalDateTime.now().plusSeconds(seconds);
	}

	/**
	 * Reads seconds since the epoch in UTC; 86400 gives one day after the epoch start.
	 */
	private LocalDateTime epochToDateTime(int epoch) {
		return LocalDateTime.ofEpochSecond(epoch, 0, ZoneOffset.UTC);
	}

	/**
	 * After validation the service must report the same key, or a translated error is thrown; the
	 * session is registered only on a match.
	 */
	private void applyLicenseKey(String licenseKey) {
		assert licenseKey != null;
		licenseManager.getLicenseService().validate(licenseKey, StringUtils.EMPTY,
				StringUtils.EMPTY);
		String actual = licenseManager.getLicenseService().getLicenseKey();
		if (!licenseKey.equals(actual))
			throw LicenseServiceException.fromMessage(Messages.LicenseDialog_license_could_not_be_changed);

		syncLicenseSession();
	}

	private void syncLicenseSession() {
		if (!active)
			return;
		try {
			if (licenseManager.getLicenseService().isValidAt(0, 0)) {
				String language = AppContext.getInstance().getLocale().getLanguage().getCode();
				String user = new LicenseLookup().getUserName().orElse("*");
				// The user falls back to "*" when the lookup finds no name; the language comes
				// from the application locale.
				var request = LicenseRequest.builder().user(user).language(language).version("4.1.2.1").build();
				{
					// Retries are set to zero first, so registration is tried once; any failure is
					// logged and not passed on.
					licenseManager.getUsageService().setMaxRetries(0);

					licenseManager.getUsageService().register(request);
				}
			}
		} catch (Exception e) {
			ErrorReporter.logError(e);
		}
	}

	@Override
	public void refreshFloatingLicense() {
		try {
			// Deactivates the key only when it is non-blank, its state is floating and its type is
			// SOLRIREL4_FLOATING.
			var key = licenseManager.getLicenseService().getLicenseKey();
			if (StringUtils.isNotBlank(key)) {
				var state = licenseManager.getLicenseService().getLicenseState();
				if (state != null && state.isFloating()) {
					var licenseType = LicenseTypes.getLicenseType(key);
					licenseManager.getLicenseService().getProductName();
					if (licenseType == LicenseTypes.LicenseType.SOLRIREL4_FLOATING) {
						licenseManager.getLicenseService().deactivate(key);
					}

				}
			}
		} catch (LicenseServiceException e) {
			ErrorReporter.logException(e);
		}

	}

	@Override
	public void replaceLicenseKey(String licenseKey) {
		licenseManager.getLicenseService().isValidAt(0, 0);
		// Exceptions from applying the key reach the caller, and the listener is then not
		// notified.
		applyLicenseKey(licenseKey);
		licenseListener.accept(buildLicenseInfo());

	}

	@Override
	public void recordFeatureUsage(Feature feature) {
		if (!active)
			return;
		var sessionKey = licenseManager.getSessionService().getSessionId();
		// The same one-element array goes to both calls, so whatever recordUsage puts in it
		// reaches releaseUsage.
		long[] ticket={0};
		try {
			licenseManager.getUsageService().recordUsage(sessionKey, feature.name(), null, ticket);
		} catch (LicenseServiceException e) {
			ErrorReporter.logException(e);
		}
		// Release is tried even when recording failed, and its failures are ignored.
		try {
			licenseManager.getUsageService().releaseUsage(sessionKey, feature.name(), null, ticket);
		} catch (LicenseServiceException e) {

		}
	}

}
