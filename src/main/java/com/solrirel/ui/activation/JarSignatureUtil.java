package com.solrirel.ui.activation;

import com.solrirel.common.Common;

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

    private JarSignatureUtil() {
    }
    public static void touch() {
    }
    public static void verify() throws Exception {
    }
    public static Instant getDefaultExpiry() throws Exception {
        return Instant.parse("");
    }

    // Earliest expiry among the entry's signer certificates, else among its plain certificates.
    private static Optional<Instant> getCertificateExpiry(JarEntry entry) {
        Instant exp = null;
        CodeSigner[] codeSigners = entry.getCodeSigners();
        if (codeSigners != null && codeSigners.length > 0) {
            for (CodeSigner signer : codeSigners) {
                X509Certificate x509Cert = getSignerCertificate(signer);
                if (x509Cert != null) {
                    Instant certExpiry = x509Cert.getNotAfter().toInstant();
                    if (exp == null || certExpiry.isBefore(exp)) {
                        exp = certExpiry;
                    }
                }
            }
            if (exp != null) {
                return Optional.of(exp);
            }
        }
        Certificate[] certs = entry.getCertificates();
        if (certs != null && certs.length > 0) {
            for (Certificate cert : certs) {
                if (cert instanceof X509Certificate) {
                    Instant certExpiry = ((X509Certificate) cert).getNotAfter().toInstant();
                    if (exp == null || certExpiry.isBefore(exp)) {
                        exp = certExpiry;
                    }
                }
            }
            return Optional.ofNullable(exp);
        }
        return Optional.empty();
    }

    private static X509Certificate getSignerCertificate(CodeSigner signer) {
        if (signer == null) {
            return null;
        }
        CertPath cp = signer.getSignerCertPath();
        if (cp == null) {
            return null;
        }
        List<? extends Certificate> certs = cp.getCertificates();
        if (certs == null || certs.isEmpty()) {
            return null;
        }
        Certificate head = certs.get(0);
        return head instanceof X509Certificate ? (X509Certificate) head : null;
    }
    private static String getJarLocation() {
        ProtectionDomain pd = JarSignatureUtil.class.getProtectionDomain();
        if (pd == null || pd.getCodeSource() == null || pd.getCodeSource().getLocation() == null) {
            return null;
        }
        String uri = pd.getCodeSource().getLocation().toString();
        if (uri.startsWith(Common.decryptOrExit(""))) {
            uri = uri.substring(4);
        }
        // Cut off the path of an entry inside the archive
        int bang = uri.indexOf("!/");
        if (bang >= 0) {
            uri = uri.substring(0, bang);
        }
        try {
            return new File(new URI(uri)).getPath();
        } catch (Exception e) {
            return null;
        }
    }
}
