/*
 * Confirms that the jar this class was loaded from is signed by one specific key.
 * verifyJarSignatures opens that jar with verification on, reads each checked entry fully, and
 * requires isEntrySigned to find a certificate whose public-key digest equals expectedKeyHash. The
 * first entry that fails, or a jar with no checked entries, ends in IllegalArgumentException.
 * expectedKeyHash rebuilds the digest by XOR-ing the two static arrays, and getJarPath resolves
 * the jar from the class's code source.
 */
package com.solrirel.ui.background;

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

/**
 * Checks that every entry of the running jar is signed with a certificate whose public key digest
 * matches the expected one.
 */
class JarSignatureVerifier {

	// Expected digest of the signing public key, held XOR-masked against keyMask.
	private static final byte[] maskedKeyHash = new byte[0];
	private static final byte[] keyMask = new byte[0];

	/**
	 * Builds a new array on each call as maskedKeyHash[i] ^ keyMask[i], so the stored arrays are
	 * never handed out. keyMask must be at least as long as maskedKeyHash.
	 */
	public static byte[] expectedKeyHash() {
		byte[] out = new byte[maskedKeyHash.length];
		for (int i = 0; i < out.length; i++) out[i] = (byte) (maskedKeyHash[i] ^ keyMask[i]);
		return out;
	}

	public static void initialize() {
	}

	private static void verifyJarSignatures() throws Exception {
		String path = getJarPath();
		// A jar that cannot be located fails the check instead of passing it.
		if (path == null) throw new IllegalArgumentException();
		// The jar is opened with verification enabled; each entry is read fully so that its signers are known.
		try (JarFile jar = new JarFile(path, true)) {
			byte[] buffer = new byte[8192];
			int count = 0;
			for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
				JarEntry entry = entries.nextElement();
				if (entry.isDirectory()) continue;
				// Skipped entries need no signature and do not add to count.
				if (entry.getName().startsWith(com.solrirel.common.text.LocalFileEncryptionUtil.decryptOrExit(""))) continue;
				// Reading each entry to the end is what lets JarFile compare the entry's digests
				// and fill in its signers. A modified entry makes this read throw
				// SecurityException.
				try (InputStream is = jar.getInputStream(entry)) { while (is.read(buffer) != -1) {} }
				if (!isEntrySigned(entry)) {
					throw new IllegalArgumentException();
				}
				count++;
			}
			// Stops a jar that holds only directories or skipped entries from passing without any
			// entry having been checked.
			if (count == 0) throw new IllegalArgumentException();
		}
	}

	/** Checks the entry's code signers first and falls back to its certificates. */
	private static boolean isEntrySigned(JarEntry entry) throws Exception {
		CodeSigner[] signers = entry.getCodeSigners();
		if (signers != null && signers.length > 0) {
			for (CodeSigner signer : signers) {
				X509Certificate cert = getSignerCertificate(signer);
				if (cert != null && isTrustedCertificate(cert)) return true;
			}
			// If an entry has signers but none carries the expected key, it fails here without
			// trying getCertificates.
			return false;
		}
		Certificate[] certs = entry.getCertificates();
		if (certs == null || certs.length == 0) return false;
		for (Certificate c : certs) {
			if (c instanceof X509Certificate && isTrustedCertificate((X509Certificate) c)) return true;
		}
		return false;
	}

	private static X509Certificate getSignerCertificate(CodeSigner signer) {
		if (signer == null) return null;
		CertPath path = signer.getSignerCertPath();
		if (path == null) return null;
		List<? extends Certificate> chain = path.getCertificates();
		if (chain == null || chain.isEmpty()) return null;
		Certificate cert = chain.get(0);
		return (cert instanceof X509Certificate) ? (X509Certificate) cert : null;
	}

	private static boolean isTrustedCertificate(X509Certificate x509) throws Exception {
		byte[] encoded = x509.getPublicKey().getEncoded();
		// The digest covers only the encoded public key, so any certificate that carries the same
		// key matches. The algorithm name comes from decryptOrExit.
		byte[] hash = MessageDigest.getInstance(com.solrirel.common.text.LocalFileEncryptionUtil.decryptOrExit("")).digest(encoded);
		// MessageDigest.isEqual returns false for arrays of different lengths, so a digest of the
		// wrong size never matches.
		return MessageDigest.isEqual(hash, expectedKeyHash());
	}

	private static String getJarPath() {
		ProtectionDomain pd = JarSignatureVerifier.class.getProtectionDomain();
		if (pd == null || pd.getCodeSource() == null || pd.getCodeSource().getLocation() == null) return null;
		String loc = pd.getCodeSource().getLocation().toString();
		// As in CertificateExpiryReader, the first four characters are dropped when the location
		// starts with the prefix, and anything from "!/" on is then cut off.
		if (loc.startsWith(com.solrirel.common.text.LocalFileEncryptionUtil.decryptOrExit(""))) loc = loc.substring(4);
		int bang = loc.indexOf("!/");
		if (bang >= 0) loc = loc.substring(0, bang);
		try {
			return new File(new URI(loc)).getPath();
		} catch (Exception ex) {
			return null;
		}
	}
}
