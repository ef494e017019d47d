/*
 * Wraps the singleton LicenseManager's engine to answer feature checks, store and read values, and
 * assemble License2 snapshots through a LicenseModel builder. buildLicense is the core path: it
 * picks a product key, re-registers it when verification passes, reads the status code, and then
 * fills messages, flags, dates, slot counts and attributes. checkLicense and updateKey pass the
 * built license to the listener. Calls to the license server only happen while the static enabled
 * flag is true, and engine errors surface as the unchecked services LicenseException.
 */
package com.solrirel.analysis.bootstrap;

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
import com.solrirel.licensing.services.LicenseManager;
import com.solrirel.licensing.services.LicenseRequest;
import com.solrirel.licensing.services.LicenseStatus;
import com.solrirel.logging.Errors;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

final class LicenseServiceImpl implements LicenseService {
	/**
	 * Taken from LicenseManager.getInstance() in the constructor; every method reaches the engine
	 * or server through it.
	 */
	private LicenseManager licenseManager;
	/**
	 * Receives built licenses from checkLicense and updateKey; it must be non-null for those
	 * calls.
	 */
	private Consumer<License2> listener;
	/**
	 * Flag to enable requests to the server.
	 */
	private static boolean enabled = false;


	public LicenseServiceImpl(Consumer<License2> listener) {
		this.licenseManager = LicenseManager.getInstance();
		this.listener = listener;
	}


	@Override
	public void save(String key, String licensee) throws LicenseException {
		try {
			// A services LicenseException is rethrown as the API LicenseException, keeping only
			// its message.
			licenseManager.getEngine().writeValue(key, licensee);
		} catch (com.solrirel.licensing.services.LicenseException e) {
			throw new LicenseException(e.getMessage());
		}
	}



	/**
	 * Checks if the license allows to use the given feature.
	 */
	@Override
	public final boolean hasFeature(Feature feat) {
		boolean hasFeature = checkFeature(feat);
		return hasFeature;
	}
	/**
	 * Performs the license checks
	 * @return returns true if the feature is licensed.
	 */
	private boolean checkFeature (Feature feat) {
		boolean hasFeat = false;
		try {
			// When fewer than 10 lease seconds remain, for example 5, the current product key is
			// registered again before the feature is read; at 10 or more no renewal happens.
			if (licenseManager.getEngine().getLeaseSeconds() < 10) {
				String prodKey = licenseManager.getEngine().getProductKey();
				licenseManager.getEngine().registerKey(prodKey, "", "");
			}
			// A feature is licensed only when its value is positive, and any engine error yields
			// false.
			hasFeat = licenseManager.getEngine().getFeatureValue(feat.name()) > 0;
		} catch (com.solrirel.licensing.services.LicenseException e) {
			hasFeat = false;
		}
		return hasFeat;
	}


	@SuppressWarnings("unused")
	private void exitIfRestricted() {
		try {
			if (licenseManager.getEngine().getFeatureValue(Feature.MUDKKA.name()) > 0) {
				try {
					Platform.exit();
				} catch (Throwable e) {
					com.solrirel.logging.Errors.report(e);
				} finally {
					System.exit(0);
				}
			}
		} catch (com.solrirel.licensing.services.LicenseException e) {
			// ignore exception
		}
	}

	@Override
	public boolean isLicenseValid() {
		return licenseManager.getEngine().verify(0L, 0L);
	}


	@Override
	public String readValue (final String key) {
		String value = "";
		try {
			// If the first read fails, a value is written under the key and the read is retried;
			// if that also fails, the error's localized text is returned in place of a stored
			// value.
			value = licenseManager.getEngine().getValue(key, "", "");
		} catch (com.solrirel.licensing.services.LicenseException err) {
			licenseManager.getEngine().writeValue(key, LocalFileEncryptionUtil.decryptOrExit(""));
			try {
				value = licenseManager.getEngine().getValue(key, "", "");
			} catch (com.solrirel.licensing.services.LicenseException e1) {
				value = e1.getLocalizedMessage();
			}
		}
		return value;
	}


	@Override
	public final ServerResponse validateLicense() {
		try {
			License2 license = buildLicense();
			// An active license checks its product key in; inactive licenses also report success,
			// so only an engine exception yields false with its message.
			if (license.isActive()) {
				String zid = license.getProductKey();
				licenseManager.getEngine().checkIn(zid);
				return new ServerResponse(true, null);
			} else {
				return new ServerResponse(true, null);
			}

		} catch (com.solrirel.licensing.services.LicenseException ex) {
			return new ServerResponse (false, ex.getMessage());
		}
	}


	@Override
	public License2 checkLicense(boolean fail) {
		License2 license = buildLicense();
		// With fail true and an inactive license, the license is returned but the listener is not
		// called.
		if (license.isActive() || !fail) {
			this.listener.accept(license);
		}
		return license;
	}


	//TODO Review most of this should go inside the LicenseManager.
	private License2 buildLicense() {
		// Compared with the caught exception's error code to set the no-internet flag.
		final int NO_INET = -1094;
		LicenseModel.LicenseBuilder licBuilder = new LicenseModel.LicenseBuilder();
		String prodKey = "";
		try {
			// A configured key takes precedence over the key stored in the engine.
			if (LicenseConfig.LICENSE_KEY.isSet()) {
				prodKey = LicenseConfig.LICENSE_KEY.getValue();
			} else {
				prodKey = licenseManager.getEngine().getProductKey();
			}
			licBuilder.setProductKey(prodKey);
			// applyLicenseKey throws if registration leaves a different product key; that lands in
			// the catch below as an invalid license.
			if (licenseManager.getEngine().verify(0L, 0L) && prodKey != null) {
				applyLicenseKey(prodKey);
			}

			// The status is read after any registration, so it reflects the key just applied.
			LicenseStatus ddr = LicenseStatus.fromCode(licenseManager.getEngine().getStatusCode());
			licBuilder.setValid(ddr.isOk());
			if (ddr.isOk() == false) {
				licBuilder.setStatusCode(ddr.getCode());
				// STATUS_M115 means all slots are occupied for a floating key but activation on
				// another computer for a node-locked key.
				boolean isFloating = LicenseTypes.LicenseType.SOLRIREL4_FLOATING == LicenseTypes.typeOf(prodKey);
				if (isFloating) {
					licBuilder.setFloating(true);
					if (ddr == LicenseStatus.STATUS_M115) {
						licBuilder.setMessage(Messages.LicenseDialog_all_slots_occupied);
						licBuilder.setAllSlotsOccupied(true);
					} else {
						licBuilder.setMessage(ddr.getMessage());
						licBuilder.setAllSlotsOccupied(false);
					}

				} else { // node locked
					licBuilder.setFloating(false);
					if (ddr == LicenseStatus.STATUS_M115) {
						licBuilder.setActivatedElsewhere(true);
						licBuilder.setMessage(Messages.LicenseDialog_activated_on_another_computer);
					} else {
						licBuilder.setMessage(ddr.getMessage());
					}
				}
			}
			// Details are only gathered for a non-blank key with an OK status.
			if (StringUtils.isNotBlank(prodKey) && ddr.isOk()) {
				licBuilder.setDetails(licenseManager.getEngine().getDetails());
				LicenseInfo license = licenseManager.getEngine().getLicenseInfo();
				licBuilder.apply(license);
				licBuilder.setFloating(license.isFloating());
				licBuilder.apply(licenseManager.getEngine().getActivationInfo());

				// Optional getters use catchErr true, so a failing value is left unset rather than
				// aborting the build.
				getOptionalInt(licenseManager.getEngine()::getExpiryEpochSeconds, true)//
						.map(this::fromEpochSeconds) //
						.ifPresent(licBuilder::setExpiryDate);

				getOptionalString(licenseManager.getEngine()::getLicenseId, true) //
						.ifPresent(licBuilder::setLicenseId);

				getOptionalString(licenseManager.getEngine()::getLeaseId, true) //
						.ifPresent(licBuilder::setLeaseId);

				// Relative second counts become absolute times via secondsFromNow.
				getOptionalInt(licenseManager.getEngine()::getNextContactSeconds, true) //
						.map(this::secondsFromNow) //
						.ifPresent(licBuilder::setNextContact);

				getOptionalInt(licenseManager.getEngine()::getLeaseSeconds, true) //
						.map(this::secondsFromNow) //
						.ifPresent(licBuilder::setLeaseEnd);

				getOptionalInt(licenseManager.getEngine()::getGraceSeconds, true) //
						.map(this::secondsFromNow) //
						.ifPresent(licBuilder::setGraceEnd);

				try {
					// Slot reads pass catchErr false, so a failure reaches this catch and marks
					// slots unknown instead of invalidating the license.
					getOptionalInt(licenseManager.getEngine()::getTotalSlots, false) //
							.ifPresent(licBuilder::setTotalSlots);
					getOptionalInt(licenseManager.getEngine()::getUsedSlots, false) //
							.ifPresent(licBuilder::setUsedSlots);
				} catch (com.solrirel.licensing.services.LicenseException e) {
					licBuilder.setSlotsUnknown(true);
				}

				// Blank attributes fall back to translated defaults; other values are trimmed.
				getOptionalString(() -> licenseManager.getEngine().getAttribute(LicenseAttribute.LICENSE_TYPE.name()), true) //
						.map((t) -> StringUtils.isBlank(t) ? Messages.LicenseDialog_solrirel_license.translation() : t.trim()).ifPresent(licBuilder::setLicenseType);
				getOptionalString(() -> licenseManager.getEngine().getAttribute(LicenseAttribute.LICENSEE.name()), true) //
						.map((t) -> StringUtils.isBlank(t) ? Messages.common_you.translation() : t.trim()) //
						.ifPresent(licBuilder::setLicensee);

			}
			return licBuilder.build();

		} catch (com.solrirel.licensing.services.LicenseException e) {
			// Any engine error outside the slot block yields an invalid license carrying the
			// untranslated exception message.
			licBuilder.setValid(false); // we mark it as invalid
			licBuilder.setNoInternet(e.getErrorCode() == NO_INET);
			licBuilder.setMessage(Messages.UNTRANSLATED(e.getMessage()));
			return licBuilder.build();
		}
	}



	/**
	 * A null supplier result becomes empty; an engine exception becomes empty or is rethrown
	 * depending on catchErr, which works because Supplier cannot throw checked exceptions.
	 */
	private Optional<String> getOptionalString(Supplier<String> r, boolean catchErr) {
	 	try {
			String t = r.get();
			return Optional.ofNullable(t);
		} catch (com.solrirel.licensing.services.LicenseException e) {
			if (catchErr) return Optional.empty();
			else throw e;
		}
	}

	private Optional<Integer> getOptionalInt(Supplier<Integer> r, boolean catchErr) {
	    try {
	    	Integer t = r.get();
			return Optional.ofNullable(t);
		} catch (com.solrirel.licensing.services.LicenseException e) {
			if (catchErr) return Optional.empty();
			else throw e;
		}
	}

	/**
	 * For example, 3600 gives the local time one hour after now.
	 */
	private LocalDateTime secondsFromNow(int seconds) {
		return LocalDateTime.now().plusSeconds(seconds);
	}

	private LocalDateTime fromEpochSeconds(int seconds) {
		// The value is read as UTC; 86400 gives 1970-01-02T00:00.
		return LocalDateTime.ofEpochSecond(seconds, 0, ZoneOffset.UTC);
	}

	private void applyLicenseKey(final String licenseKey) {
		assert (licenseKey != null);
		// After registering, the engine must report the same product key before a request is sent;
		// a mismatch throws.
		this.licenseManager.getEngine().registerKey(licenseKey, "", ""); //store registration key.
		if (licenseKey.equals(this.licenseManager.getEngine().getProductKey())) {
			sendRequest();
		} else {
			throw com.solrirel.licensing.services.LicenseException.of(Messages.LicenseDialog_license_could_not_be_changed);
		}
	}

	private void sendRequest() {
		// While enabled is false, no request is built or sent.
		if (!enabled) return;
		try {
			if (licenseManager.getEngine().verify(0L, 0L)) {
				String clientId = AppContext.current().getPreferences().getLanguage().getCode();
				LicenseLookup lookup = new LicenseLookup();
				// The client id is the preferred language code, and "*" stands in when the lookup
				// finds no key.
				String licKey = lookup.findKey().orElse("*");
				LicenseRequest r = LicenseRequest.builder().licenseKey(licKey).clientId(clientId).version("4.1.2.1").build();
				this.licenseManager.getServer().setTimeout(0);
				this.licenseManager.getServer().send(r);
			}
		} catch (Exception e) {
			// Any failure while building or sending is reported, not thrown.
			com.solrirel.logging.Errors.report(e);
		}
	}

	@Override
	public void checkFloatingLicense() {
		try {
			String prodKey = licenseManager.getEngine().getProductKey();
			if (StringUtils.isNotBlank(prodKey)) {
				LicenseInfo license = licenseManager.getEngine().getLicenseInfo();
				if (license != null && license.isFloating()) {
					LicenseTypes.LicenseType type = LicenseTypes.typeOf(prodKey);
					// The lease id is discarded, but an exception from this call skips the
					// check-in.
					licenseManager.getEngine().getLeaseId();
					if (type == LicenseTypes.LicenseType.SOLRIREL4_FLOATING) {
						licenseManager.getEngine().checkIn(prodKey);
					}
				}
			}
		} catch (com.solrirel.licensing.services.LicenseException e) {
			Errors.log(e);
		}
	}

	@Override
	public void updateKey(String prodKey) {
		// The verify result is ignored; if applyLicenseKey throws, the exception reaches the
		// caller and the listener is not called.
		licenseManager.getEngine().verify(0L, 0L);
		applyLicenseKey(prodKey);
		listener.accept(buildLicense());
	}

	@Override
	public void recordUsage (final Feature featureID) {
		// Start and end are sent back to back with the same one-element batch array; a failed
		// start is logged and the end is still attempted, while a failed end is ignored.
		if (!enabled) return;
		String productID = licenseManager.getProduct().getProductId();
		long[] numBatches = new long[] {0};
		try {
			this.licenseManager.getServer().startUsage(productID, featureID.name(), null, numBatches);
		} catch (com.solrirel.licensing.services.LicenseException e) {
			Errors.log(e);
		}
		try {
			this.licenseManager.getServer().endUsage(productID, featureID.name(), null, numBatches);
		} catch (com.solrirel.licensing.services.LicenseException e) {
			// ignore
		}
	}
}
