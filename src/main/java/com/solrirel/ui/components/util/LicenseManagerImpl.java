/*
 * Wraps the LicenseManager singleton so the UI gets License2 snapshots and simple results from its
 * client and session calls. buildLicenseInfo does most of the work: it picks the key, may
 * reactivate it, checks the status and, on success, fills a LicenseModel builder with details.
 * fetchLicense and replaceLicense pass that snapshot to the listener given at construction. Client
 * failures arrive as unchecked LicenseManagerException and are mostly caught inside each public
 * method, where they become flags, messages, log entries or false. The static checksEnabled flag
 * gates the session calls made by pushLicenseUpdate and recordFeatureUsage.
 */
package com.solrirel.ui.components.util;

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

final class LicenseManagerImpl implements LicenseResultFactory {


	public LicenseManagerImpl(Consumer<License2> resultListener) {
		this.licenseListener = resultListener;
	}

	/**
	 * Collects the current license state and passes it to the listener, unless an
	 * asynchronous call finds the license not activated.
	 */
	@Override
	public License2 fetchLicense(boolean asynch) {
		var result = buildLicenseInfo();
		// Synchronous callers always notify the listener, while asynchronous callers notify only
		// for an activated license; the snapshot is returned in both cases.
		if (result.isActivated() || !asynch) licenseListener.accept(result);
		return result;
	}

	/** Persists a license key using the underlying manager client. */
	@Override
	public void storeLicense(String storageKey, String payload) throws LicenseException {
		try {
			licenseManager.client().storeKey(storageKey, payload);
		} catch (LicenseManagerException ex) {
			// Only the message is carried over; the original exception is not attached as a cause,
			// so its code is lost.
			throw new LicenseException(ex.getMessage());
		}
	}

	@Override
	public final boolean hasFeature(Feature feature) {
		return isFeatureLicensed(feature);
	}



	/**
	 * Returns true only when the client reports a count above zero for the feature name; any
	 * client exception, including one from the reactivation step, counts as not licensed.
	 */
	private boolean isFeatureLicensed(Feature feature) {
		try {
			var usage = licenseManager.client().getTrialDays();
			// Reactivate the stored key when little time is left
			if (usage < 10) {
				String str = licenseManager.client().getStoredKey();
				licenseManager.client().activate(str, "", "");
			}
			return licenseManager.client().getFeatureCount(feature.name()) > 0;
		} catch (LicenseManagerException e) {
			return false;
		}
	}

	private void exitAppIfBlocked() {
		try {
			var feature = licenseManager.client().getFeatureCount(Feature.MUDKKA.name());
			if (feature > 0) try {
				Platform.exit();
			} catch (Throwable t) {
				ErrorLog.logError(t);
			} finally {
				System.exit(0);
			}
		} catch (LicenseManagerException e) {
		}
	}

	/** Evaluates whether currently stored key is still valid. */
	@Override
	public boolean isLicenseValid() {
		// Passes zero for both numeric arguments, as every isValid call in this class does.
		return licenseManager.client().isValid(0L, 0L);
	}

	/** Looks up the current license info string supplied by the backend. */
	@Override
	public String getLicenseInfo(String machineId) {
		try {
			return licenseManager.client().lookup(machineId, "", "");
		} catch (LicenseManagerException e) {
			// On failure, reset the stored value once and retry a single time.
			String current = "";
			licenseManager.client().storeKey(machineId,  LocalFileEncryptionUtil.decryptOrExit(current));
			try {
				return licenseManager.client().lookup(machineId, "", "");
			} catch (LicenseManagerException e2) {
				// When the retry also fails, the localized error text is returned in place of the
				// info, so callers cannot tell failure from success by the return type.
				return e2.getLocalizedMessage();
			}
		}
	}

	/**
	 * Sends the current license key to the license manager when the license is activated.
	 */
	@Override
	public final ServerResponse persistLicense() {
		// Success is reported whether or not the license is activated; only a client exception
		// yields a failed response, which carries the exception message.
		try {
			var info = buildLicenseInfo();
			final var activated = info.isActivated();
			if (activated) {
				final var key = info.getKey();
				licenseManager.client().sendLicense(key);
				return new ServerResponse(true, null);
			} else {
				return new ServerResponse(true, null);
			}
		} catch (LicenseManagerException e) {
			return new ServerResponse(false, e.getMessage());
		}
	}

	/**
	 * Collects all license details from the local license manager.
	 */
	private License2 buildLicenseInfo() {
		var builder = new LicenseModel.LicenseBuilder();
		try {
			// A configured key takes precedence over the key stored by the client.
			var currentKey =  LicenseConfig.LICENSE_KEY.isPresent() 
					? LicenseConfig.LICENSE_KEY.value() 
					: licenseManager.client().getStoredKey();
			builder.setKey(currentKey);
			// Re-applying the key throws if the stored key differs afterwards; that exception
			// lands in the outer catch and marks the whole snapshot unsuccessful.
			if (licenseManager.client().isValid(0L, 0L) && (currentKey != null)) {
				applyLicenseKey(currentKey);
			}
			
			var status = LicenseStatus
				.of(licenseManager.client().checkLicense()); 
			builder.setSuccess(status.isOk());
			if (!status.isOk()) {
				builder.setDetail(status.getError());
				// The same STATUS_M115 status is reported differently per key type: as full slots
				// for a floating key, and as activation on another computer otherwise.
				boolean floating = LicenseTypes.typeOf(currentKey) == LicenseTypes.LicenseType.SOLRIREL4_FLOATING;
				if (floating) {
					builder.setFloating(true);
					if (LicenseStatus.STATUS_M115 == status) {
						builder.setMessage(Messages.LicenseDialog_all_slots_occupied);
						builder.setSlotsFull(true);
					} else {
						builder.setMessage(status.getMessage());
						builder.setSlotsFull(false);
					}
				} else {
					builder.setFloating(false);
					if (LicenseStatus.STATUS_M115 == status) {
						builder.setOnOtherComputer(true);
						builder.setMessage(Messages.LicenseDialog_activated_on_another_computer);
					} else {
						builder.setMessage(status.getMessage());
					}
				}

			}
			// Details are queried only for a non-blank key with an ok status. Most lookups
			// suppress errors, so a failing getter just leaves its field unset.
			if (StringUtils.isNotBlank(currentKey) && status.isOk()) {
				builder.setSeatCount(licenseManager.client().getSeatLimit());
				var info = licenseManager.client().getLicenseInfo();
				builder.setLicenseInfo(info);
				builder.setFloating(info.isFloating());
				builder.addAttributes(licenseManager.client().getAttributes());
				safeGetInt(licenseManager.client()::getExpiryEpoch, true)
						.map(this::fromEpochSeconds)
						.ifPresent(builder::setExpiry);
				safeGetString(licenseManager.client()::getProduct, true).ifPresent(builder::setProduct);
				safeGetString(licenseManager.client()::getCompany, true).ifPresent(builder::setCompany);
				safeGetInt(licenseManager.client()::getSupportDays, true)
						.map(this::secondsFromNow)
						.ifPresent(builder::setSupportUntil);
				safeGetInt(licenseManager.client()::getTrialDays, true)
						.map(this::secondsFromNow)
						.ifPresent(builder::setTrialEnd);
				safeGetInt(licenseManager.client()::getMaintenanceDays, true)
						.map(this::secondsFromNow)
						.ifPresent(builder::setMaintenanceEnd);
				try {
					// These two lookups rethrow, so a failure sets lookupFailed instead of
					// aborting the snapshot; if the first one fails, the second is skipped.
					safeGetInt(licenseManager.client()::getMaxSeats, false).ifPresent(builder::setMaxSeats);
					safeGetInt(licenseManager.client()::getCurrentSeats, false).ifPresent(builder::setCurrentSeats);
				} catch (LicenseManagerException e) {
					builder.setLookupFailed(true);
				}
				// Licensee and license type
				safeGetString(() -> licenseManager.client().getAttribute(LicenseAttribute.LICENSE_TYPE.name()), true)
						.map(s -> StringUtils.isBlank(s) ? Messages.LicenseDialog_solrirel_license.translation() : s.trim())
						.ifPresent(builder::setLicenseTypeName);
				// A blank attribute falls back to a translated default, while a null attribute
				// leaves the field unset because Optional.ofNullable yields empty.
				safeGetString(() -> licenseManager.client().getAttribute(LicenseAttribute.LICENSEE.name()), true)
						.map(s -> StringUtils.isBlank(s) ? Messages.common_you.translation() : s.trim())
						.ifPresent(builder::setLicensee);
			}
		} catch (LicenseManagerException e) {
			// Any client failure above ends here, including a mismatch from applyLicenseKey;
			// fields set before the failure stay in the builder.
			builder.setSuccess(false);
			builder.setUnknownKey(e.getCode().intValue() == -1094);
			// Attach message for display
			builder.setMessage(Messages.UNTRANSLATED(e.getMessage()));
		}
		return builder.build();
	}

	/**
	 * Catching LicenseManagerException around Supplier.get compiles only because that exception is
	 * unchecked. With suppressErrors the failure becomes an empty Optional, otherwise it
	 * propagates; a null value also yields empty.
	 */
	private Optional<String> safeGetString(Supplier<String> supplier, boolean suppressErrors) {
		try {
			return Optional.ofNullable(supplier.get());
		} catch (LicenseManagerException e) {
			if (suppressErrors)
				return Optional.empty();
			else
				throw e;
		}
	}

	/**
	 * Same contract as safeGetString, for Integer values.
	 */
	private Optional<Integer> safeGetInt(Supplier<Integer> supplier, boolean suppressErrors) {
		try {
			return Optional.ofNullable(supplier.get());
		} catch (LicenseManagerException e) {
			if (suppressErrors)
				return Optional.empty();
			else
				throw e;
		}
	}

	/**
	 * Offsets the current local time by the given number of seconds, so 3600 gives one hour from
	 * now and negative values move into the past.
	 */
	private LocalDateTime secondsFromNow(int seconds) {
		return LocalDateTime.now().plusSeconds(seconds);
	}

	/**
	 * Reads the value as seconds since the epoch at UTC, so 0 gives 1970-01-01T00:00.
	 */
	private LocalDateTime fromEpochSeconds(int epochSeconds) {
		return LocalDateTime.ofEpochSecond(epochSeconds, 0, ZoneOffset.UTC);
	}

	/**
	 * Activates the key, then reads back the stored key to confirm the change; a mismatch throws
	 * before any session update is sent. The assert only runs when assertions are enabled.
	 */
	private void applyLicenseKey(String normalizedKey) {
		assert normalizedKey != null;
		licenseManager.client().activate(normalizedKey, "", "");
		var storedKey = licenseManager.client().getStoredKey();
		var c = normalizedKey.equals(storedKey);
		if (!c) throw LicenseManagerException.create(Messages.LicenseDialog_license_could_not_be_changed);
		pushLicenseUpdate();
	}

	private void pushLicenseUpdate() {
		// Nothing is sent unless checksEnabled is set.
		if (!checksEnabled) return;
		try {
			var valid = licenseManager.client().isValid(0L, 0L);
			if (valid) {
				var lang = AppContext.getInstance().getLocale().getLanguage();
				// Falls back to "*" when no user name is found.
				var user = new LicenseLookup().findUserName().orElse("*");
				final String co = lang.getCode();
				var of = LicenseRequest.builder()
						.setUser(user)
						.setLanguage(co)
						.setVersion("4.1.2.1")
						.build();
				licenseManager.session().setMode(0);
				licenseManager.session().send(of);
			}
		} catch (Exception e) {
			// Every exception, unchecked ones included, is only logged, so a failed update never
			// reaches the caller of applyLicenseKey.
			ErrorLog.logError(e);
		}
	}

	@Override
	public void validateFloatingLicense() {
		// Resends the stored key only for a floating license whose key type is SOLRIREL4_FLOATING;
		// client failures are logged as warnings.
		try {
			String key = licenseManager.client().getStoredKey();
			if (StringUtils.isNotBlank(key)) {
				var info = licenseManager.client().getLicenseInfo();
				if (info != null && info.isFloating()) {
					LicenseTypes.LicenseType t = LicenseTypes.typeOf(key);
					licenseManager.client().getCompany();
					if (t == LicenseTypes.LicenseType.SOLRIREL4_FLOATING) {
						licenseManager.client().sendLicense(key);
					}
				}
			}
		} catch (LicenseManagerException e) {
			ErrorLog.logWarning(e);
		}
	}

	/** {@inheritDoc} */

	@Override
	public void replaceLicense(String key) {
		licenseManager.client().isValid(0L, 0L);
		
			// Exceptions from applyLicenseKey are not caught here, unlike in buildLicenseInfo;
			// they reach the caller, and the listener is then not notified.
			applyLicenseKey(key);
		
		licenseListener.accept(buildLicenseInfo());
	}

	/**
	 * Instructs the module to record a usage for a given product feature.
	 */
	@Override
	public void recordFeatureUsage(Feature feature) {
		// Skipped entirely unless checksEnabled is set.
		if (!checksEnabled) return;
		String session = licenseManager.getSessionInfo().getSessionId();
		var countArray = new long[] { 0L };
		try {
			// A failed check is logged, but recording is still attempted; the same one-element
			// array is passed to both calls.
			licenseManager.session().checkFeature(session, feature.name(), null, countArray);
		} catch (LicenseManagerException e) {
			ErrorLog.logWarning(e);
		}
		try {
			licenseManager.session().recordFeature(session, feature.name(), null, countArray);
		} catch (LicenseManagerException ignore) {
		}
	}
	
	
	/** Backend services used for license operations. */
	private LicenseManager licenseManager = LicenseManager.getInstance();
	/** Callback to update UI listeners with new {@link License2} instances. */
	private Consumer<License2> licenseListener;
	/**
	 * Static, so it is shared by every instance; it gates pushLicenseUpdate and
	 * recordFeatureUsage.
	 */
	private static boolean checksEnabled = false;
}
