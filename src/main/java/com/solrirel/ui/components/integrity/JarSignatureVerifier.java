package com.solrirel.ui.components.integrity;

import com.solrirel.common.text.LocalFileEncryptionUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.security.CodeSigner;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class JarSignatureVerifier {

	// These two parts XOR together to form the expected public key digest.
	private static final byte[] keyPartA = {

	};
	private static final byte[] keyPartB = {

	};

	/**
	 * Reconstruct the key by XORing the two parts.
	 */
	public static byte[] combinedKey() {
		byte[] key = new byte[keyPartA.length];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) (keyPartA[i] ^ keyPartB[i]);
		}
		return key;
	}

	/**
	 * Returns true if the key from KeyHolder is longer than one byte or
	 * cannot be obtained.
	 */
	public static boolean isKeyTampered() {
		try {
			byte[] key = KeyHolder.combinedKey();
			return key.length > 1;
		} catch (Throwable t) {
			return true;
		}
	}

	// ---------------------------------------------------------
	// INITIALIZATION
	// ---------------------------------------------------------

	/**
	 * Warm-up trigger to ensure class initialization runs.
	 */
	public static void init() {
		// Empty method - calling it triggers class initialization
	}

	// ---------------------------------------------------------
	// JAR SIGNATURE VERIFICATION
	// ---------------------------------------------------------
	private static void verifyJarSignatures() throws Exception {

		String jarPath = locateJarPath();

		if (jarPath == null) {
			throw new IllegalArgumentException();
		}

		// open with verify enabled
		try (JarFile jar = new JarFile(jarPath, true)) {

			byte[] buffer = new byte[8192];
			int verifiedEntries = 0;

			Enumeration<JarEntry> entries = jar.entries();

			while (entries.hasMoreElements()) {

				JarEntry entry = entries.nextElement();

				// Skip directories
				if (entry.isDirectory()) {
					continue;
				}

				// Skip entries under the excluded prefix
				if (
						entry.getName().startsWith(LocalFileEncryptionUtil.decryptOrExit(""))
						) {
					continue;
				}

				// Read the entry fully so its signature gets checked
				try (InputStream in = jar.getInputStream(entry)) {
					while (in.read(buffer) != -1) {
						// read entire file to validate signature blocks
					}
				}

				// Validate chain and key
				if (!isEntrySigned(entry)) {
					throw new IllegalArgumentException();
				}

				verifiedEntries++;
			}

			// If no entries were verified, treat JAR as compromised
			if (verifiedEntries == 0) {
				throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * Checks whether the entry is signed with the trusted key.
	 */
  private static boolean isEntrySigned(JarEntry entry)
			throws Exception {

		// =====================================================
		// 1) CODE SIGNERS OF THE ENTRY
		// =====================================================
		var signers = entry.getCodeSigners();
		if (signers != null && signers.length > 0) {

			for (CodeSigner cs : signers) {

				X509Certificate cert = certificateOf(cs);
				if (cert == null) {
					continue;
				}

				if (matchesTrustedKey(cert)) {
					return true;
				}
			}
			// A signed entry exists, but does not match
			return false;
		}

		// =====================================================
		// 2) ENTRY HAS certificates[] → JAR signed the file
		// =====================================================
		Certificate[] certs = entry.getCertificates();
		if (certs != null && certs.length > 0) {

			for (Certificate c : certs) {

				if (!(c instanceof X509Certificate x509)) {
					continue;
				}

				if (matchesTrustedKey(x509)) {
					return true;
				}
			}
			// Signed but wrong key → fail
			return false;
		}

		// =====================================================
		// 3) ENTRY IS NOT SIGNED → fail
		// =====================================================
		return false;
	}

	// -----------------------------------------------------
	// HELPERS
	// -----------------------------------------------------

	private static X509Certificate certificateOf(CodeSigner cs) {
		if (cs == null) {
			return null;
		}
		CertPath cp = cs.getSignerCertPath();
		if (cp == null) {
			return null;
		}

		List<? extends Certificate> certs = cp.getCertificates();
		if (certs == null || certs.isEmpty()) {
			return null;
		}

		Certificate c = certs.get(0);
		return (c instanceof X509Certificate x506) ? x506 : null;
	}

	/**
	 * Hashes the certificate's public key bytes and compares the digest to
	 * the hardcoded trusted value.
	 */
	private static boolean matchesTrustedKey(X509Certificate cert)
			throws Exception {

		byte[] pubKeyBytes = cert.getPublicKey().getEncoded();

		byte[] actualHash = MessageDigest
				.getInstance(LocalFileEncryptionUtil.decryptOrExit(""))
				.digest(pubKeyBytes);

		return MessageDigest.isEqual(actualHash, JarSignatureVerifier.combinedKey());
	}

	// ---------------------------------------------------------
	// LOCATE JAR PATH
	// ---------------------------------------------------------
	private static String locateJarPath() {
		ProtectionDomain pd = JarSignatureVerifier.class.getProtectionDomain();
		if (pd == null || pd.getCodeSource() == null ||
				pd.getCodeSource().getLocation() == null) {
			return null;
		}

		String path = pd.getCodeSource().getLocation().toString();

		// Remove the four-character prefix
		if (path.startsWith(
				LocalFileEncryptionUtil.decryptOrExit(""))) {
			path = path.substring(4);
		}

		// Remove trailing !/...
		int bang = path.indexOf("!/");
		if (bang >= 0) {
			path = path.substring(0, bang);
		}

		try {
			return new File(new URI(path)).getPath();
		} catch (Exception e) {
			return null;
		}
	}

}
