package com.solrirel.licensing.signature;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Checks the signature a floating licence carries (its signed feature {@code SIGNATURE}) over the
 * licence's signed data ({@link com.solrirel.licensing.support.LicenseInfo#toBytes()}): Base64 of a
 * SHA512withRSA signature, verified against the trusted public key. This build ships no trusted key,
 * so no signature verifies and the floating backend grants nothing.
 */
public final class LicenseSignatureVerifier {

	private static final String ALGORITHM = "SHA512withRSA";

	/** The trusted public key, X.509 encoded: none is shipped. */
	private static final byte[] TRUSTED_KEY = {};

	private LicenseSignatureVerifier() {
	}

	public static boolean verify(byte[] data, String signature) {
		return verify(data, signature, trustedKey());
	}

	/** False for a missing key, data or signature, and for a signature that is not Base64. */
	static boolean verify(byte[] data, String signature, PublicKey key) {
		if (key == null || data == null || signature == null) {
			return false;
		}
		try {
			Signature verifier = Signature.getInstance(ALGORITHM);
			verifier.initVerify(key);
			verifier.update(data);
			return verifier.verify(Base64.getDecoder().decode(signature.trim()));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}

	private static PublicKey trustedKey() {
		if (TRUSTED_KEY.length == 0) {
			return null;
		}
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(TRUSTED_KEY));
		} catch (GeneralSecurityException e) {
			return null;
		}
	}
}
