/*
 * Builds the license state shown by the license dialog from the shared LicenseManager, and drives
 * activation, key changes, floating-slot release and feature-usage records through it.
 * buildLicenseInfo is the central path. It picks a key, applies it when the manager reports
 * activation, and maps the manager's last response to a status. When that status is ok, it reads
 * the license details into a LicenseData builder. refreshLicense and changeLicense pass the result
 * to the listener. A static licenseLoaded flag gates both syncLicenseData and recordFeatureUsage.
 */
package com.solrirel.ui.dialogs.license2;

import com.solrirel.api.server.ServerResponse;
import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.license2.PasswordCodec;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;
import com.solrirel.licensing.LicenseLookup;
import com.solrirel.licensing.LicenseTypes;
import com.solrirel.licensing.LicenseTypes.LicenseType;
import com.solrirel.licensing.services.LicenseAttribute;
import com.solrirel.licensing.services.LicenseInfo;
import com.solrirel.licensing.services.LicenseManager;
import com.solrirel.licensing.services.LicenseManagerException;
import com.solrirel.licensing.services.LicenseRequest;
import com.solrirel.licensing.services.LicenseStatus;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.LicenseConfig;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

final class LicenseServiceImpl implements LicenseService {

	private LicenseManager licenseManager = LicenseManager.getInstance();
	/**
	 * Receives each License2 built by refreshLicense and changeLicense, so it must be non-null
	 * before either is called.
	 */
	private Consumer<License2> listener;
	/**
	 * Static, so it is shared by every instance. While it is false, syncLicenseData and
	 * recordFeatureUsage return without contacting the manager.
	 */
	private static boolean licenseLoaded = false;

	public LicenseServiceImpl(Consumer<License2> listener) {
		this.listener = listener;
	}

	/**
	 * The listener is skipped only when the license is invalid and ignoreTrialLimitations is true.
	 * For example, an invalid license with false still notifies. The built status is returned in
	 * every case.
	 */
	@Override
	public License2 refreshLicense(boolean ignoreTrialLimitations) {
		var status = buildLicenseInfo();

		if (status.isValid() || !ignoreTrialLimitations) {
			listener.accept(status);
		}

		return status;
	}

	/**
	 * Only the message of the manager's exception is carried into the LicenseException.
	 */
	@Override
	public void updateCredentials(String username, String password) throws LicenseException {
		try {
			licenseManager.getManager().setCredentials(username, password);
		} catch (LicenseManagerException e) {
			throw new LicenseException(e.getMessage());
		}
	}

	@Override
	public final boolean hasFeature(Feature feature) {
		return checkFeature(feature);
	}

	/**
	 * Features are counted by their enum name. Any LicenseManagerException, including one from the
	 * re-save step, makes the feature count as absent.
	 */
	private boolean checkFeature(Feature feature) {
		try {
			// Re-save the stored license key while the slot count is below 10
			if (licenseManager.getManager().getSlotCount() < 10) {
				String serverLicenseKey = licenseManager.getManager().getLicenseKey();
				licenseManager.getManager().saveLicense(serverLicenseKey, "", "");
			}
			return licenseManager.getManager().featureCount(feature.name()) > 0;
		} catch (LicenseManagerException e) {
			return false;
		}
	}

	/**
	 * Exits the application if the MUDKKA feature is licensed.
	 */
	private void exitIfRestricted() {
		try {
			int count = licenseManager.getManager().featureCount(Feature.MUDKKA.name());
			if (count > 0) {
				// The finally block makes System.exit(0) run even when the JavaFX shutdown throws.
				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			}
		} catch (LicenseManagerException e) {
			// Ignore license lookup errors
		}
	}

	/**
	 * Determines whether there is a valid/active license.
	 * 
	 * @return true if a valid license exists
	 */
	@Override
	public boolean isValid() {
		return licenseManager.getManager().isActivated(0L, 0L);
	}

	/**
	 * Activates the given code, retrying once after storing credentials for it.
	 * 
	 * @param bundleCode code to activate
	 * @return result message from activation, or the error message if it fails
	 */
	@Override
	public String tryActivate(final String bundleCode) {
		// Both outcomes come back as a String, so callers cannot tell a success text from an error
		// text by type alone.
		try {
			return licenseManager.getManager().activate(bundleCode, "", "");
		} catch (LicenseManagerException ex) {
			licenseManager.getManager().setCredentials(bundleCode, PasswordCodec.decode(""));
			try {
				return licenseManager.getManager().activate(bundleCode, "", "");
			} catch (LicenseManagerException e) {
				return e.getLocalizedMessage();
			}
		}
	}

	/**
	 * Releases the current floating license slot, if available.
	 * 
	 * @return success flag and message (if any)
	 */
	@Override
	public final ServerResponse releaseSlot() {

		// buildLicenseInfo catches its own LicenseManagerException, so this catch mainly handles
		// the release call. An invalid license falls through to the success response without any
		// release.
		try {
			var info = buildLicenseInfo();
			if (info.isValid()) {
				String key = info.getLicenseKey();
				licenseManager.getManager().releaseFloatingSlot(key);
				return new ServerResponse(true, null);
			}
		} catch (LicenseManagerException e) {
			return new ServerResponse(false, e.getMessage());
		}

		return new ServerResponse(true, null);
	}

	/**
	 * Values set on the builder before a failure are kept, so a partly filled result is still
	 * returned with ok set to false.
	 */
	private License2 buildLicenseInfo() {

		LicenseData.Builder builder = new LicenseData.Builder();

		try {
			// A key set in LicenseConfig overrides the key stored by the manager.
			String licenseKey = LicenseConfig.LICENSE_KEY.isSet() ? LicenseConfig.LICENSE_KEY.getValue()
					: licenseManager.getManager().getLicenseKey();
			builder.setLicenseKey(licenseKey);

			// applyLicenseKey can throw when the stored key does not match, which sends control to
			// the catch below.
			if (licenseManager.getManager().isActivated(0L, 0L) && licenseKey != null) {
				applyLicenseKey(licenseKey);
			}

			// The status comes from the manager's last response, so it reflects the calls made
			// just above.
			LicenseStatus status = LicenseStatus.fromCode(licenseManager.getManager().getLastResponse());

			builder.setOk(status.isOk());

			if (!status.isOk()) {

				builder.setErrorDetails(status.getDetails());

				// STATUS_M115 is shown as all slots occupied for floating keys, and as activation
				// on another computer for all other keys.
				boolean isFloating = LicenseTypes.getType(licenseKey) == LicenseType.SOLRIREL4_FLOATING;

				if (isFloating) {
					builder.setFloating(true);
					if (status == LicenseStatus.STATUS_M115) {
						builder.setStatusMessage(Messages.LicenseDialog_all_slots_occupied);
						builder.setSlotsFull(true);
					} else {
						builder.setStatusMessage(status.getMessage());
						builder.setSlotsFull(false);
					}
				} else {
					builder.setFloating(false);
					if (status == LicenseStatus.STATUS_M115) {
						builder.setActivatedElsewhere(true);
						builder.setStatusMessage(Messages.LicenseDialog_activated_on_another_computer);
					} else {
						builder.setStatusMessage(status.getMessage());
					}
				}
			}

			// Details are read only for a non-blank key with an ok status. Otherwise only the key,
			// status and message fields are filled.
			if (StringUtils.isNotBlank(licenseKey) && status.isOk()) {

				builder.setMaxSlots(licenseManager.getManager().getMaxSlots());

				LicenseInfo info = licenseManager.getManager().getLicenseInfo();

				builder.setInfo(info);

				builder.setFloating(info.isFloating());
				builder.setInfo(licenseManager.getManager().getInfo());

				// With ignoreErrors true, a failing or null getter leaves its builder field unset
				// instead of aborting.
				Optional<Integer> expiry = fetchOptionalInt(licenseManager.getManager()::getExpiryEpoch, true);
				// The value is read as epoch seconds in UTC; for example, 86400 becomes
				// 1970-01-02T00:00.
				expiry.map(this::epochToDateTime).ifPresent(builder::setExpiry);

				Optional<String> organization = fetchOptionalString(licenseManager.getManager()::getOrganization, true);
				organization.ifPresent(builder::setOrganization);

				Optional<String> contact = fetchOptionalString(licenseManager.getManager()::getContact, true);
				contact.ifPresent(builder::setContact);

				Optional<Integer> supportEnd = fetchOptionalInt(licenseManager.getManager()::getRemainingDays, true);
				supportEnd.map(this::secondsFromNow).ifPresent(builder::setSupportEnd);

				Optional<Integer> slotCount = fetchOptionalInt(licenseManager.getManager()::getSlotCount, true);
				slotCount.map(this::secondsFromNow).ifPresent(builder::setSlotCount);

				Optional<Integer> updateDays = fetchOptionalInt(licenseManager.getManager()::getUpdateWindow, true);
				updateDays.map(this::secondsFromNow).ifPresent(builder::setUpdateDays);

				// These two getters use ignoreErrors false, so a failure reaches this catch and
				// marks the data as partial. A trial-day value already set stays set.
				try {
					Optional<Integer> trialDays = fetchOptionalInt(licenseManager.getManager()::getTrialDays, false);
					trialDays.ifPresent(builder::setTrialDays);
					Optional<Integer> maxUser = fetchOptionalInt(licenseManager.getManager()::getMaxUsers, false);
					maxUser.ifPresent(builder::setMaxUsers);
				} catch (LicenseManagerException ex) {
					builder.setPartialData(true);
				}

				// Read license type attribute
				Optional<String> licenseType = fetchOptionalString(() -> licenseManager.getManager()
						.getAttribute(LicenseAttribute.LICENSE_TYPE.name()), true);
				// A blank attribute is replaced by a translated default and other text is trimmed.
				// A null attribute leaves the name unset.
				licenseType.map(s -> StringUtils.isBlank(s) ? Messages.LicenseDialog_solrirel_license.translation() : s.trim())
						.ifPresent(builder::setLicenseTypeName);

				// Read licensee attribute
				Optional<String> licensee = fetchOptionalString(
						() -> licenseManager.getManager().getAttribute(LicenseAttribute.LICENSEE.name()), true);
				licensee.map(s -> StringUtils.isBlank(s) ? Messages.common_you.translation() : s.trim())
						.ifPresent(builder::setLicensee);
			}
		} catch (LicenseManagerException e) {
			// Any manager failure in the steps above ends here. The raw message is wrapped with
			// Messages.UNTRANSLATED.
			builder.setOk(false);
			builder.setInvalidKey(e.getErrorCode() == -1094);
			builder.setStatusMessage(Messages.UNTRANSLATED(e.getMessage()));
		}

		return builder.build();
	}

	/**
	 * The catch compiles around Supplier.get, so LicenseManagerException must be unchecked. A null
	 * value becomes an empty Optional.
	 */
	private Optional<String> fetchOptionalString(Supplier<String> supplier, boolean ignoreErrors) {

		try {
			return Optional.ofNullable(supplier.get());
		} catch (LicenseManagerException e) {
			if (ignoreErrors) {
				return Optional.empty();
			} else {
				throw e;
			}
		}
	}

	/**
	 * Same contract as fetchOptionalString, for Integer values.
	 */
	private Optional<Integer> fetchOptionalInt(Supplier<Integer> supplier, boolean ignoreErrors) {

		try {
			return Optional.ofNullable(supplier.get());
		} catch (LicenseManagerException e) {
			if (ignoreErrors) {
				return Optional.empty();
			} else {
				throw e;
			}
		}
	}

	/**
	 * Uses the local clock; for example, 3600 gives a time one hour from now.
	 */
	private LocalDateTime secondsFromNow(int seconds) {
		return LocalDateTime.now().plusSeconds(seconds);
	}

	private LocalDateTime epochToDateTime(int seconds) {
		return LocalDateTime.ofEpochSecond(seconds, 0, ZoneOffset.UTC);
	}

	/**
	 * Saves the key and reads it back. Data is synced only after the stored key is confirmed
	 * equal.
	 */
	private void applyLicenseKey(String licenseKey) {

		assert licenseKey != null;

		licenseManager.getManager().saveLicense(licenseKey, "", "");
		// Verify the stored key was actually changed
		String actualKey = licenseManager.getManager().getLicenseKey();
		if (!licenseKey.equals(actualKey)) {
			throw LicenseManagerException.create(Messages.LicenseDialog_license_could_not_be_changed);
		}

		syncLicenseData();
	}

	private void syncLicenseData() {

		if (!licenseLoaded) {
			return;
		}

		// Every exception is reported, not thrown, so a sync failure does not stop applyLicenseKey
		// or changeLicense.
		try {
			if (licenseManager.getManager().isActivated(0L, 0L)) {

				String language = AppContext.getInstance().getLocale().getLanguage().getCode();
				// Falls back to "*" when no owner is found.
				String user = new LicenseLookup().findOwner().orElse("*");

				final var request = LicenseRequest.builder().withUser(user).withKey(language)
						.withVersion("4.1.2.1")
						.build();

				licenseManager.getFeatureService().setMode(0);
				licenseManager.getFeatureService().submit(request);
			}
		} catch (Exception e) {
			ErrorReporter.report(e);
		}
	}

	/**
	 * Releases the floating slot of the stored license key, if it is a floating
	 * license.
	 */
	@Override
	public void checkFloatingSlot() {

		// A slot is released only when the key is non-blank, the manager's info marks it floating
		// and the key's type is SOLRIREL4_FLOATING.
		try {
			String licenseKey = licenseManager.getManager().getLicenseKey();
			if (StringUtils.isNotBlank(licenseKey)) {

				final var info = licenseManager.getManager().getLicenseInfo();

				if (info != null && info.isFloating()) {
					LicenseType type = LicenseTypes.getType(licenseKey);
					licenseManager.getManager().getContact();
					if (type == LicenseType.SOLRIREL4_FLOATING) {
						licenseManager.getManager().releaseFloatingSlot(licenseKey);
					}
				}
			}

		} catch (LicenseManagerException ex) {
			// Failures are logged and not passed to the caller.
			ErrorReporter.logError(ex);
		}
	}

	/**
	 * A mismatch in applyLicenseKey throws before the listener is called, so the listener only
	 * sees successful changes.
	 */
	@Override
	public void changeLicense(String licenseKey) {
		licenseManager.getManager().isActivated(0L, 0L);

		applyLicenseKey(licenseKey);
		
		listener.accept(buildLicenseInfo());
	}

	@Override
	public void recordFeatureUsage(Feature feature) {

		if (!licenseLoaded) {
			return;
		}

		// Usage is recorded and then released with the same session, feature name, null resource
		// and one-element task array. The release is tried even when recording failed, and its
		// failures are dropped without logging.
		String sessionId = licenseManager.getSessionService().getSessionId();
		String resourceId = null;
		long[] task = { 0L };

		try {
			licenseManager.getFeatureService().recordUsage(sessionId, feature.name(), resourceId, task);
		} catch (LicenseManagerException e) {
			ErrorReporter.logError(e);
		}

		try {
			licenseManager.getFeatureService().releaseUsage(sessionId, feature.name(), resourceId, task);
		} catch (LicenseManagerException e) {
		}
	}
}
