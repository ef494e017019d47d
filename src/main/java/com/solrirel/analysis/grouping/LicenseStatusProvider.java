/*
 * Wraps the singleton LicenseManager's store, floating and session services behind LicenseChannel,
 * turning their answers into License2 snapshots for a consumer given at construction.
 * buildLicenseState is the central path: it picks a key, may re-save it through changeLicenseKey,
 * reads the status, and fills details, deadlines, seats and display names only for a non-blank key
 * with an OK status. Service exceptions mostly become return values: false, a failed
 * ServerResponse, an error message or an invalid, possibly blocked state. The static enabled flag,
 * which starts false, gates client registration and feature usage recording.
 */
package com.solrirel.analysis.grouping;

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
import com.solrirel.licensing.services.LicenseDetails;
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

final class LicenseStatusProvider implements LicenseChannel {

	/**
	 * Shared by all instances; while false, registerClientInfo and recordFeatureUsage return at
	 * once.
	 */
	private static boolean enabled = false;
	private LicenseManager licenseService = LicenseManager.getInstance();
	/**
	 * Receives the state built by refreshLicense and installLicense.
	 */
	private Consumer<License2> listener;

	public LicenseStatusProvider(final Consumer<License2> listener) {
		this.listener = listener;
	}

	/**
	 * Builds the current license state and passes it to the listener if the
	 * license is active or {@code force} is not set.
	 * 
	 * @return the current license state
	 */
	@Override
	public License2 refreshLicense(final boolean force) {
		final License2 license = buildLicenseState();
		// A forced refresh of an inactive license returns the state without notifying: force true
		// and inactive gives no callback, while force false always notifies.
		if (license.isActive() || !force) {
			listener.accept(license);
		}
		return license;
	}

	@Override
	public void storeValue(final String name, final String value) throws LicenseException {
		try {
			licenseService.store().setKey(name, value);
		} catch (final LicenseServiceException ex) {
			// Only the message is carried into the LicenseException.
			throw new LicenseException(ex.getMessage());
		}
	}

	@Override
	public final boolean isFeatureEnabled(final Feature feature) {
		return checkFeature(feature);
	}

	private boolean checkFeature(final Feature feature) {
		try {
			// When fewer than 10 grace seconds remain, the stored key is saved again with empty
			// extra fields before the count is read; any service failure, including from that
			// save, yields false.
			if (licenseService.store().getGraceSeconds() < 10) {
				final String key = licenseService.store().getStoredKey();
				licenseService.store().saveLicense(key, "", "");
			}
			// A feature is enabled when the count stored under its enum name is positive.
			if (licenseService.store().getFeatureCount(feature.name()) > 0) {
				return true;
			} else {
				return false;
			}
		} catch (final LicenseServiceException e) {
			return false;
		}
	}

	/**
	 * A positive count for MUDKKA ends the JavaFX platform and then the JVM; System.exit sits in
	 * finally so it runs even if Platform.exit throws. A failing count lookup is swallowed and
	 * nothing exits.
	 */
	private void shutdownIfRestricted() {
		try {
			if (licenseService.store().getFeatureCount(Feature.MUDKKA.name()) > 0) {
				try {
					Platform.exit();
				} catch (final Throwable t) {
					ErrorReporter.log(t);
				} finally {
					System.exit(0);
				}
			}
		} catch (final LicenseServiceException e) {
		}
	}

	@Override
	public boolean isLicenseValid() {
		return licenseService.store().isValid(0L, 0L);
	}

	/**
	 * Activates the given license key. If the first attempt fails, the key is
	 * stored again and the activation is retried once.
	 * 
	 * @param licenseKey the license key to activate
	 * @return the activation result, or the error message of the retry
	 */
	@Override
	public String activateLicense(final String licenseKey) {
		try {
			return licenseService.store().activate(licenseKey, "", "");
		} catch (final LicenseServiceException e) {
			// After a failed first activation the key is stored with a value from
			// LocalFileEncryptionUtil and activation is tried once more; a second failure returns
			// its localized message instead of throwing.
			licenseService.store().setKey(licenseKey, LocalFileEncryptionUtil.decryptOrExit(""));
			try {
				return licenseService.store().activate(licenseKey, "", "");
			} catch (final LicenseServiceException e1) {
				return e1.getLocalizedMessage();
			}
		}

	}

	@Override
	public final ServerResponse applyLicense() {
		try {
			final License2 license = buildLicenseState();

			// Only an active license is activated as floating; both branches report success, so a
			// failed response comes only from a service exception.
			if (license.isActive()) {
				final String key = license.getLicenseKey();
				licenseService.store().activateFloating(key);
				return new ServerResponse(true, null);
			}
			return new ServerResponse(true, null);
		} catch (final LicenseServiceException e) {
			return new ServerResponse(false, e.getMessage());
		}
	}

	private License2 buildLicenseState() {
		final LicenseStates.Builder builder = new LicenseStates.Builder();
		try {

			// A key set in LicenseConfig takes precedence over the key kept in the store.
			final String key = LicenseConfig.LICENSE_KEY.isSet() ? LicenseConfig.LICENSE_KEY.get()
					: licenseService.store().getStoredKey();
			builder.setLicenseKey(key);

			// changeLicenseKey throws if the store does not keep the key, which lands in the catch
			// below and yields an invalid state.
			if (licenseService.store().isValid(0L, 0L) && key != null) {
				changeLicenseKey(key);
			}
			final LicenseStatus status = LicenseStatus.fromResponse(licenseService.store().checkStatus());
			builder.setValid(status.isOk());
			if (!status.isOk()) {
				builder.setErrorMessage(status.getErrorMessage());
				// The same STATUS_M115 gives a different message by key type: all slots occupied
				// for a floating key, activated on another computer otherwise.
				if (LicenseTypes.fromKey(key) == LicenseTypes.LicenseType.SOLRIREL4_FLOATING) {
					builder.setFloating(true);
					if (status == LicenseStatus.STATUS_M115) {
						builder.setMessage(Messages.LicenseDialog_all_slots_occupied);
						builder.setAllSlotsOccupied(true);
					} else {
						builder.setMessage(status.getMessage());
						builder.setAllSlotsOccupied(false);
					}

				} else {
					builder.setFloating(false);
					if (status == LicenseStatus.STATUS_M115) {
						builder.setActivatedElsewhere(true);
						builder.setMessage(Messages.LicenseDialog_activated_on_another_computer);
					} else {
						builder.setMessage(status.getMessage());
					}
				}
			}

			// Extra fields are read only for a non-blank key with an OK status; otherwise the
			// state carries just key, validity and messages.
			if (StringUtils.isNotBlank(key) && status.isOk()) {
				builder.setClientId(licenseService.store().getClientId());
				final LicenseDetails details = licenseService.store().getDetails();
				builder.setDetails(details);
				// This replaces the floating flag set from the key type above.
				builder.setFloating(details.isFloating());

				// The second setDetails call overwrites the details from getDetails, so the built
				// state holds the product details.
				builder.setDetails(licenseService.store().getProductDetails());
				// These reads pass true, so a failing getter simply leaves its field unset.
				safeGetInt(licenseService.store()::getExpiryEpoch, true).map(this::fromEpochSeconds)
						.ifPresent(builder::setExpiry);
				safeGetString(licenseService.store()::getProductName, true).ifPresent(builder::setProductName);
				safeGetString(licenseService.store()::getLicensee, true).ifPresent(builder::setLicensee);
				// deadlines given as seconds from now
				safeGetInt(licenseService.store()::getMaintenanceSeconds, true).map(this::toDeadline)
						.ifPresent(builder::setMaintenanceDeadline);
				safeGetInt(licenseService.store()::getGraceSeconds, true).map(this::toDeadline)
						.ifPresent(builder::setGraceDeadline);
				safeGetInt(licenseService.store()::getHardSeconds, true).map(this::toDeadline)
						.ifPresent(builder::setHardDeadline);

				// errors while reading the seats mark the license limit as exceeded
				try {
					// These reads pass false, so a service failure is rethrown and caught below;
					// if getSeatCount fails, used seats are not read.
					safeGetInt(licenseService.store()::getSeatCount, false).ifPresent(builder::setSeatCount);
					safeGetInt(licenseService.store()::getUsedSeats, false).ifPresent(builder::setUsedSeats);
				} catch (final LicenseServiceException e) {
					builder.setLimitExceeded(true);
				}

				final String licenseTypentForUi = LicenseAttribute.LICENSE_TYPE.name();
				final String licenseeForUi = LicenseAttribute.LICENSEE.name();
				// A blank attribute becomes the translated default name and a non-blank one is
				// trimmed; a null attribute gives an empty Optional and leaves the name unset.
				safeGetString(() -> licenseService.store().getAttribute(licenseTypentForUi), true).map(
						value -> StringUtils.isBlank(value) ? Messages.LicenseDialog_solrirel_license.translation()
								: value.trim())
						.ifPresent(builder::setLicenseTypeName);

				safeGetString(() -> licenseService.store().getAttribute(licenseeForUi), true)
						.map(value -> StringUtils.isBlank(value) ? Messages.common_you.translation() : value.trim())
						.ifPresent(builder::setLicenseeName);
			}
			return builder.build();
		} catch (final LicenseServiceException e) {
			builder.setValid(false);
			// Only error code -1094 marks the state as blocked; the raw message is wrapped without
			// translation.
			builder.setBlocked(e.getErrorCode() == -1094);
			builder.setMessage(Messages.UNTRANSLATED(e.getMessage()));
			return builder.build();
		}
	}

	/**
	 * LicenseServiceException is unchecked here, since it is caught from a Supplier and rethrown
	 * without a throws clause; forUi true turns it into an empty Optional, false propagates it.
	 */
	private Optional<String> safeGetString(final Supplier<String> func, final boolean forUi) {
		try {
			return Optional.ofNullable(func.get());
		} catch (final LicenseServiceException e) {
			if (!forUi) {
				throw e;
			}
			return Optional.empty();
		}
	}

	private Optional<Integer> safeGetInt(final Supplier<Integer> func, final boolean forUi) {
		try {
			return Optional.ofNullable(func.get());
		} catch (final LicenseServiceException e) {
			if (!forUi) {
				throw e;
			}
			return Optional.empty();
		}
	}

	/**
	 * Counts from the local clock at call time: 3600 gives now plus one hour.
	 */
	private LocalDateTime toDeadline(final int secondsUntilDeadline) {
		return LocalDateTime.now().plusSeconds(secondsUntilDeadline);
	}

	private LocalDateTime fromEpochSeconds(final int epochSeconds) {
		// Reads the value as UTC epoch seconds; 86400 is one day after the epoch start.
		return LocalDateTime.ofEpochSecond(epochSeconds, 0, ZoneOffset.UTC);
	}

	private void changeLicenseKey(final String newLicenseKey) {
		// The assert only runs with assertions enabled.
		assert newLicenseKey != null;

		// The key is saved and then read back; a mismatch throws, and only a confirmed key leads
		// to client registration.
		licenseService.store().saveLicense(newLicenseKey, "", "");
		if (!newLicenseKey.equals(licenseService.store().getStoredKey())) {
			throw LicenseServiceException.create(Messages.LicenseDialog_license_could_not_be_changed);
		}
		registerClientInfo();
	}

	private void registerClientInfo() {
		if (!enabled) {
			return;
		}
		try {
			if (licenseService.store().isValid(0L, 0L)) {
				// The user falls back to "*" when the lookup finds none; slots are cleared before
				// checkout, and any exception is logged rather than propagated.
				final String interfaceLanguage = AppContext.getInstance().getLocale().getLanguage().getCode();
				final String user = new LicenseLookup().findUser().orElse("*");
				final LicenseRequest licReq = LicenseRequest.builder().user(user).language(interfaceLanguage)
						.version("4.1.2.1").build();
				licenseService.floating().clearSlots(0);
				licenseService.floating().checkout(licReq);
			}
		} catch (final Exception e) {
			ErrorReporter.log(e);
		}
	}

	@Override
	public void releaseFloatingLicense() {
		try {
			final String key = licenseService.store().getStoredKey();
			// Activates floating only for a non-blank stored key whose details are floating and
			// whose key type is SOLRIREL4_FLOATING; service errors are logged.
			if (StringUtils.isNotBlank(key)) {
				final LicenseDetails details = licenseService.store().getDetails();
				if (details != null && details.isFloating()) {
					final LicenseTypes.LicenseType licType = LicenseTypes.fromKey(key);
					licenseService.store().getLicensee();
					if (licType == LicenseTypes.LicenseType.SOLRIREL4_FLOATING) {
						licenseService.store().activateFloating(key);
					}

				}
			}
		} catch (final LicenseServiceException e) {
			ErrorReporter.logLicenseError(e);
		}
	}

	@Override
	public void installLicense(String licenseKey) {
		if (licenseService.store().isValid(0L, 0L)) {
			changeLicenseKey(licenseKey);
		} else {
			changeLicenseKey(licenseKey);
		}
		// Exceptions from changeLicenseKey propagate before the listener is notified; on success
		// the listener gets the freshly built state.
		listener.accept(buildLicenseState());
	}

	@Override
	public void recordFeatureUsage(final Feature feature) {
		if (!enabled) {
			return;
		}
		final String sessionId = licenseService.sessions().getSessionId();
		// The same one-element array is passed as a holder to checkout and release.
		final long[] serverEpoch = new long[1];
		serverEpoch[0] = 0L;
		try {
			final String featureToken = feature.name();
			// A failed checkout is logged, and the release below is still attempted.
			licenseService.floating().checkoutFeature(sessionId, featureToken, null, serverEpoch);
		} catch (final LicenseServiceException e) {
			ErrorReporter.logLicenseError(e);
		}

		try {
			final String featureToken = feature.name();
			licenseService.floating().releaseFeature(sessionId, featureToken, null, serverEpoch);
		} catch (final LicenseServiceException e) {
			// failures on release are ignored
		}

	}

}
