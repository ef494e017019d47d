/*
 * Implements the license service on top of the client held by the license manager singleton,
 * translating client errors into results, responses or logged warnings. The central path is
 * buildLicenseInfo: it picks a key, re-activates it when the client reports valid, maps the status
 * code to flags and messages, and, only for an OK status, copies license data, dates and seat
 * counts into a LicenseInfo builder. fetchLicense and updateLicenseKey push the resulting snapshot
 * to the listener given at construction. Usage reporting and feature check-out do nothing while
 * the static initialized flag is false.
 */
package com.solrirel.api.server;

import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.LicenseException;
import com.solrirel.licensing.LicenseKeys;
import com.solrirel.licensing.LicenseKeys.LicenseType;
import com.solrirel.licensing.LicenseLookup;
import com.solrirel.licensing.services.LicenseAttribute;
import com.solrirel.licensing.services.LicenseManager;
import com.solrirel.licensing.services.LicenseManagerException;
import com.solrirel.licensing.services.LicenseRequest;
import com.solrirel.licensing.services.LicenseStatus;
import com.solrirel.logging.ErrorLog;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

final class LicenseServiceImpl implements LicenseService {
	/**
	 * Shared by all instances; reportUsage and reportFeatureUsage return at once while it is
	 * false.
	 */
	private static boolean initialized = false;
	/**
	 * Every call below fetches the client again through getLicenseClient() instead of keeping it
	 * in a field.
	 */
	private LicenseManager licenseCore = LicenseManager.getInstance();

	/**
	 * Receives each snapshot built by fetchLicense and updateLicenseKey.
	 */
	private java.util.function.Consumer<com.solrirel.licensing.License2> listener;

	public LicenseServiceImpl(java.util.function.Consumer<com.solrirel.licensing.License2> listener) {
		this.listener = listener;
	}

	@Override
	public com.solrirel.licensing.License2 fetchLicense(boolean force_ui_update) {
		var l = buildLicenseInfo();
		// A valid snapshot always reaches the listener; an invalid one does only when
		// force_ui_update is false. Example: invalid with force_ui_update true returns the
		// snapshot without a callback.
		if (l.isValid() || !force_ui_update) {
			listener.accept(l);
		}
		return l;
	}

	@Override
	public void setLicenseProperty(String key, String value) throws LicenseException {
		try {
			licenseCore.getLicenseClient().setProperty(key, value);
		} catch (LicenseManagerException e) {
			// Only the message is carried into the new exception.
			throw new LicenseException(e.getMessage());
		}
	}

	@Override
	public final boolean isFeatureAvailable(Feature feature) {
		return checkFeature(feature);
	}

	private boolean checkFeature(Feature feature) {
		try {
			// re-activate the current key when the release expiry value is low
			if (licenseCore.getLicenseClient().getReleaseExpiresIn() < 10) {
						String key = licenseCore.getLicenseClient().getLicenseKey();
				licenseCore.getLicenseClient().activate(key, "", "");
			}

			// Available means a count of at least 1; any client error falls through to return
			// false.
			return licenseCore.getLicenseClient().getFeatureCount(feature.name()) > 0;
		} catch (LicenseManagerException e1) {
			
		}
		return false;
	}

	private void exitApplication() {
		try {
			if (licenseCore.getLicenseClient().getFeatureCount(Feature.MUDKKA.name()) > 0) {
				try {
					Platform.exit();
				} catch (Throwable e1) {
					ErrorLog.error(e1);
				} finally {
					System.exit(0);
				}
			}
		} catch (LicenseManagerException e) {

		}
	}

	@Override
	public boolean isLicenseValid() {
		return licenseCore.getLicenseClient().isValid(0, 0);
	}

	@Override
	public String getLicenseProperty(String key) {
		try {
			return licenseCore.getLicenseClient().getProperty(key, "", "");
		} catch (LicenseManagerException e1) {
			licenseCore.getLicenseClient().setProperty(key, com.solrirel.common.text.LocalFileEncryptionUtil.decryptOrExit(""));
			try {
				// If the second read also fails, the error's localized message is returned in
				// place of a property value.
				return licenseCore.getLicenseClient().getProperty(key, "", "");
			} catch (LicenseManagerException e2) {
				return e2.getLocalizedMessage();
			}
		}
	}

	@Override
	public final ServerResponse releaseLicense() {
		try {
			var l = buildLicenseInfo();
			// Only a valid license has its key released; an invalid one gets the same success
			// response without contacting the client, and a client error becomes a failed response
			// with its message.
			if (l.isValid()) {
				var lk = l.getLicenseKey();
				licenseCore.getLicenseClient().release(lk);
				return new ServerResponse(true, null);
			} else
				return new ServerResponse(true, null);
		} catch (LicenseManagerException e) {
			return new ServerResponse(false, e.getMessage());
		}
	}

	private com.solrirel.licensing.License2 buildLicenseInfo() {
		var l = new LicenseInfo.Builder();
		try {
			// A key from LicenseConfig wins once it reports unlocked; otherwise the key the client
			// already holds is used.
			var licenseKey = com.solrirel.LicenseConfig.LICENSE_KEY.hasUnlocked() ? com.solrirel.LicenseConfig.LICENSE_KEY.getLicenseKey() : licenseCore.getLicenseClient().getLicenseKey();
			l.licenseKey(licenseKey);
			// applyLicenseKey can throw, which jumps to the catch block and yields an invalid
			// snapshot.
			if (licenseCore.getLicenseClient().isValid(0, 0) && licenseKey != null) {
				applyLicenseKey(licenseKey);
			}
			// Read after any activation, so the status reflects the key just applied.
			var charizard = LicenseStatus.fromCode(licenseCore.getLicenseClient().getStatusCode());
			l.valid(charizard.isOk());
			if (!charizard.isOk()) {

				l.errorCode(charizard.getErrorCode());

				// Status M115 is reported by key type: all slots occupied for floating keys,
				// activation on another computer for the rest.
				var isFloatingKey = LicenseKeys.typeOf(licenseKey) == LicenseType.SOLRIREL4_FLOATING;
				if (isFloatingKey) {
					l.floating(true);

					if (charizard == LicenseStatus.STATUS_M115) {
						l.message(Messages.LicenseDialog_all_slots_occupied);
						l.allSlotsOccupied(true);
					} else {
						l.message(charizard.getMessage()); // Some generic error
						l.allSlotsOccupied(false);
					}
				} else {
					l.floating(false);
					if (charizard == LicenseStatus.STATUS_M115) {
						l.activatedElsewhere(true);
						l.message(Messages.LicenseDialog_activated_on_another_computer);
					} else
						l.message(charizard.getMessage()); // Some generic error
				}
			}
			// Details are filled only for a non-blank key with OK status; here floating comes from
			// the client's license kind rather than the key type.
			if (
					StringUtils.isNotBlank(licenseKey) &&
					charizard.isOk()) {
				l.licenseData(
						licenseCore.getLicenseClient().getLicenseData());

				var lt = licenseCore.getLicenseClient().getLicenseKind();
				l.kind(lt);
				l.floating(lt.isFloating());
				var ck = licenseCore.getLicenseClient().getClientKey();
				l.clientKey(ck);
				// Passing true makes a failing read leave that field unset instead of aborting the
				// snapshot.
				var tempExpirationEpochTime = optionalInt(licenseCore.getLicenseClient()::getExpirationTime, true);
				// Expiration is an absolute epoch value, while the expiresIn values below are
				// second offsets added to the current local time; e.g. 3600 read at 10:00 gives
				// 11:00.
				tempExpirationEpochTime.map(this::epochToDateTime).ifPresent(l::expirationTime);

				var companyName = optionalString(licenseCore.getLicenseClient()::getCompanyName, true);
				companyName.ifPresent(l::companyName);
				var customerEmail = optionalString(licenseCore.getLicenseClient()::getCustomerEmail, true);
				customerEmail.ifPresent(l::customerEmail);
				var expiresIn = optionalInt(licenseCore.getLicenseClient()::getExpiresIn, true);
				expiresIn.map(this::secondsFromNow).ifPresent(l::expiresAt);
				var releaseExpiresIn = optionalInt(licenseCore.getLicenseClient()::getReleaseExpiresIn, true);
				releaseExpiresIn.map(this::secondsFromNow).ifPresent(l::releaseExpiresAt);
				var buildExpiresIn = optionalInt(licenseCore.getLicenseClient()::getBuildExpiresIn, true);
				buildExpiresIn.map(this::secondsFromNow).ifPresent(l::buildExpiresAt);

				try {
					// seat counts may be unavailable; errors are not swallowed here
					var maxSeats = optionalInt(licenseCore.getLicenseClient()::getMaxSeats, false);
					maxSeats.ifPresent(l::maxSeats);
					var usedSeats = optionalInt(licenseCore.getLicenseClient()::getUsedSeats, false);
					usedSeats.ifPresent(l::usedSeats);
				} catch (LicenseManagerException e) {
					l.seatInfoMissing(true);
				}

				var licenseType = optionalString(() -> licenseCore.getLicenseClient().getAttribute(LicenseAttribute.LICENSE_TYPE.name()), true);
				// A blank attribute falls back to a translated default, while a null one gives an
				// empty Optional and leaves the field unset.
				licenseType.map(streamlit -> StringUtils.isBlank(streamlit) ? Messages.LicenseDialog_solrirel_license.translation() : streamlit.trim())
						.ifPresent(l::licenseType);

				var licensee = optionalString(() -> licenseCore.getLicenseClient().getAttribute(LicenseAttribute.LICENSEE.name()), true);
				licensee.map(streamlit -> StringUtils.isBlank(streamlit) ? Messages.common_you.translation() : streamlit.trim()).ifPresent(l::licensee);
			}

			var result = l.build();
			return result;
		} catch (LicenseManagerException e) {
			// Fields set on the builder before the failure, such as the key, stay in the snapshot.
			l.valid(false);
			l.errorIs1094(e.getErrorCode() == -1094);
			l.message(Messages.UNTRANSLATED(e.getMessage()));
			var result = l.build();
			return result;
		}
	}

	/**
	 * A null result becomes empty; with swallowNoAttribute false the LicenseManagerException is
	 * rethrown, which works inside a Supplier only because it is unchecked.
	 */
	private Optional<String> optionalString(Supplier<String> supplier, boolean swallowNoAttribute) {
		try {
			return Optional.ofNullable(supplier.get());
		} catch (LicenseManagerException e) {
			if (swallowNoAttribute)
				return Optional.empty();
			else
				throw e;
		}
	}

	/**
	 * Same contract as optionalString, for integer values.
	 */
	private Optional<Integer> optionalInt(Supplier<Integer> supplier, boolean swallowNoAttribute) {
		try {
			return Optional.ofNullable(supplier.get());
		} catch (LicenseManagerException e) {
			if (swallowNoAttribute)
				return Optional.empty();
			else
				throw e;
		}
	}

	/**
	 * Uses local wall-clock time, unlike epochToDateTime, which reads its input at UTC.
	 */
	private LocalDateTime secondsFromNow(int seconds) {
		return LocalDateTime.now().plusSeconds(seconds);
	}

	/**
	 * This will only work if the epoch time is GMT
	 */
	private LocalDateTime epochToDateTime(int otime) {
		return LocalDateTime.ofEpochSecond(otime, 0, ZoneOffset.UTC);
	}

	/**
	 * 
	 * @param licenseKey Should be not null
	 * @throws LicenseManagerException
	 */
	private void applyLicenseKey(String licenseKey) {
		// After activation the client must report the same key, otherwise an exception rejects the
		// change and usage is not reported.
		assert licenseKey != null;
		licenseCore.getLicenseClient().activate(licenseKey, "", "");

		if (!licenseKey.equals(licenseCore.getLicenseClient().getLicenseKey()))
				throw LicenseManagerException.fromMessage(Messages.LicenseDialog_license_could_not_be_changed);
		reportUsage();
	}

	private void reportUsage() {
		// When valid, sends one usage request per call with the project name, or "*" if none is
		// found; any exception is logged, not propagated.
		if (!initialized)
			return;
		try {
			if (licenseCore.getLicenseClient().isValid(0, 0)) {
				
				var appLocale = AppContext.getInstance().getPreferences().getLanguage().getCode();				
				String projectName = new LicenseLookup().findProjectName().orElse("*");
				var request = LicenseRequest
						.builder()
						.project(projectName)
						.locale(appLocale)
						.version("4.1.2.1")
						.build();
				licenseCore.getUsageReporter().setMode(0);
				licenseCore.getUsageReporter().send(request);
			}
		} catch (Exception e) {
			ErrorLog.error(e);
		}
	}

	@Override
	public void refreshFloatingSeat() {
		try {
					String licenseKey = licenseCore.getLicenseClient().getLicenseKey();
			if (StringUtils.isNotBlank(licenseKey)) {

				var ltype = licenseCore.getLicenseClient().getLicenseKind();
				if (ltype != null && ltype.isFloating()) {
					var isFloatingKey = LicenseKeys.typeOf(licenseKey) == LicenseType.SOLRIREL4_FLOATING;
					licenseCore.getLicenseClient().getCustomerEmail();
					if (isFloatingKey) {
						licenseCore.getLicenseClient().release(licenseKey);
					}
				}
			}
		} catch (LicenseManagerException e) {
			ErrorLog.warn(e);
		}
	}

	@Override
	public void updateLicenseKey(String key) {
		licenseCore.getLicenseClient().isValid(0, 0);
		// Errors from applyLicenseKey propagate, so the listener is notified only after a
		// successful activation.
		applyLicenseKey(key);
		listener.accept(buildLicenseInfo());
	}

	/**
	 * Checks the feature out and back in; failures are only logged or ignored.
	 * @param feature
	 */
	@Override
	public void reportFeatureUsage(Feature feature) {
		if (!initialized)
			return;
		String ticketID = licenseCore.getSession().getTicketId();
		// The same one-element array is passed to both the check-out and check-in calls.
		long[] errorCode = new long[] {0};
		try {
			licenseCore.getUsageReporter().checkOut(ticketID, feature.name(),
					null, errorCode);
		} catch (LicenseManagerException e) {
			ErrorLog.warn(e);
		}

		// Check-in runs whether or not check-out succeeded.
		try {
			licenseCore.getUsageReporter().checkIn(ticketID, feature.name(),
					null, errorCode);
		} catch (LicenseManagerException e) {
		}
	}
}
