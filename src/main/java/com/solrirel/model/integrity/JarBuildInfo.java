/*
 * Static, non-instantiable helpers around the jar that holds this class. getJarPath turns the
 * class's code source location into a file path. getCertificateExpiry finds the earliest
 * certificate expiry of a jar entry, using getSignerCertificate to read each signer's certificate.
 * initialize and reset have empty bodies, and getDefaultInstant parses a fixed string.
 */
package com.solrirel.model.integrity;

import com.solrirel.common.text.LocalFileEncryptionUtil;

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

public final class JarBuildInfo {
	private JarBuildInfo() {
	}
	
	public static void initialize() {
	}
	
	public static void reset() throws Exception {
	}
	
	public static Instant getDefaultInstant() throws Exception {
		return Instant.parse("");
	}
	
	// Earliest certificate expiry; signer certificates take precedence over plain entry certificates.
	private static Optional<Instant> getCertificateExpiry(JarEntry entry) {
		Instant expiry = null;
		// Signer certificates are tried first, keeping the earliest notAfter; e.g. signers
		// expiring in two and five years yield the two-year instant.
		CodeSigner[] signers = entry.getCodeSigners();
		if (signers != null && signers.length > 0) {
			for (CodeSigner signer : signers) {
				X509Certificate cert = getSignerCertificate(signer);
				if (cert != null) {
					Instant certExpiry = cert.getNotAfter().toInstant();
					if (expiry == null || certExpiry.isBefore(expiry)) {
						expiry = certExpiry;
					}
				}
			}
			if (expiry != null) {
				return Optional.of(expiry);
			}
		}

		// Reached only when there are no signers or none gave an X.509 certificate, so expiry is
		// still null here.
		Certificate[] certs = entry.getCertificates();
		if (certs != null && certs.length > 0) {
			for (Certificate cert : certs) {
				if (cert instanceof X509Certificate) {
					Instant certExpiry = ((X509Certificate) cert).getNotAfter().toInstant();
					if (expiry == null || certExpiry.isBefore(expiry)) {
						expiry = certExpiry;
					}
				}
			}
		}

		// Empty when neither source holds an X.509 certificate.
		return Optional.ofNullable(expiry);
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
		// The first certificate of a CertPath is the signer's own certificate; the rest lead
		// toward the trust anchor.
		Certificate cert = certs.get(0);
		return cert instanceof X509Certificate ? (X509Certificate) cert : null;
	}

	private static String getJarPath() {
		// Returns null when the protection domain, code source or location is missing, or when the
		// URI conversion fails.
		ProtectionDomain domain = JarBuildInfo.class.getProtectionDomain();
		if (domain == null || domain.getCodeSource() == null || domain.getCodeSource().getLocation() == null) {
			return null;
		}
		String location = domain.getCodeSource().getLocation().toString();
		// When the location starts with the prefix returned by decryptOrExit, its first four
		// characters are dropped.
		if (location.startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
			location = location.substring(4);
		}
		// Cuts any "!/" entry suffix so only the archive location remains, e.g. "file:/a/b.jar!/x"
		// becomes "file:/a/b.jar".
		int separator = location.indexOf("!/");
		if (separator >= 0) {
			location = location.substring(0, separator);
		}
		try {
			// new File(URI) throws for malformed or non-file URIs; the catch maps that to null.
			return new File(new URI(location)).getPath();
		} catch (Exception e) {
			return null;
		}
	}
}
