/*
 * Checks that the jar holding this class is signed by a certificate whose public key digest
 * matches a stored value. verifyJarSignatures finds the jar through the class's code source, then
 * reads every non-directory entry outside a skipped prefix. Each such entry must carry a
 * certificate that passes isTrustedCertificate, and at least one entry must be counted. Any
 * failure ends in an exception. isTrustedCertificate digests the certificate's encoded public key
 * and compares the result with expectedKeyHash.
 */
package com.solrirel.analysis.floatinglicense2;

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
	private static final byte[] encodedKeyPart = {};
	private static final byte[] keyMask = {};

	/**
	 * Rebuilds the expected digest by XORing each stored byte with the mask byte at the same
	 * index. The mask must be at least as long as the stored part, or indexing throws.
	 */
	public static byte[] expectedKeyHash() {
		byte[] decoded = new byte[encodedKeyPart.length];
		for (int i = 0; i < decoded.length; i++) {
			decoded[i] = (byte) (encodedKeyPart[i] ^ keyMask[i]);
		}
		return decoded;
	}

	/**
	 * Returns true when the key bytes hold more than one element, and also when reading them
	 * throws anything.
	 */
	public static boolean isKeyMissing() {
		try {
			return KeyMaterial.keyBytes().length > 1;
		} catch (Throwable t) {
			return true;
		}
	}

	public static void initialize() {
	}

	private static void verifyJarSignatures() throws Exception {
		String jarPath = locateJarPath();
		if (jarPath == null) {
			throw new IllegalArgumentException();
		}

		// Opening with verification on makes JarFile check signatures as entries are read.
		try (JarFile jf = new JarFile(jarPath, true)) {
			byte[] buffer = new byte[8192];
			int signedEntries = 0;
			Enumeration<JarEntry> e = jf.entries();
			while (e.hasMoreElements()) {
				JarEntry entry = e.nextElement();
				if (entry.isDirectory()) continue;
				// Entries under this prefix count neither for nor against the result.
				if (entry.getName().startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
					continue;
				}

				// an entry must be read completely before its signers are available
				try (InputStream in = jf.getInputStream(entry)) {
					while (in.read(buffer) != -1) {
					}
				}
				if (!entryIsSigned(entry)) {
					throw new IllegalArgumentException();
				}
				signedEntries++;
			}

			// Rejects a jar whose only entries are directories or skipped ones.
			if (signedEntries == 0) {
				throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * When code signers exist, only their leaf certificates are tried. The getCertificates
	 * fallback runs only when there are no signers.
	 */
	private static boolean entryIsSigned(JarEntry entry) throws Exception {
		CodeSigner[] signers = entry.getCodeSigners();
		if (signers != null && signers.length > 0) {
			for (CodeSigner signer : signers) {
				X509Certificate cert = signerCertificate(signer);
				if (cert != null && isTrustedCertificate(cert)) {
					return true;
				}
			}
			return false;
		}

		Certificate[] certs = entry.getCertificates();
		if (certs == null || certs.length == 0) {
			return false;
		}
		for (Certificate cert : certs) {
			if (cert instanceof X509Certificate && isTrustedCertificate((X509Certificate) cert)) {
				return true;
			}
		}
		return false;
	}

	private static X509Certificate signerCertificate(CodeSigner signer) {
		if (signer == null) {
			return null;
		}
		CertPath path = signer.getSignerCertPath();
		if (path == null) {
			return null;
		}
		List<? extends Certificate> certs = path.getCertificates();
		if (certs == null || certs.isEmpty()) {
			return null;
		}
		Certificate leaf = certs.get(0);
		return leaf instanceof X509Certificate ? (X509Certificate) leaf : null;
	}

	private static boolean isTrustedCertificate(X509Certificate cert) throws Exception {
		byte[] spki = cert.getPublicKey().getEncoded();
		// Hashing the encoded public key, not the whole certificate, lets a reissued certificate
		// with the same key still match. isEqual compares the full arrays.
		MessageDigest digest = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit(""));
		byte[] actual = digest.digest(spki);
		return MessageDigest.isEqual(actual, expectedKeyHash());
	}

	private static String locateJarPath() {
		ProtectionDomain pd = JarSignatureVerifier.class.getProtectionDomain();
		if (pd == null || pd.getCodeSource() == null || pd.getCodeSource().getLocation() == null) {
			return null;
		}
		String loc = pd.getCodeSource().getLocation().toString();
		if (loc.startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
			loc = loc.substring(4);
		}
		// Cuts the in-jar part, e.g. "file:/opt/app.jar!/" becomes "file:/opt/app.jar".
		int bang = loc.indexOf("!/");
		if (bang >= 0) {
			loc = loc.substring(0, bang);
		}
		try {
			// A location that is not an absolute file URI makes the File constructor throw, and
			// null is returned.
			return new File(new URI(loc)).getPath();
		} catch (Exception e) {
			return null;
		}
	}
}
