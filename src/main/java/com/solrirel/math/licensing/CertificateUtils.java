/*
 * Reads the code-signing certificates of jar entries to find the soonest certificate expiry, and
 * resolves the file path of the jar that holds this class. earliestExpiry gets each signer's own
 * certificate through signerCertificate. It falls back to the entry's plain certificate array only
 * when no signer yields one. All helpers are static and share no state, and the private
 * constructor stops instantiation.
 */
package com.solrirel.math.licensing;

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

public final class CertificateUtils {

    private CertificateUtils() {}
    public static void init() {}

    public static void initChecked() throws Exception {}

    /**
     * Returns the soonest notAfter among the entry's X.509 certificates, or empty when there is
     * none. For example, signers expiring at instants A and B, with B earlier, give B. A JarEntry
     * reports signers only after its data has been fully read through a verifying JarFile, so an
     * unread entry falls through to the certificate array.
     */
    private static Optional<Instant> earliestExpiry(final JarEntry entry) {
        Instant earliest = null;
        final CodeSigner[] signers = entry.getCodeSigners();
        if (signers != null && signers.length > 0) {
            for (CodeSigner signer : signers) {
                final X509Certificate cert = signerCertificate(signer);
                if (cert == null) continue;
                final Instant notAfter = cert.getNotAfter().toInstant();
                if (earliest == null || notAfter.isBefore(earliest)) earliest = notAfter;
            }
            if (earliest != null) return Optional.of(earliest);
        }
        // Reached only when no signer produced a certificate, so earliest is still null here and
        // the result comes from this array alone.
        final Certificate[] certs = entry.getCertificates();
        if (certs != null && certs.length > 0) {
            for (Certificate cert : certs) {
                if (cert instanceof X509Certificate) {
                    final Instant notAfter = ((X509Certificate) cert).getNotAfter().toInstant();
                    if (earliest == null || notAfter.isBefore(earliest)) earliest = notAfter;
                }
            }
        }
        return Optional.ofNullable(earliest);
    }

    /**
     * Takes the first certificate of the signer's path, which in CertPath order is the signer's
     * own certificate. Any missing link, an empty chain or a non-X.509 type gives null, and
     * callers skip that signer.
     */
    private static X509Certificate signerCertificate(CodeSigner signer) {
        if (signer == null) {
            return null;
        }
        CertPath path = signer.getSignerCertPath();
        if (path == null) {
            return null;
        }
        List<? extends Certificate> chain = path.getCertificates();
        if (chain == null || chain.isEmpty()) {
            return null;
        }
        Certificate first = chain.get(0);
        return first instanceof X509Certificate ? (X509Certificate) first : null;
    }

    /**
     * Turns this class's code-source URL into a local file path. It strips four leading characters
     * when the location starts with the decrypted prefix, and cuts everything from the first "!/"
     * on. It returns null when the location is missing or the rest is not a valid file URI.
     */
    private static String jarLocation() {
        ProtectionDomain pd = CertificateUtils.class.getProtectionDomain();
        if (pd == null || pd.getCodeSource() == null || pd.getCodeSource().getLocation() == null) {
            return null;
        }
        String loc = pd.getCodeSource().getLocation().toString();
        if (loc.startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
            loc = loc.substring(4);
        }
        int bang = loc.indexOf("!/");
        if (bang >= 0) {
            loc = loc.substring(0, bang);
        }
        try {
            return new File(new URI(loc)).getPath();
        } catch (Exception e) {
            return null;
        }
    }

    public static java.time.Instant parseFallbackInstant() throws Exception {
        return java.time.Instant.parse("");
    }
}
