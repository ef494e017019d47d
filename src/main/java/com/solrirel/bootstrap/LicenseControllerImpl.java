/*
 * Builds a License2 snapshot from the license store of a LicenseManager and offers feature checks,
 * key saving, activation and floating-seat registration on top of it. createLicenseInfo is the
 * central path: it picks the key from LicenseConfig or the store, activates it when the store
 * reports a valid license, turns the store status code into messages, and on an OK status fills in
 * version, type, dates, seats and names. getLicense, getStatus and setMessage all run that path,
 * and getLicense and setMessage hand the snapshot to the listener given at construction. The
 * static checksEnabled flag gates sendHeartbeat and enableFeature.
 */
package com.solrirel.bootstrap;

import com.solrirel.LicenseConfig;
import com.solrirel.api.server.ServerResponse;
import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.LicenseException;
import com.solrirel.licensing.LicenseLookup;
import com.solrirel.licensing.LicenseUtils;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.services.LicenseAttribute;
import com.solrirel.licensing.services.LicenseManager;
import com.solrirel.licensing.services.LicenseRequest;
import com.solrirel.licensing.services.LicenseServiceException;
import com.solrirel.licensing.services.LicenseStatus;
import com.solrirel.licensing.services.LicenseTypeInfo;
import com.solrirel.logging.ErrorLog;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks license and feature state through the {@link LicenseManager}.
 */
final class LicenseControllerImpl implements LicenseHost {

	/**
	 * Shared by all instances; it starts false and nothing in this class sets it, so sendHeartbeat
	 * and enableFeature return at once.
	 */
	private static boolean checksEnabled = false;
	private LicenseManager licenseManager = LicenseManager.getInstance();
	private Consumer<License2> listener;

	public LicenseControllerImpl(Consumer<License2> listener) {
		this.listener = listener;
	}

	@Override
	public License2 getLicense(boolean always) {
		License2 info = createLicenseInfo();
		// With always false the listener gets every snapshot; with always true it is told only
		// about valid licenses, though the snapshot is returned either way.
		if (info.isValid() || !always) {
			listener.accept(info);
		}
		return info;
	}

	@Override
	public void saveKey(String usersLicenseKey, String newLicenseURL) throws LicenseException {
		try {
			licenseManager.getLicenseStore().saveKey(usersLicenseKey, newLicenseURL);
		} catch (LicenseServiceException e) {
			throw new LicenseException(e.getMessage());
		}
	}

	@Override
	public final boolean isFeatureEnabled(Feature feature) {
		return checkFeature(feature);
	}

	/**
	 * While the store counter is below 10 the stored key is activated again before the level is
	 * read, e.g. counter 3 triggers activate. A feature counts as enabled when its level is above
	 * zero, and any licensing error reads as disabled.
	 */
	private boolean checkFeature(Feature feature) {
		try {
			if (licenseManager.getLicenseStore().getCounter() < 10) {
				String key = licenseManager.getLicenseStore().getKey();
				licenseManager.getLicenseStore().activate(key, "", "");
			}
			return licenseManager.getLicenseStore().getFeatureLevel(feature.name()) > 0;
		} catch (LicenseServiceException e) {
			return false;
		}
	}

	private void terminateIfRestricted() {
		try {
			if (licenseManager.getLicenseStore().getFeatureLevel(Feature.MUDKKA.name()) > 0) {
				try {
					Platform.exit();
				} catch (Throwable e) {
					ErrorLog.report(e);
				} finally {
					System.exit(0);
				}
			}
		} catch (LicenseServiceException e) {
			//ignore
		}
	}

	@Override
	public boolean isLicensed() {
		return licenseManager.getLicenseStore().isLicenseValid(0L, 0L);
	}

	@Override
	public String translate(String description) {
		// Retries once: after a LicenseServiceException the description goes through saveKey and
		// describeKey is repeated; if that also fails, the exception's localized message is
		// returned in place of a description.
		try {
			return licenseManager.getLicenseStore().describeKey(description, "", "");
		} catch (LicenseServiceException e) {
			licenseManager.getLicenseStore().saveKey(description, LocalFileEncryptionUtil.decryptOrExit(""));
			try {
				return licenseManager.getLicenseStore().describeKey(description, "", "");
			} catch (LicenseServiceException e1) {
				return e1.getLocalizedMessage();
			}
		}
	}

	@Override
	public final ServerResponse getStatus() {
		// Valid and invalid licenses both give a successful response, a valid one after
		// registering its key as floating; only a LicenseServiceException, including one from
		// createLicenseInfo's callers, yields false with the message.
		try {
			License2 info = createLicenseInfo();
			if (info.isValid()) {
				String key = info.getKey();
				licenseManager.getLicenseStore().registerFloating(key);
				return new ServerResponse(true, null);
			} else {
				return new ServerResponse(true, null);
			}
		} catch (LicenseServiceException e) {
			return new ServerResponse(false, e.getMessage());
		}
	}

	private License2 createLicenseInfo() {
		LicenseModels.LicenseInfoImpl info = new LicenseModels.LicenseInfoImpl();
		try {
			// A configured key takes precedence over the stored one.
			String key = LicenseConfig.LICENSE_KEY.isSet()
					? LicenseConfig.LICENSE_KEY.getValue()
					: licenseManager.getLicenseStore().getKey();
			info.setKey(key);
			// Activation runs only for a valid store and a non-null key; a failed activation
			// throws into the catch below, so the snapshot reports failure.
			if (licenseManager.getLicenseStore().isLicenseValid(0L, 0L)) {
				if (key != null) {
					applyLicenseKey(key);
				}
			}
			LicenseStatus status = LicenseStatus.fromCode(licenseManager.getLicenseStore().getStatusCode());
			info.setSuccess(status.isOk());
			if (!status.isOk()) {
				info.setDetails(status.getDetails());
				// The same STATUS_M115 code means all floating slots are taken for a floating key
				// and activation on another computer for any other key.
				boolean isFloating = LicenseUtils.typeOf(key) == LicenseUtils.LicenseType.SOLRIREL4_FLOATING;
				if (isFloating) {
					info.setFloating(true);
					if (status == LicenseStatus.STATUS_M115) {
						info.setStatusMessage(Messages.LicenseDialog_all_slots_occupied);
						info.setSlotsFull(true);
					} else {
						info.setStatusMessage(status.getMessage());
						info.setSlotsFull(false);
					}
				} else {
					info.setFloating(false);
					if (status == LicenseStatus.STATUS_M115) {
						info.setActivatedElsewhere(true);
						info.setStatusMessage(Messages.LicenseDialog_activated_on_another_computer);
					} else {
						info.setStatusMessage(status.getMessage());
					}
				}
			}

			if (StringUtils.isNotBlank(key) && status.isOk()) {
				info.setVersion(licenseManager.getLicenseStore().getVersion());

				LicenseTypeInfo type = licenseManager.getLicenseStore().getLicenseType();
				info.setLicenseType(type);
				// On an OK status the floating flag set above is replaced by whether the license
				// type is active.
				info.setFloating(type.isActive());

				// The detailed type replaces the type stored two lines up.
				info.setLicenseType(licenseManager.getLicenseStore().getLicenseTypeDetail());
				safeGetInt(licenseManager.getLicenseStore()::getExpiryEpoch, true)//
						.map(this::fromEpochSeconds)//
						.ifPresent(info::setExpiry);
				safeGetString(licenseManager.getLicenseStore()::getLicensee, true)
						.ifPresent(info::setLicensee);
				safeGetString(licenseManager.getLicenseStore()::getProduct, true)
						.ifPresent(info::setProduct);
				safeGetInt(licenseManager.getLicenseStore()::getMaintenanceSeconds, true)//
						.map(this::secondsFromNow)//
						.ifPresent(info::setMaintenanceEnd);
				safeGetInt(licenseManager.getLicenseStore()::getCounter, true)
						.map(this::secondsFromNow)
						.ifPresent(info::setSupportEnd);
				safeGetInt(licenseManager.getLicenseStore()::getUpdateSeconds, true)
						.map(this::secondsFromNow)
						.ifPresent(info::setUpdateDate);
				try {
					// Seats are read with errors rethrown so this catch can flag the snapshot
					// incomplete; if getSeats fails, getMaxSeats is not read.
					safeGetInt(licenseManager.getLicenseStore()::getSeats, false)
							.ifPresent(info::setSeats);
					safeGetInt(licenseManager.getLicenseStore()::getMaxSeats, false)
							.ifPresent(info::setMaxSeats);
				} catch (LicenseServiceException e) {
					info.setIncomplete(true);
				}
				safeGetString(
						() -> licenseManager.getLicenseStore().getAttribute(
								LicenseAttribute.LICENSE_TYPE.name()), true)
										.map(v -> StringUtils.isBlank(v) ? Messages.LicenseDialog_solrirel_license.translation()
												: v.trim())
										.ifPresent(info::setLicenseName);
				safeGetString(
						() -> licenseManager.getLicenseStore().getAttribute(
								LicenseAttribute.LICENSEE.name()), true)
										.map(v -> StringUtils.isBlank(v) ? Messages.common_you.translation()
												: v.trim())
										.ifPresent(info::setUserName);
			}
			return info.build();
		} catch (LicenseServiceException e) {
			info.setSuccess(false);
			// Only error code -1094 marks the key as rejected; the raw exception message is
			// wrapped without translation.
			info.setKeyRejected(e.getCode() == -1094);
			info.setStatusMessage(Messages.UNTRANSLATED(e.getMessage()));
			return info.build();
		}
	}

	/**
	 * Reads a value; licensing errors give an empty result if ignoreError is
	 * set and are rethrown otherwise.
	 *
	 * @param source
	 * @param ignoreError
	 * @return
	 */
	private Optional<String> safeGetString(Supplier<String> source, boolean ignoreError) {
		try {
			return Optional.ofNullable(source.get());
		} catch (LicenseServiceException e) {
			if (ignoreError) {
				return Optional.empty();
			} else {
				throw e;
			}
		}
	}

	/**
	 * Same as safeGetString for integers; a null value also gives an empty result, with no error
	 * involved.
	 */
	private Optional<Integer> safeGetInt(Supplier<Integer> source, boolean ignoreError) {
		try {
			return Optional.ofNullable(source.get());
		} catch (LicenseServiceException e) {
			if (ignoreError) {
				return Optional.empty();
			} else {
				throw e;
			}
		}
	}

	private LocalDateTime secondsFromNow(int seconds) {
		// Uses the local clock, so 3600 yields the time one hour from now and a negative value a
		// past time.
		return LocalDateTime.now().plusSeconds(seconds);
	}

	private LocalDateTime fromEpochSeconds(int utcSeconds) {
		// The result holds the UTC wall time without any zone, so it is not shifted to local time.
		return LocalDateTime.ofEpochSecond(utcSeconds, 0, ZoneOffset.UTC);
	}

	private void applyLicenseKey(String activationToken) {
		assert activationToken != null;

		// After activation the store must report the very same key, otherwise a
		// LicenseServiceException with the could-not-be-changed message is thrown and no heartbeat
		// is sent.
		licenseManager.getLicenseStore().activate(activationToken, "", "");
		if (!activationToken.equals(licenseManager.getLicenseStore().getKey())) {
			throw LicenseServiceException.create(Messages.LicenseDialog_license_could_not_be_changed);
		}
		sendHeartbeat();
	}

	/**
	 * Sends the licensee, language and version to the licensing server.
	 */
	private void sendHeartbeat() {
		if (!checksEnabled) {
			return;
		}
		try {
			if (licenseManager.getLicenseStore().isLicenseValid(0L, 0L)) {
				String language = AppContext.getInstance().getSettings().getLanguage().getCode();
				// A star stands in for the licensee when the lookup finds no name.
				String licensee = new LicenseLookup().findLicenseeName().orElse("*");
				LicenseRequest request = LicenseRequest.builder()
						.withUser(licensee)
						.withLanguage(language)
						.withVersion("4.1.2.1")
						.build();
				// A retry count of zero limits the request to one attempt.
				licenseManager.getClient().setRetryCount(0);
				licenseManager.getClient().sendRequest(request);
			}
		} catch (Exception e) {
			ErrorLog.report(e);
		}
	}

	@Override
	public void refresh() {
		try {
			String key = licenseManager.getLicenseStore().getKey();
			// Only a non-blank key with an active type is refreshed, and only floating keys are
			// registered again; licensing errors are reported, not thrown.
			if (StringUtils.isNotBlank(key)) {
				LicenseTypeInfo type = licenseManager.getLicenseStore().getLicenseType();
				if (type != null && type.isActive()) {
					LicenseUtils.LicenseType detected = LicenseUtils.typeOf(key);
					licenseManager.getLicenseStore().getProduct();
					if (detected == LicenseUtils.LicenseType.SOLRIREL4_FLOATING) {
						licenseManager.getLicenseStore().registerFloating(key);
					}
				}
			}
		} catch (LicenseServiceException he) {
			ErrorLog.reportError(he);
		}

	}

	@Override
	public void setMessage(String message) {
		licenseManager.getLicenseStore().isLicenseValid(0L, 0L);
		// The message is used as the activation token and must be non-null; if activation throws,
		// the listener is not called.
		applyLicenseKey(message);
		listener.accept(createLicenseInfo());
	}

	@Override
	public void enableFeature(Feature feature) {
		if (!checksEnabled) {
			return;
		}
		String session = licenseManager.getSessionStore().getSessionId();
		long[] fleetTaken = {0};
		try {
			// The same session and counter array are passed to checkout and checkin.
			licenseManager.getClient().checkout(session, feature.name(), null, fleetTaken);
		} catch (LicenseServiceException e1) {
			ErrorLog.reportError(e1);
		}
		try {
			// Checkin runs even when checkout failed, and its errors are dropped.
			licenseManager.getClient().checkin(session, feature.name(), null, fleetTaken);
		} catch (LicenseServiceException e1) {
			//ignore
		}

	}
}
