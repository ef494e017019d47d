/*
 * Reads signing and location details for the code that contains this class. getSignatureExpiry
 * finds the earliest certificate expiry of a jar entry. It prefers leaf certificates taken from
 * signer paths through getSignerCertificate and falls back to the entry's plain certificates.
 * getJarFilePath turns the class's code-source location into a local file path.
 */
package com.solrirel.activation.report;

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

@SuppressWarnings({ "unused"}) 
public final class LicenseJarUtil {

    // Blocks instantiation, since every member is static.
    private LicenseJarUtil() { }

    public static void touch() { }

    public static void verifyIntegrity() throws Exception {
    }

    public static Instant parseDefaultExpiry() throws Exception {
        return Instant.parse("");
    }

    // Earliest expiry among the entry's signer certificates, otherwise among its plain certificates.
    private static Optional<Instant> getSignatureExpiry(JarEntry target) {
        // Stays null until some signer yields an X.509 leaf certificate; if it is still null after
        // the loop, the plain-certificate fallback below runs.
        Instant expiryFromSigner = null;

        CodeSigner[] signers = target.getCodeSigners();
        if (signers != null && signers.length > 0) {
            for (CodeSigner signer : signers) {
                X509Certificate certificate = getSignerCertificate(signer);
                if (certificate != null) {
                    Instant notAfter = certificate.getNotAfter().toInstant();
                    // Keeps the minimum: with signers expiring at T2 and then T1, where T1 is
                    // earlier, the value goes from null to T2 to T1.
                    expiryFromSigner = (expiryFromSigner == null || notAfter.isBefore(expiryFromSigner))
                            ? notAfter
                            : expiryFromSigner;
                }
            }
            if (expiryFromSigner != null) {
                return Optional.of(expiryFromSigner);
            }
        }

        Certificate[] certs = target.getCertificates();
        if (certs != null && certs.length > 0) {
            Instant expiryFromJar = null;
            for (Certificate certificate : certs) {
                // Certificates of other types are skipped, so an array with no X.509 entry gives
                // an empty Optional rather than null.
                if (certificate instanceof X509Certificate) {
                    Instant notAfter = ((X509Certificate) certificate).getNotAfter().toInstant();
                    expiryFromJar = (expiryFromJar == null || notAfter.isBefore(expiryFromJar))
                            ? notAfter
                            : expiryFromJar;
                }
            }
            return Optional.ofNullable(expiryFromJar);
        }

        return Optional.empty();
    }

    private static X509Certificate getSignerCertificate(CodeSigner signer) {
        // A null signer, a missing or empty path, or a non-X.509 leaf all yield null, which the
        // caller treats as no usable certificate.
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
        // The first element of a signer's certificate path is the signer's own certificate, ahead
        // of its issuers.
        Certificate leaf = certificates.get(0);
        return (leaf instanceof X509Certificate) ? (X509Certificate) leaf : null;
    }

    private static String getJarFilePath() {
        ProtectionDomain domain = LicenseJarUtil.class.getProtectionDomain();
        if (domain == null || domain.getCodeSource() == null || domain.getCodeSource().getLocation() == null) {
            return null;
        }
        
        String location = domain.getCodeSource().getLocation().toString();
        // When the location begins with this decrypted prefix, its first four characters are
        // dropped before parsing.
        String nested = com.solrirel.common.text.LocalFileEncryptionUtil.decryptOrExit("");
        if (location.startsWith(nested)) {
            location = location.substring(4);
        }
        // Cuts off any inner entry path after "!/", leaving only the outer archive's URI.
        int idx = location.indexOf("!/");
        if (idx >= 0) {
            location = location.substring(0, idx);
        }
        // A malformed URI, or one the File constructor rejects, is reported as null, like an
        // unknown location.
        try {
            return new File(new URI(location)).getPath();
        } catch (Exception e) {
            return null;
        }
    }
}
