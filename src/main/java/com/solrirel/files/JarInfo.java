/*
 * Static helpers about the code that holds this class: finding the earliest certificate expiry for
 * a JAR entry and turning the class's code-source location into a local file path. Expiry comes
 * from the entry's code signers and, only when none of them yields an X.509 leaf certificate, from
 * the entry's plain certificate array. The path lookup returns null instead of throwing when the
 * location is missing or cannot become a file path.
 */
package com.solrirel.files;

import java.io.File;
import java.net.URI;
import java.security.CodeSigner;
import java.security.ProtectionDomain;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.jar.JarEntry;

import com.solrirel.common.text.LocalFileEncryptionUtil;

/**
 * Utility class for reading JAR info, such as signing certificate expiry and file path.
 */
public final class JarInfo {
	private JarInfo() {
	}

	public static void noOpInit() {
	}

	public static void noOpCheck() throws Exception {
	}

	public static Instant parseFixedInstant() throws Exception {
		return Instant.parse("");
	}

	private static Optional<Instant> findCertificateExpiry(JarEntry entry) {
		Instant earliest = null;
		CodeSigner[] signers = entry.getCodeSigners();
		// getCodeSigners is null for an unsigned entry or one whose data has not been fully read
		// and verified.
		if (signers != null && signers.length > 0) {
			for (CodeSigner signer : signers) {
				X509Certificate certificate = getSignerCertificate(signer);
				if (certificate == null) {
					continue;
				}

				Instant notAfter = certificate.getNotAfter().toInstant();
				// Keeps the soonest notAfter across all signers, since the entry stops being
				// validly signed when the first one expires.
				if (earliest == null || notAfter.isBefore(earliest)) {
					earliest = notAfter;
				}
			}

			if (earliest != null) {
				return Optional.of(earliest);
			}
		}

		// Reached only when no signer gave an X.509 leaf; here every X.509 certificate in the
		// array counts, issuers included.
		Certificate[] certificates = entry.getCertificates();
		if (certificates != null && certificates.length > 0) {
			for (Certificate certificate : certificates) {
				if (!(certificate instanceof X509Certificate x509Certificate)) {
					continue;
				}

				Instant notAfter = x509Certificate.getNotAfter().toInstant();
				if (earliest == null || notAfter.isBefore(earliest)) {
					earliest = notAfter;
				}
			}
		}

		return Optional.ofNullable(earliest);
	}

	private static X509Certificate getSignerCertificate(CodeSigner signer) {
		if (signer == null) {
			return null;
		}

		CertPath certPath = signer.getSignerCertPath();
		if (certPath == null) {
			return null;
		}

		List<? extends Certificate> certificates = certPath.getCertificates();
		if (certificates == null || certificates.isEmpty()) {
			return null;
		}

		// A CertPath lists the signer's own certificate first, followed by its issuers.
		Certificate leaf = certificates.get(0);
		return leaf instanceof X509Certificate certificate ? certificate : null;
	}

	private static String getJarPath() {
		ProtectionDomain pd = JarInfo.class.getProtectionDomain();
		if (pd == null || pd.getCodeSource() == null || pd.getCodeSource().getLocation() == null) {
			return null;
		}

		String path = pd.getCodeSource().getLocation().toString();
		if (path.startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
			path = path.substring(4);
		}

		// Cuts everything from the first !/ on, so a location inside an archive becomes the
		// archive itself.
		int markerIdx = path.indexOf("!/");
		if (markerIdx >= 0) {
			path = path.substring(0, markerIdx);
		}

		try {
			// A location that is not a valid absolute file URI yields null.
			return new File(new URI(path)).getPath();
		} catch (Exception e) {
			return null;
		}
	}
}
