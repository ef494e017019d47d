/*
 * Locates the jar the class was loaded from and reads the expiry dates of the certificates on its
 * signed entries. findLatestExpiry takes the latest notAfter of an entry's signer certificates,
 * and it falls back to the entry's certificate array only when no signer gives one.
 * getSignerCertificate supplies the leaf certificate of each signer, and getJarPath turns the
 * class's code-source location into a file path.
 */
package com.solrirel.ui.background;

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

/**
 * Reads the {@code notAfter} dates of the certificates that signed entries of the running jar.
 */
public final class CertificateExpiryReader {

	private CertificateExpiryReader() {}

	public static void initialize() {
	}

	public static void prepare() throws Exception {
	}

	public static Instant getDefaultExpiry() throws Exception {
		return Instant.parse("");
	}

	/**
	 * JarEntry reports signers and certificates only after the entry's content has been read to
	 * the end, so callers must read the entry fully first.
	 */
	private static Optional<Instant> findLatestExpiry(JarEntry entry) {
		Instant latest = null;
		CodeSigner[] signers = entry.getCodeSigners();
		if (signers != null && signers.length > 0) {
			for (CodeSigner signer : signers) {
				X509Certificate cert = getSignerCertificate(signer);
				if (cert != null) {
					Instant end = cert.getNotAfter().toInstant();
					// Keeps whichever notAfter is later. On a tie the value already held is kept.
					latest = (latest != null && !end.isBefore(latest)) ? latest : end;
				}
			}
			// If no signer yields an X.509 certificate, latest is still null and the certificate
			// array below is tried.
			if (latest != null) return Optional.of(latest);
		}
		Certificate[] certs = entry.getCertificates();
		if (certs == null || certs.length == 0) return Optional.empty();
		for (Certificate c : certs) {
			if (c instanceof X509Certificate) {
				Instant end = ((X509Certificate) c).getNotAfter().toInstant();
				latest = (latest != null && !end.isBefore(latest)) ? latest : end;
			}
		}
		return Optional.ofNullable(latest);
	}

	private static X509Certificate getSignerCertificate(CodeSigner signer) {
		if (signer == null) return null;
		CertPath path = signer.getSignerCertPath();
		if (path == null) return null;
		List<? extends Certificate> chain = path.getCertificates();
		if (chain == null || chain.isEmpty()) return null;
		// Index 0 of an X.509 CertPath is the signer's own certificate, and the rest of the chain
		// is ignored.
		Certificate cert = chain.get(0);
		return (cert instanceof X509Certificate) ? (X509Certificate) cert : null;
	}

	private static String getJarPath() {
		ProtectionDomain pd = CertificateExpiryReader.class.getProtectionDomain();
		if (pd == null || pd.getCodeSource() == null || pd.getCodeSource().getLocation() == null) return null;
		String loc = pd.getCodeSource().getLocation().toString();
		// When the location starts with the prefix from decryptOrExit, the first four characters
		// are dropped.
		if (loc.startsWith(com.solrirel.common.text.LocalFileEncryptionUtil.decryptOrExit(""))) loc = loc.substring(4);
		int bang = loc.indexOf("!/");
		// Everything from "!/" on is cut off, so a location that points inside the jar becomes the
		// jar's own URI.
		if (bang >= 0) loc = loc.substring(0, bang);
		try {
			// A URI that is malformed or not a file URI throws here, and the method then returns
			// null.
			return new File(new URI(loc)).getPath();
		} catch (Exception ex) {
			return null;
		}
	}
}
