/*
 * Finds the earliest certificate expiry among the signers of a JAR entry, and turns the
 * code-source location of this class into a file system path. latestExpiry asks signerCertificate
 * for each code signer's own certificate. It reads the entry's plain certificates only when no
 * signer yields one. warmUp and checkAll have empty bodies.
 */
package com.solrirel.analysis.verify;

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

/**
 * Reads the {@code notAfter} dates of the certificates that signed this JAR's entries.
 */
public final class CertificateExpiry {

    public static void warmUp() { }

    public static void checkAll() throws Exception {
    }

    public static Instant defaultExpiry() throws Exception {
        return Instant.parse("");
    }

    /** Earliest {@code notAfter} of the entry's signer certificates, falling back to its plain certificates. */
    private static Optional<Instant> latestExpiry(final JarEntry entry) {
        Instant latest = null;
        final CodeSigner[] signers = entry.getCodeSigners();
        // A null or empty signer array skips straight to the plain certificates, with latest still
        // null.
        if (signers != null && signers.length > 0) {
            for (final CodeSigner signer : signers) {
                final X509Certificate certificate = signerCertificate(signer);
                if (certificate != null) {
                    final Instant notAfter = certificate.getNotAfter().toInstant();
                    // Keeps the minimum. The first certificate sets latest, and a later one
                    // replaces it only if strictly earlier. For expiries B, A, C with A earliest,
                    // the result is A.
                    if (latest == null || notAfter.isBefore(latest)) latest = notAfter;
                }
            }
            // Returns as soon as any signer gave an X.509 certificate. If none did, latest is
            // still null and the plain certificates are scanned instead.
            if (latest != null) return Optional.of(latest);
        }

        final Certificate[] certificates = entry.getCertificates();
        if (certificates != null && certificates.length > 0) {
            for (final Certificate certificate : certificates) {
                // Non-X.509 certificates are skipped, since only X509Certificate exposes
                // getNotAfter.
                if (certificate instanceof X509Certificate) {
                    final Instant notAfter = ((X509Certificate) certificate).getNotAfter().toInstant();
                    if (latest == null || notAfter.isBefore(latest)) latest = notAfter;
                }
            }
        }
        // Empty when neither source held an X.509 certificate.
        return Optional.ofNullable(latest);
    }

    /**
     * Index 0 of the path is the signer's own certificate. A null signer, a missing or empty path,
     * or a non-X.509 first entry gives null.
     */
    private static X509Certificate signerCertificate(final CodeSigner signer) {
        if (signer == null) return null;
        final CertPath path = signer.getSignerCertPath();
        if (path == null) return null;
        final List<? extends Certificate> certificates = path.getCertificates();
        if (certificates == null || certificates.isEmpty()) return null;
        final Certificate leaf = certificates.get(0);
        return leaf instanceof X509Certificate ? (X509Certificate) leaf : null;
    }

    private static String locateJarPath() {
        final ProtectionDomain domain = CertificateExpiry.class.getProtectionDomain();
        // Any missing link in domain, code source or location gives null, so no path is reported.
        if (domain == null || domain.getCodeSource() == null
                || domain.getCodeSource().getLocation() == null) {
            return null;
        }

        String location = domain.getCodeSource().getLocation().toString();
        if (location.startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) location = location.substring(4);
        final int entryMarker = location.indexOf("!/");
        // Keeps only the text before the first "!/", so "file:/opt/app.jar!/inner" becomes
        // "file:/opt/app.jar".
        if (entryMarker >= 0) location = location.substring(0, entryMarker);

        try {
            // A malformed URI, or one that java.io.File rejects (relative or not a file scheme),
            // ends in the catch and gives null.
            return new File(new URI(location)).getPath();
        } catch (Exception e) {
            return null;
        }
    }

    private CertificateExpiry() { }
}
