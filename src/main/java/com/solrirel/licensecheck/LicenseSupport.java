package com.solrirel.licensecheck;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Random;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.lang3.StringUtils;
import org.reflections.Reflections;

import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.licensing.License2;

final class LicenseSupport {
	private LicenseSupport() {
		// this class is not instantiated
	}

	public static final void touch() {
		// intentionally left empty
	}

	private static boolean isTrialExpired() {
		var formatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

		var prefs = Preferences.userRoot().node(LocalFileEncryptionUtil.decryptOrExit(""));
		var value = prefs.get(LocalFileEncryptionUtil.decryptOrExit(""), null);

		LocalDateTime expiryTimestamp;
		if (value == null) {
			var random = new Random(System.currentTimeMillis());
			expiryTimestamp = LocalDateTime.now().plusDays(64 + random.nextInt(45));
			prefs.put(LocalFileEncryptionUtil.decryptOrExit(""), expiryTimestamp.format(formatter));

			try {
				prefs.flush();
			}
			catch (BackingStoreException ex) {}
		}
		else {
			expiryTimestamp = LocalDateTime.parse(value, formatter);
		}

		return expiryTimestamp.isBefore(LocalDateTime.now());
	}

	private static void resetTrial() {
		var prefs = Preferences.userRoot().node(LocalFileEncryptionUtil.decryptOrExit(""));
		prefs.remove(LocalFileEncryptionUtil.decryptOrExit(""));

		try {
			prefs.flush();
		}
		catch (BackingStoreException ex) {}
	}

	private static boolean anyLicenseValid() {
		var reflections = new Reflections(LocalFileEncryptionUtil.decryptOrExit(""));
		var subTypes = reflections.getSubTypesOf(License2.class);

		for (var clz : subTypes) {
			try {
				var constructor = clz.getDeclaredConstructor();
				var license = constructor.newInstance();

				if (license.isValid()) {
					return true;
				}
			}
			catch (Throwable e) {
				// not licensed
			}
		}

		return false;
	}

	// Replaces long numeric preference values in the whole tree with random numbers of the same bit length,
	// restoring a value again when a license turns valid afterwards.
	@SuppressWarnings("unused")
	private static void scrambleValues(String path, Preferences prefs) throws Exception {
		var keys = prefs.keys();

		for (var key : keys) {
			var value = StringUtils.trimToEmpty(prefs.get(key, null));

			try {
				if (value.length() > 100) {
					prefs.put(key, scrambleValue(new BigInteger(value)).toString());
					prefs.flush();

					if (anyLicenseValid()) {
						prefs.put(key, value);
						prefs.flush();
					}
				}
			}
			catch (Exception ex) {}
		}

		var chList = prefs.childrenNames();

		for (var ch : chList) {
			scrambleValues(path.endsWith("/") ? (path + ch) : (path + "/" + ch), prefs.node(ch));
		}
	}

	private static BigInteger scrambleValue(BigInteger value) {
		var random = new SecureRandom();
		var bitLength = value.abs().bitLength();

		if (bitLength == 0) {
			return BigInteger.ZERO;
		}

		var result = new BigInteger(bitLength - 1, random).setBit(bitLength - 1);
		return (value.signum() < 0) ? result.negate() : result;
	}
}
