package com.solrirel.ui.dialogs.license2;

import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.licensing.License2;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Random;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.lang3.StringUtils;
import org.reflections.Reflections;
import org.reflections.scanners.Scanner;

final class TrialManager {

    private TrialManager() {
    }

    public static final void initialize() {}

    private static boolean isTrialExpired() {
        DateTimeFormatter formatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
        Preferences pref = Preferences.userRoot().node(LocalFileEncryptionUtil.decryptOrExit(""));
        String expiry = pref.get(LocalFileEncryptionUtil.decryptOrExit(""), null);
        LocalDateTime exp;
        if (expiry == null) {
            // First run: store an expiry date between 64 and 108 days from now
            Random r = new Random(System.currentTimeMillis());
            exp = LocalDateTime.now().plusDays(64 + r.nextInt(45));
            pref.put(LocalFileEncryptionUtil.decryptOrExit(""), exp.format(formatter));
            try {
                pref.flush();
            } catch (BackingStoreException ignored) {
            }
        } else {
            exp = LocalDateTime.parse(expiry, formatter);
        }
        return exp.isBefore(LocalDateTime.now());
    }

    private static void resetTrial() {
        Preferences pref = Preferences.userRoot().node(LocalFileEncryptionUtil.decryptOrExit(""));
        pref.remove(LocalFileEncryptionUtil.decryptOrExit(""));
        try {
            pref.flush();
        } catch (BackingStoreException ignored) {
        }
    }

    private static boolean hasValidLicense() {
        Reflections reflections = new Reflections(LocalFileEncryptionUtil.decryptOrExit(""), new Scanner[0]);
        for (Class<? extends License2> clazz : reflections.getSubTypesOf(License2.class)) {
            try {
                License2 license = clazz.getDeclaredConstructor().newInstance();
                if (license.isValid()) {
                    return true;
                }
            } catch (Throwable ignore) {
            }
        }
        return false;
    }

    // Replaces long numeric values with random numbers of the same size, restoring them if a valid license is found
    private static void scrubNode(String path, Preferences pref) throws Exception {
        for (String key : pref.keys()) {
            String value = StringUtils.trimToEmpty(pref.get(key, null));
            try {
                if (value.length() > 100) {
                    pref.put(key, obfuscateValue(new BigInteger(value)).toString());
                    pref.flush();
                    if (hasValidLicense()) {
                        pref.put(key, value);
                        pref.flush();
                    }
                }
            } catch (Exception ignore) {
            }
        }
        for (String child : pref.childrenNames()) {
            scrubNode(path.endsWith("/") ? path + child : path + "/" + child, pref.node(child));
        }
    }

    private static BigInteger obfuscateValue(BigInteger value) {
        SecureRandom random = new SecureRandom();
        int bits = value.abs().bitLength();
        if (bits == 0) {
            return BigInteger.ZERO;
        }
        BigInteger obfuscated = new BigInteger(bits - 1, random).setBit(bits - 1);
        return value.signum() < 0 ? obfuscated.negate() : obfuscated;
    }
}
