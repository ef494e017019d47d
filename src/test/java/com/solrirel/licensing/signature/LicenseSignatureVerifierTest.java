package com.solrirel.licensing.signature;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.licensing.support.LicenseInfo;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class LicenseSignatureVerifierTest {

	private final byte[] data = new LicenseInfo("a@example.org", "A", "DE", 365, 5, "hw").toBytes();

	@Test
	void onlyTheSignedDataVerifiesAgainstTheKey() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Signature signer = Signature.getInstance("SHA512withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data);
		String signature = Base64.getEncoder().encodeToString(signer.sign());

		assertTrue(LicenseSignatureVerifier.verify(data, signature, keys.getPublic()));
		assertFalse(LicenseSignatureVerifier.verify(new LicenseInfo("a@example.org", "A", "DE", 365, 50, "hw").toBytes(),
				signature, keys.getPublic()));
		assertFalse(LicenseSignatureVerifier.verify(data, "not base64!", keys.getPublic()));
		// no trusted key is shipped: nothing verifies
		assertFalse(LicenseSignatureVerifier.verify(data, signature));
	}
}
