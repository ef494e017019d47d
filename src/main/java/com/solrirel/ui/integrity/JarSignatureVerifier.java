/*
 * Checks that every file entry in the JAR holding this class is signed by a certificate whose
 * public-key digest equals an expected digest. That expected digest is rebuilt on each check by
 * XORing the two static byte arrays position by position. verifyJarSignatures finds the JAR path
 * through the class's protection domain and reads each entry in full. It then passes the entry to
 * isEntrySigned, which tries each signer's leaf certificate, or else the entry's raw certificates,
 * against matchesTrustedKey. The first failing entry, or a JAR with no checked entries, ends the
 * check with IllegalArgumentException.
 */
package com.solrirel.ui.integrity;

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

	private static final byte[] hashMask = {};
	private static final byte[] hashKey = {};
	
	/**
	 * Rebuilds the digest as hashMask[i] ^ hashKey[i]; the result has hashMask's length, so
	 * hashKey must be at least that long or the loop throws ArrayIndexOutOfBoundsException.
	 */
	public static byte[] unmaskExpectedHash() {
		byte[] expectedHash = new byte[hashMask.length];
		for (int i = 0; i < expectedHash.length; i++) {
			expectedHash[i] = (byte) (hashMask[i] ^ hashKey[i]);
		}
		return expectedHash;
	}

	/**
	 * Any Throwable from HashHolder, including a class-loading error, is reported as true.
	 */
	public static boolean isHashMissing() {
		try {
			return HashHolder.getHash().length > 1;
		} catch (Throwable t) {
			return true;
		}
	}

	public static void ensureLoaded() {
	}

	private static void verifyJarSignatures() throws Exception {
		String jarPath = getJarLocation();
		if (jarPath == null) {
			throw new IllegalArgumentException();
		}

		// Opening with verify=true is what makes the JarFile check signatures and fill in each
		// entry's code signers.
		try (JarFile jarFile = new JarFile(jarPath, true)) {
			byte[] buf = new byte[8192];
			int fileCount = 0;
			for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();) {
				JarEntry entry = entries.nextElement();
				// Skips directories and entries whose names begin with the resolved prefix;
				// skipped entries do not count toward fileCount.
				if (entry.isDirectory() || entry.getName().startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
					continue;
				}

				// an entry's signers are only known once it has been read completely
				try (InputStream in = jarFile.getInputStream(entry)) {
					while (in.read(buf) != -1) {
					}
				}

				boolean isVerified = isEntrySigned(entry);
				if (!isVerified) {
					throw new IllegalArgumentException();
				}

				fileCount++;
			}
			// An empty or fully skipped JAR fails here, so at least one signed entry is required.
			if (fileCount == 0) {
				throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * Code signers are preferred; the raw certificate array is consulted only when the entry has
	 * no signers at all.
	 */
	private static boolean isEntrySigned(JarEntry entry) throws Exception {
		CodeSigner[] signers = entry.getCodeSigners();

		if (signers != null && signers.length > 0) {
			for (CodeSigner signer : signers) {
				X509Certificate cert = signerCertificate(signer);
				if (cert != null && matchesTrustedKey(cert)) {
					return true;
				}
			}
			return false;
		}

		Certificate[] certs = entry.getCertificates();
		if (certs == null || certs.length == 0) {
			return false;
		}

		for (Certificate certificate : certs) {
			if (certificate instanceof X509Certificate && matchesTrustedKey((X509Certificate) certificate)) {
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
		// The first certificate in a CertPath is the signer's own certificate, with issuers
		// following it.
		Certificate leaf = certs.get(0);
		return leaf instanceof X509Certificate ? (X509Certificate) leaf : null;
	}

	private static boolean matchesTrustedKey(X509Certificate certificate) throws Exception {
		byte[] publicKeyBytes = certificate.getPublicKey().getEncoded();
		MessageDigest digest = MessageDigest.getInstance(
			LocalFileEncryptionUtil.decryptOrExit("")
		);
		byte[] certificateHash = digest.digest(publicKeyBytes);
		// MessageDigest.isEqual compares in time independent of where the arrays first differ, and
		// returns false when the lengths differ.
		return MessageDigest.isEqual(certificateHash, unmaskExpectedHash());
	}

	/**
	 * Returns a filesystem path for the code source, or null when there is no location or it is
	 * not a valid URI.
	 */
	private static String getJarLocation() {
		ProtectionDomain domain = JarSignatureVerifier.class.getProtectionDomain();
		if (domain == null || domain.getCodeSource() == null || domain.getCodeSource().getLocation() == null) {
			return null;
		}

		String location = domain.getCodeSource().getLocation().toString();
		if (location.startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
			// Drops the first four characters when the location starts with the resolved prefix.
			location = location.substring(4);
		}
		// Cuts off a "!/..." suffix so that, for example, "file:/app/x.jar!/BOOT-INF/" becomes
		// "file:/app/x.jar".
		int markerIndex = location.indexOf("!/");
		if (markerIndex >= 0) {
			location = location.substring(0, markerIndex);
		}

		try {
			return new File(new URI(location)).getPath();
		} catch (Exception ignored) {
			return null;
		}
	}
}
