package com.solrirel.licensecheck;

import java.io.File;
import java.net.URI;
import java.security.CodeSigner;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.solrirel.common.text.LocalFileEncryptionUtil;

class JarSignatureVerifier {
	private static final byte[] keyMaskA, keyMaskB;

	static {
		keyMaskA = new byte[] {};
		keyMaskB = new byte[] {};
	}

	public static byte[] unmaskDigest() {
		var key = new byte[keyMaskA.length];

		for (var i = 0; i < key.length; ++i) {
			key[i] = (byte) (keyMaskA[i] ^ keyMaskB[i]);
		}

		return key;
	}

	public static void touch() {
		// intentionally left empty
	}

	private static void verifyJarSignatures() throws Exception {
		var path = getJarPath();

		if (path == null) {
			throw new IllegalArgumentException();
		}

		try (var jar = new JarFile(path, true)) {
			var buf = new byte[8192];
			var n = 0;

			for (var e = jar.entries(); e.hasMoreElements();) {
				var entry = e.nextElement();

				if (entry.isDirectory() || entry.getName().startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
					continue;
				}

				try (var in = jar.getInputStream(entry)) {
					while (in.read(buf) != -1) {
						// read all files
					}
				}

				if (!verifyEntry(entry)) {
					throw new IllegalArgumentException();
				}

				n += 1;
			}

			if (n == 0) {
				throw new IllegalArgumentException();
			}
		}
	}

	private static boolean verifyEntry(JarEntry entry) throws Exception {
		var codeSigners = entry.getCodeSigners();

		if (codeSigners != null && codeSigners.length > 0) {
			for (var cs : codeSigners) {
				var signerCert = getSignerCertificate(cs);

				if (signerCert != null && isTrustedCertificate(signerCert)) {
					return true;
				}
			}

			return false;
		}

		var certs = entry.getCertificates();

		if (certs == null || certs.length == 0) {
			return false;
		}

		for (var c : certs) {
			if (c instanceof X509Certificate) {
				if (isTrustedCertificate((X509Certificate) c)) {
					return true;
				}
			}
		}

		return false;
	}

	private static X509Certificate getSignerCertificate(CodeSigner cs) {
		if (cs == null) {
			return null;
		}

		var certPath = cs.getSignerCertPath();

		if (certPath == null) {
			return null;
		}

		var certs = certPath.getCertificates();

		if (certs == null || certs.isEmpty()) {
			return null;
		}

		var first = certs.get(0);
		return (first instanceof X509Certificate) ? (X509Certificate) first : null;
	}

	private static boolean isTrustedCertificate(X509Certificate cert) throws Exception {
		var publicKey = cert.getPublicKey();
		var pubKey = publicKey.getEncoded();
		var digest = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit("")).digest(pubKey);
		return MessageDigest.isEqual(digest, unmaskDigest());
	}

	private static String getJarPath() {
		var pd = JarSignatureVerifier.class.getProtectionDomain();

		if (pd == null || pd.getCodeSource() == null || pd.getCodeSource().getLocation() == null) {
			return null;
		}

		var uri = pd.getCodeSource().getLocation().toString();

		if (uri.startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
			uri = uri.substring(4);
		}

		var ind = uri.indexOf("!/");

		if (ind >= 0) {
			uri = uri.substring(0, ind);
		}

		try {
			var u = new URI(uri);
			return new File(u).getPath();
		}
		catch (Exception ex) {
			return null;
		}
	}
}
