/*
 * Gives static helpers for the JAR this class is loaded from. getJarPath turns the class's code
 * source location into a file system path, and getCertificateExpiry finds the earliest expiry
 * among an entry's signer certificates. getSignerCertificate picks each signer's own certificate
 * for that search. preload and preloadChecked have empty bodies.
 */
package com.solrirel.model.actions;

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

public final class JarSignatureUtil {
   
    /**
     * The private constructor blocks instantiation, so the class is only used through its static
     * methods.
     */
    private JarSignatureUtil(){
    }

    public static void preload() {
    }
    
    public static void preloadChecked() throws Exception {
    }

    public static Instant getBuildTimestamp() throws Exception {
        return Instant.parse("");
    }

    /**
     * Extracts the earliest signer certificate expiry from a signed JAR entry.
     */
    private static Optional<Instant> getCertificateExpiry(JarEntry entry) {
        // Shared by both loops below, but the second loop only runs when the first found no
        // certificate, so it always starts from null.
        Instant earliestExpiry = null;
        CodeSigner[] signers = entry.getCodeSigners();
        // Both arrays are null for an unsigned entry, which makes the method return an empty
        // Optional.
        if (signers != null && signers.length > 0) {
            for (CodeSigner signer : signers) {
                X509Certificate cert = getSignerCertificate(signer);
                if (cert != null) {
                    Instant notAfter = cert.getNotAfter().toInstant();
                    // Keeps the smaller notAfter. A signer whose certificate ends earlier replaces
                    // the current value, and on a tie the earlier signer's value stays.
                    earliestExpiry = (earliestExpiry == null || notAfter.isBefore(earliestExpiry)) ? notAfter : earliestExpiry;
                }
            }
            if (earliestExpiry != null) {
                return Optional.of(earliestExpiry);
            }
        }

        // Fallback when no signer had an X509 certificate path: it scans the entry's flat
        // certificate array and skips any certificate that is not X509.
        Certificate[] certificates = entry.getCertificates();
        if (certificates != null && certificates.length > 0) {
            for (Certificate certificate : certificates) {
                if (certificate instanceof X509Certificate) {
                    Instant notAfter = ((X509Certificate) certificate).getNotAfter().toInstant();
                    earliestExpiry = (earliestExpiry == null || notAfter.isBefore(earliestExpiry)) ? notAfter : earliestExpiry;
                }
            }
        }
        return Optional.ofNullable(earliestExpiry);
    }

    private static X509Certificate getSignerCertificate(CodeSigner signer) {
        if (signer == null) {
            return null;
        }
        CertPath signerCertPath = signer.getSignerCertPath();
        if (signerCertPath == null) {
            return null;
        }
        List<? extends Certificate> certificates = signerCertPath.getCertificates();
        if (certificates == null || certificates.isEmpty()) {
            return null;
        }
        // In an X.509 CertPath the first element is the signer's own certificate, so chain and
        // root certificates are never compared.
        Certificate certificate = certificates.get(0);
        return (certificate instanceof X509Certificate) ? (X509Certificate) certificate : null;
    }

    private static String getJarPath() {
        ProtectionDomain domain = JarSignatureUtil.class.getProtectionDomain();
        if (domain == null || domain.getCodeSource() == null || domain.getCodeSource().getLocation() == null) {
            return null;
        }
        String location = domain.getCodeSource().getLocation().toString();
        // When the location starts with the decrypted prefix, its first four characters are
        // dropped, so the rest can be parsed as a plain URI.
        if (location.startsWith(com.solrirel.common.text.StringCipher.decrypt(""))) {
            location = location.substring(4);
        }
        // For a location inside an archive, everything from "!/" on is cut. For example,
        // "x.jar!/inner" becomes "x.jar".
        int bang = location.indexOf("!/");
        if (bang >= 0) {
            location = location.substring(0, bang);
        }
        try {
            // File(URI) accepts only an absolute file URI. A malformed or non-file location
            // throws, and the catch turns that into null, just as a missing code source does.
            return new File(new URI(location)).getPath();
        } catch (Exception ex) {
            return null;
        }
    }
}
