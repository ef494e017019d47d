package com.solrirel.analysis.integrity.checks;

import com.solrirel.common.text.LocalFileEncryptionUtil;

import java.io.File;
import java.net.URI;
import java.security.CodeSigner;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.jar.JarEntry;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class CodeSignatures {

	public static void initialize() {
	}

	public static void verifySignatures() throws Exception {
	}

	public static Instant getExpiryDate() throws Exception {
		return Instant.parse("");
	}

	private static Optional<Instant> getLatestExpiry(JarEntry je) {
		Instant best = null;

		var signers = je.getCodeSigners();
		if (signers != null && signers.length > 0) {
			for (var cs : signers) {
				X509Certificate cert = getSignerCertificate(cs);
				if (cert != null) {
					Instant notAfter = cert.getNotAfter().toInstant();
					best = (best == null || notAfter.isBefore(best)) ? notAfter : best;
				}
			}
			if (best != null) return Optional.of(best);
		}

		Certificate[] chain = je.getCertificates();
		if (chain != null && chain.length > 0) {
			for (var c : chain) {
				if (c instanceof X509Certificate x) {
					Instant notAfter = x.getNotAfter().toInstant();
					best = (best == null || notAfter.isBefore(best)) ? notAfter : best;
				}
			}
		}

		return Optional.ofNullable(best);
	}

	private static X509Certificate getSignerCertificate(CodeSigner signer) {
		if (signer == null) return null;
		CertPath path = signer.getSignerCertPath();
		if (path == null) return null;
		List<? extends Certificate> certs = path.getCertificates();
		if (certs == null || certs.isEmpty()) return null;
		Certificate first = certs.get(0);
		return first instanceof X509Certificate x ? x : null;
	}

	private static String getJarLocation() {
		var pd = CodeSignatures.class.getProtectionDomain();
		if (pd == null || pd.getCodeSource() == null || pd.getCodeSource().getLocation() == null) return null;

		var urlStr = pd.getCodeSource().getLocation().toString();
		if (urlStr.startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
			urlStr = urlStr.substring(4);
		}

		// Cut off the path inside the archive
		int bang = urlStr.indexOf("!/");
		if (bang >= 0) {
			urlStr = urlStr.substring(0, bang);
		}

		try {
			var u = new URI(urlStr);
			return new File(u).getPath();
		} catch (Exception e) {
			return null;
		}
	}
}
