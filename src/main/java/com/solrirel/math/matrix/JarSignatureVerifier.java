/*
 * Checks that the jar holding this class is signed with an expected key. The jar path comes from
 * the class's code source. Each non-directory entry outside a skipped name prefix is read in full,
 * and one of its signer certificates must carry a public key whose digest equals getExpectedHash.
 * A failing entry, or a jar with no checked entry, ends in IllegalArgumentException.
 */
package com.solrirel.math.matrix;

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
	private final static byte maskA[] = { 
	};
	private final static byte maskB[] = {
	};
	/**
	 * XORs the masks byte by byte; the length follows maskA, so maskB must be at least as long.
	 */
	public static byte[] getExpectedHash() {
		byte[]ret= new byte[maskA.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte) (maskA[i] ^ maskB[i]);
		}
		
		return ret;
	

	}

	public static void init() {
	}

	private static void verifyJarSignatures() throws Exception {
		String jarPath = getJarPath();
		if (jarPath == null) {
			throw new IllegalArgumentException();
		}

		// The second argument enables verification, so JarFile checks each entry's signatures as
		// it is read.
		try (JarFile jar = new JarFile(jarPath, true)) {
			byte[] buf = new byte[8192];
			int verifiedEntries = 0;

			for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
				JarEntry entry = e.nextElement();
				// Skipped names are neither read nor counted.
				if (entry.isDirectory() || entry.getName().startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
					continue;
				}

				try (InputStream is = jar.getInputStream(entry)) {
					while (is.read(buf) != -1) {
						// the whole entry must be read before its signers are known
					}
				}

				// One entry without a matching signer fails the whole jar.
				if (verifyEntry(entry)) {
					verifiedEntries++;
					
				} else {
					throw  new IllegalArgumentException();
				}
			}

			// Also fails an archive holding only directories and skipped entries.
			if (verifiedEntries == 0) {
		// no signed entry found
				throw  new IllegalArgumentException();
			}
		}
	}

	/*
	 * An entry is accepted if one of its signer certificates carries the
	 * expected public key hash.
	 */
	private static boolean verifyEntry(JarEntry entry) throws Exception {
		// When signers exist, the certificate fallback is never consulted, even if no signer
		// matches.
		CodeSigner[] signers = entry.getCodeSigners();
		if (signers != null && signers.length > 0) {
			for (CodeSigner signer : signers) {
				X509Certificate cert = getCertificateFromSigner(signer);
				if (cert != null && isTrustedCertificate(cert)) {
					return true;
				}
			}
			return false;
		} else {
			Certificate[] certs = entry.getCertificates();
			if (certs != null && certs.length != 0) {
				for (Certificate cert : certs) {
					if (cert instanceof X509Certificate && isTrustedCertificate((X509Certificate) cert)) {
						return true;
					}
				}
				return false;
			} else {
				return false;
			}
		}
	}

	private static X509Certificate getCertificateFromSigner(CodeSigner signer) {
		if (signer == null) {
			return null;
		}

		// Only the first certificate of the path, the signer's own, is examined.
		CertPath certPath = signer.getSignerCertPath();
		if (certPath == null) {
			return null;
		}

		List<? extends Certificate> certs = certPath.getCertificates();
		if (certs == null || certs.isEmpty()) {
			return null;
		}
		Certificate cert = certs.get(0);
		return cert instanceof X509Certificate ? (X509Certificate) cert : null;
	}

	private static boolean isTrustedCertificate(X509Certificate cert) throws Exception {
		// Only the public key is digested, not the whole certificate; MessageDigest.isEqual gives
		// false when the lengths differ.
		byte[] publicKeyEncoded = cert.getPublicKey().getEncoded();
		byte[] hash = MessageDigest.getInstance(com.solrirel.common.text.LocalFileEncryptionUtil.decryptOrExit(""))
				.digest(publicKeyEncoded);
		byte[] expectedHash = getExpectedHash();
		return MessageDigest.isEqual(hash, expectedHash);
	}

	private static String getJarPath() {
		ProtectionDomain protectionDomain = JarSignatureVerifier.class.getProtectionDomain();
		if (protectionDomain == null || protectionDomain.getCodeSource() == null
				|| protectionDomain.getCodeSource().getLocation() == null) {
			// no code source location available
			return null;
		}
		String loc = protectionDomain.getCodeSource().getLocation().toString();
		// When the location starts with the decoded prefix, four characters are dropped. Then
		// everything from "!/", the archive/entry separator in jar URLs, is cut.
		if (loc.startsWith(com.solrirel.common.text.LocalFileEncryptionUtil.decryptOrExit(""))) {
			loc = loc.substring(4);
		}
		int idx = loc.indexOf("!/");
		if (idx >= 0) {
			loc = loc.substring(0, idx);
		}
		try {
			// A location that is not an absolute file URI throws here, and the exception becomes
			// null.
			return new File(new URI(loc)).getPath();
		} catch (Exception e) {
			return null;
		}

	}
}
