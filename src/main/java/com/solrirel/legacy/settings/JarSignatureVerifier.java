package com.solrirel.legacy.settings;

import com.solrirel.app.core.StringDecoder;

import java.io.File;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.MessageDigest;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javafx.application.Platform;

class JarSignatureVerifier {

	public static final byte[] EXPECTED_HASH = new byte[] {};

	/**
	 * Kiểm tra chữ ký JAR.
	 * Nếu có lỗi và đang chạy từ JAR, thoát JavaFX và JVM.
	 */
	public static void verifyOrExit() {
		try {
			verifyJarSignatures();
		} catch (Exception e) {
			boolean runByJar = false;
			var url = JarSignatureVerifier.class
					.getResource(JarSignatureVerifier.class.getSimpleName() + StringDecoder.decode(""));
			if (url != null) {
				runByJar = url.toString().contains("!");
			}

			if (runByJar) {
				try {
					Platform.exit();
				} catch (Throwable ex) {
					return;
				} finally {
					System.exit(0);
				}
			}
		}
	}

	private static void verifyJarSignatures() throws Exception {
		String jarPath = getJarPath();
		if (jarPath == null) {
			throw new IllegalArgumentException();
		}

		try (JarFile jar = new JarFile(jarPath, true)) { // true = verify signatures
			// Iterate over entries
			int count = 0;
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();

				// Skip directories and excluded entries
				if (entry.isDirectory() || entry.getName().startsWith(StringDecoder.decode(""))) {
					continue;
				}

				// Stream read the entry into a dummy buffer to force verification
				try (InputStream is = jar.getInputStream(entry)) {
					byte[] buffer = new byte[8192];
					while (true) {
						int bytesRead = is.read(buffer);
						if (bytesRead == -1) {
							break;
						}
					}
				}

				// Verify certificates for this entry
				if (!isEntrySigned(entry)) {
					throw new IllegalArgumentException();
				}

				count++;
			}
			if (count == 0) {
				throw new IllegalArgumentException();
			}
		}
	}

	private static boolean isEntrySigned(JarEntry entry) throws Exception {
		// Check code signers first (for signed JARs)
		CodeSigner[] codeSigners = entry.getCodeSigners();
		if (codeSigners != null && codeSigners.length > 0) {
			for (CodeSigner signer : codeSigners) {
				X509Certificate cert = getSignerCertificate(signer);
				if (cert != null && isTrustedCertificate(cert)) {
					return true;
				}
			}
			return false;
		}

		// Check certificates
		Certificate[] certs = entry.getCertificates();
		if (certs == null || certs.length == 0) {
			return false;
		}

		for (Certificate cert : certs) {
			if (cert instanceof X509Certificate) {
				X509Certificate x509 = (X509Certificate) cert;
				if (isTrustedCertificate(x509)) {
					return true;
				}
			}
		}

		return false;
	}

	private static X509Certificate getSignerCertificate(CodeSigner signer) {
		if (signer == null) {
			return null;
		}

		CertPath certPath = signer.getSignerCertPath();
		if (certPath == null) {
			return null;
		}

		List<? extends Certificate> certs = certPath.getCertificates();
		if (certs == null || certs.isEmpty()) {
			return null;
		}

		// Get the first certificate (signer's certificate)
		Certificate cert = certs.get(0);
		return cert instanceof X509Certificate ? (X509Certificate) cert : null;
	}

	/**
	 * Verify certificate.
	 * 
	 * Use MessageDigest.isEqual for constant-time comparison to prevent timing attacks
	 */
	private static boolean isTrustedCertificate(X509Certificate cert) throws Exception {
		// Compute hash of the public key
		byte[] publicKeyBytes = cert.getPublicKey().getEncoded();
		MessageDigest messageDigest = MessageDigest.getInstance(StringDecoder.decode(""));
		byte[] certHash = messageDigest.digest(publicKeyBytes);

		// Constant-time comparison
		return MessageDigest.isEqual(certHash, EXPECTED_HASH);
	}

	/** Get jar path from ProtectionDomain. */
	private static String getJarPath() {
		var pd = JarSignatureVerifier.class.getProtectionDomain();
		if (pd != null && pd.getCodeSource() != null && pd.getCodeSource().getLocation() != null) {
			String location = pd.getCodeSource().getLocation().toString();
			if (location.startsWith(StringDecoder.decode(""))) {
				location = location.substring(4);
			}
			// Special: remove "!/" and everything after it
			int idx = location.indexOf("!/");
			if (idx >= 0) {
				location = location.substring(0, idx);
			}
			try {
				java.net.URI uri = new java.net.URI(location);
				return new File(uri).getPath();
			} catch (Exception ex) {
				return null;
			}
		}
		return null;
	}
}
