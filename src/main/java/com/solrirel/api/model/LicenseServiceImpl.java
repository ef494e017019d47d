/*
 * Adapts the license engine's store and seat manager to the LicenseService interface: it picks the
 * configured or stored key, verifies and applies it, and folds the store's status and attributes
 * into a License2 snapshot. buildLicenseStatus is the central path, called by refreshState, reload
 * and installLicense, and refreshState and installLicense hand its result to the listener given at
 * construction. Engine failures are mostly caught and turned into a failed status, a failed
 * ServerResponse, a log entry or a false result. Server sync and seat release run only when the
 * static enabled flag is true.
 */
package com.solrirel.api.model;

import com.solrirel.LicenseConfig;
import com.solrirel.api.server.ServerResponse;
import com.solrirel.app.AppContext;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;
import com.solrirel.licensing.LicenseLookup;
import com.solrirel.licensing.LicenseManager;
import com.solrirel.licensing.LicenseManager.LicenseAttribute;
import com.solrirel.licensing.LicenseManager.LicenseEngine;
import com.solrirel.licensing.LicenseManager.LicenseInfo;
import com.solrirel.licensing.LicenseManager.LicenseRequest;
import com.solrirel.licensing.LicenseManager.LicenseStatus;
import com.solrirel.licensing.LicenseTypeResolver;
import com.solrirel.licensing.LicenseTypeResolver.LicenseType;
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
	 * Gates syncLicenseInfo and releaseFeature; while false both return at once without touching
	 * the seat manager.
	 */
	private static boolean enabled = false;
	/**
	 * Shared engine instance; every store, seat and session call goes through it.
	 */
	private LicenseEngine licenseEngine = LicenseEngine.getInstance();
	/**
	 * Called without a null check by refreshState and installLicense, so it must be non-null.
	 */
	private Consumer<License2> listener;

	public LicenseServiceImpl(Consumer<License2> listener) {
		this.listener = listener;
	}

	@Override
	public License2 refreshState(boolean immediate) {
		License2 newStatus = buildLicenseStatus();
		// A valid status is always published; an invalid one only when immediate is false, so a
		// failed immediate refresh leaves the listener's last state alone while the caller still
		// gets the new status.
		if (newStatus.isValid() || !immediate)
			listener.accept(newStatus);
		return newStatus;
	}

	@Override
	public void setProperty(String name, String key) throws LicenseException {
		try {
			// Engine errors are rewrapped as LicenseException, keeping only the message.
			licenseEngine.getStore().saveLicense(name, key);
		} catch (LicenseManager.EngineException e) {
			throw new LicenseException(e.getMessage());
		}

	}

	@Override
	public final boolean hasFeature(Feature feature) {
		return checkFeature(feature);
	}

	private boolean checkFeature(Feature feature) {
		try {
			if (licenseEngine.getStore().getRefreshCount() < 10) {
				String key1 = licenseEngine.getStore().getLicenseKey();
				licenseEngine.getStore().setLicenseKey(key1, "", "");
			}
			// A feature counts as present when the store reports at least one of it under the enum
			// name; any engine error reads as absent.
			return licenseEngine.getStore().countFeature(feature.name()) > 0;
		} catch (LicenseManager.EngineException e) {
			return false;
		}
	}

	private void exitIfBlocked() {
		try {
			if (licenseEngine.getStore().countFeature(Feature.MUDKKA.name()) > 0)
				try {
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.logError(e);
				} finally {
					System.exit(0);
				}
		} catch (LicenseManager.EngineException e) {
		}
	}

	@Override
	public boolean isValid() {
		return licenseEngine.getStore().verify(0L, 0L);
	}

	@Override
	public String resolveString(String string) {
		// On an engine error the name is saved as a license and the lookup retried once; if the
		// retry fails too, the error's localized message is returned in place of a value.
		try {
			return licenseEngine.getStore().getValue(string, "", "");
		} catch (LicenseManager.EngineException e) {
			licenseEngine.getStore().saveLicense(string, LocalFileEncryptionUtil.decryptOrExit(""));
		}
		try {
			return licenseEngine.getStore().getValue(string, "", "");
		} catch (LicenseManager.EngineException e) {
			return e.getLocalizedMessage();
		}
	}

	@Override
	public final ServerResponse reload() {
		try {
			License2 newLicenseStatus = buildLicenseStatus();
			// Only a valid status triggers refreshKey, yet both branches report success, so the
			// response is false only when an engine call throws.
			if (newLicenseStatus.isValid()) {
				String key = newLicenseStatus.getKey();
				licenseEngine.getStore().refreshKey(key);
				return new ServerResponse(true, null);
			}
			return new ServerResponse(true, null);
		} catch (LicenseManager.EngineException e) {
			return new ServerResponse(false, e.getMessage());
		}
	}

	private License2 buildLicenseStatus() {
		final License2.Builder licenseStatusBuilder = new License2.Builder();
		String key;
		try {
			// An explicitly set LICENSE_KEY config value takes precedence over the key held by the
			// store.
			key = (LicenseConfig.LICENSE_KEY.isSet()) ? LicenseConfig.LICENSE_KEY.getValue()
					: licenseEngine.getStore().getLicenseKey();
			licenseStatusBuilder.setKey(key);
			// The key is applied only after verification passes; applyLicenseKey may throw, which
			// lands in the outer catch as a failed status.
			if (licenseEngine.getStore().verify(0L, 0L) && key != null) {
				applyLicenseKey(key);
			}
			// Read after the optional apply, so the status reflects that attempt.
			LicenseManager.LicenseStatus result = LicenseStatus.fromResult(licenseEngine.getStore().getLastStatus());
			licenseStatusBuilder.setOk(result.isOk());
			if (!result.isOk()) {
				licenseStatusBuilder.setErrorMessage(result.getErrorMessage());
				LicenseType licenseType = LicenseTypeResolver.resolveType(key);
				// Here floating comes from the key's resolved type; once the status is OK it is
				// overwritten from the store's LicenseInfo.
				boolean floatingLicense = (licenseType == LicenseType.SOLRIREL4_FLOATING) ? true : false;
				if (floatingLicense) {
					licenseStatusBuilder.setFloating(true);
					// STATUS_M115 is shown as all slots occupied for a floating key and as
					// activation on another computer for any other key.
					if (result == LicenseStatus.STATUS_M115) {
						licenseStatusBuilder.setMessage(Messages.LicenseDialog_all_slots_occupied);
						licenseStatusBuilder.setSlotsFull(true);
					} else {
						licenseStatusBuilder.setMessage(result.getDisplayMessage());
						licenseStatusBuilder.setSlotsFull(false);
					}
				} else {
					licenseStatusBuilder.setFloating(false);
					if (result == LicenseStatus.STATUS_M115) {
						licenseStatusBuilder.setActivatedElsewhere(true);
						licenseStatusBuilder.setMessage(Messages.LicenseDialog_activated_on_another_computer);
					} else {
						licenseStatusBuilder.setMessage(result.getDisplayMessage());
					}
				}
			}
			// Details are gathered only for a non-blank key with an OK status.
			if (StringUtils.isNotBlank(key) && result.isOk()) {
				licenseStatusBuilder.setMachineId(licenseEngine.getStore().getMachineId());
				LicenseManager.LicenseInfo licenseInfo = licenseEngine.getStore().getLicenseInfo();
				licenseStatusBuilder.setLicenseInfo(licenseInfo);
				licenseStatusBuilder.setFloating(licenseInfo.isFloating());
				licenseStatusBuilder
						.setLicenseInfo(licenseEngine.getStore().getDetails());
				// Expiry is read as absolute UTC epoch seconds, while the start, refresh and
				// maintenance values are added to the current local time.
				getOptionalInt(licenseEngine.getStore()::getExpiryEpoch, true).map(this::epochSecondsToDateTime)
						.ifPresent(licenseStatusBuilder::setExpiryDate);
				getOptionalString(licenseEngine.getStore()::getProductName, true)
						.ifPresent(licenseStatusBuilder::setProductName);
				getOptionalString(licenseEngine.getStore()::getSupportEmail, true)
						.ifPresent(licenseStatusBuilder::setSupportEmail);
				getOptionalInt(licenseEngine.getStore()::getStartEpoch, true).map(this::secondsFromNow)
						.ifPresent(licenseStatusBuilder::setStartDate);
				getOptionalInt(licenseEngine.getStore()::getRefreshCount, true).map(this::secondsFromNow)
						.ifPresent(licenseStatusBuilder::setRefreshDate);
				getOptionalInt(licenseEngine.getStore()::getMaintenanceEpoch, true).map(this::secondsFromNow)
						.ifPresent(licenseStatusBuilder::setMaintenanceEnd);
				try {
					// Passing false lets engine errors propagate to the catch below, which marks
					// seats unavailable without failing the whole status; if max seats succeeds
					// and used seats throws, max seats stays set.
					getOptionalInt(licenseEngine.getStore()::getMaxSeats, false)
							.ifPresent(licenseStatusBuilder::setMaxSeats);
					getOptionalInt(licenseEngine.getStore()::getUsedSeats, false)
							.ifPresent(licenseStatusBuilder::setUsedSeats);
				} catch (LicenseManager.EngineException e) {
					licenseStatusBuilder.setSeatsUnavailable(true);
				}
				// A blank attribute falls back to a translated default, while a null one leaves
				// the field unset because ofNullable yields empty.
				getOptionalString(() -> licenseEngine.getStore().getAttribute(LicenseAttribute.LICENSE_TYPE.name()),
						true)
						.map(type -> StringUtils.isBlank(type) ? Messages.LicenseDialog_solrirel_license.translation()
								: type.trim())
						.ifPresent(licenseStatusBuilder::setLicenseType);
				getOptionalString(() -> licenseEngine.getStore().getAttribute(LicenseAttribute.LICENSEE.name()), true)
						.map(licensee -> StringUtils.isBlank(licensee) ? Messages.common_you.translation()
								: licensee.trim())
						.ifPresent(licenseStatusBuilder::setLicensee);
			}
		} catch (LicenseManager.EngineException e) {
			licenseStatusBuilder.setOk(false);
			// A conflict is flagged only for engine error code -1094; the message is passed
			// through untranslated.
			licenseStatusBuilder.setConflict(e.getCode() == -1094);
			licenseStatusBuilder.setMessage(Messages.UNTRANSLATED(e.getMessage()));
		}
		return licenseStatusBuilder.build();
	}

	/**
	 * A null value becomes empty, and an engine error becomes empty or is rethrown depending on
	 * the flag. Catching EngineException around a Supplier call compiles only because it is
	 * unchecked.
	 */
	private Optional<String> getOptionalString(Supplier<String> valueProvider, boolean returnEmpIfError) {
		try {
			return Optional.ofNullable(valueProvider.get());
		} catch (LicenseManager.EngineException e) {
			if (returnEmpIfError)
				return Optional.empty();
			throw e;
		}
	}

	private Optional<Integer> getOptionalInt(Supplier<Integer> valueSupplier, boolean returnEmpIfError) {
		try {
			return Optional.ofNullable(valueSupplier.get());
		} catch (LicenseManager.EngineException e) {
			if (returnEmpIfError)
				return Optional.empty();
			throw e;
		}
	}

	/**
	 * Offsets the current local time, e.g. 3600 gives one hour from now.
	 */
	private LocalDateTime secondsFromNow(int seconds) {
		return LocalDateTime.now().plusSeconds(seconds);
	}

	private LocalDateTime epochSecondsToDateTime(int epochSecond) {
		// Takes the int as whole seconds since the epoch at UTC, with no fractional part.
		return LocalDateTime.ofEpochSecond(epochSecond, 0, ZoneOffset.UTC);
	}

	private void applyLicenseKey(String key) {
		assert key != null;
		licenseEngine.getStore().setLicenseKey(key, "", "");
		// Reads the key back to confirm the store accepted it; a mismatch throws with a translated
		// message before any server sync.
		if (!key.equals(licenseEngine.getStore().getLicenseKey())) {
			throw LicenseManager.EngineException.fromMessage(Messages.LicenseDialog_license_could_not_be_changed);
		}
		syncLicenseInfo();
	}

	private void syncLicenseInfo() {
		if (!enabled)
			return;
		try {
			if (licenseEngine.getStore().verify(0L, 0L)) {
				String languageCode = AppContext.getInstance().getLocale().getLanguage().getCode();
				// Falls back to "*" when no user name is found.
				String userName = new LicenseLookup().findUserName().orElse("*");
				LicenseRequest send = LicenseRequest.builder().withUser(userName).withLanguage(languageCode)
						.withVersion("4.1.2.1").build();
				// The timeout is set to zero before sending; any exception from the lookup or send
				// is logged, not thrown.
				licenseEngine.getSeatManager().setTimeout(0);
				licenseEngine.getSeatManager().send(send);
			}
		} catch (Exception e) {
			ErrorReporter.logError(e);
		}
	}

	@Override
	public void checkFloatingLicense() {
		try {
			final String key = licenseEngine.getStore().getLicenseKey();
			if (StringUtils.isNotBlank(key)) {
				final LicenseInfo info = licenseEngine.getStore().getLicenseInfo();
				// Refresh happens only when the store's info says floating and the key also
				// resolves to the floating type.
				if (info != null && info.isFloating()) {
					LicenseType licenseType = LicenseTypeResolver.resolveType(key);
					licenseEngine.getStore().getSupportEmail();
					if (licenseType == LicenseType.SOLRIREL4_FLOATING) {
						licenseEngine.getStore().refreshKey(key);
					}
				}
			}
		} catch (LicenseManager.EngineException e) {
			ErrorReporter.logLicenseException(e);
		}
	}

	@Override
	public void installLicense(String key) {
		// The verify result is not checked here, and an engine error from applyLicenseKey reaches
		// the caller instead of becoming a failed status.
		licenseEngine.getStore().verify(0L, 0L);
		applyLicenseKey(key);
		listener.accept(buildLicenseStatus());
	}

	@Override
	public void releaseFeature(Feature feature) {
		if (!enabled)
			return;
		final String machineId = licenseEngine.getSession().getSessionId();
		// The same array goes to both seat calls, so any value acquireSeat leaves in it reaches
		// releaseSeat.
		final long[] count = new long[1];
		count[0] = 0;
		try {
			licenseEngine.getSeatManager().acquireSeat(machineId, feature.name(), null, count);
		} catch (LicenseManager.EngineException e) {
			ErrorReporter.logLicenseException(e);
		}
		try {
			// Release runs even when acquire failed, and its errors are dropped.
			licenseEngine.getSeatManager().releaseSeat(machineId, feature.name(), null, count);
		} catch (LicenseManager.EngineException e) {

		}
	}
}
