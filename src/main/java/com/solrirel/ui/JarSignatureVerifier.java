/*
 * Checks that the jar this class was loaded from is signed by a key whose digest equals a built-in
 * value. getJarPath finds the jar from the class's code source. verifyJarSignatures then reads
 * every non-directory entry, except those under a skipped prefix, to the end so the JarFile
 * verifier can work out its signers. isEntrySigned digests each signer's public key and compares
 * it with the bytes from combineKeyParts. A missing path, an entry with no matching signer, or a
 * jar with no checked entries each ends in IllegalArgumentException.
 */
package com.solrirel.ui;

import com.solrirel.common.text.LocalFileEncryptionUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.security.CodeSigner;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class JarSignatureVerifier {
    private static final  byte[] xorMaskFirst = {};
    private static final byte[] xorMaskSecond = {};

    /**
     * Builds the expected digest by XORing the two masks byte by byte; the result takes the first
     * mask's length, so the second mask must be at least as long or the loop indexes past its end.
     */
    public static byte[] combineKeyParts() {
        byte[] hashBytes = new byte[xorMaskFirst.length];
        for (int i = 0; i < hashBytes.length; i++) {
            hashBytes[i] = (byte) (xorMaskFirst[i] ^ xorMaskSecond[i]);
        }
        return hashBytes;
    }

    public static void warmUp() {

    }

    private static void verifyJarSignatures() throws Exception {

        String jarPath = getJarPath();
        if (jarPath == null) {
            throw new IllegalArgumentException();
        }

        int verifiedEntries = 0;
        // The true flag opens the jar with verification on, which is what makes code signers
        // available on entries once they have been read.
        try (JarFile jarFile = new JarFile(jarPath, true)) {
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jarFile.entries();

            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }

                String entryName = entry.getName();
                // Entries whose names start with the decrypted prefix are skipped and do not count
                // toward verifiedEntries.
                if (entryName.startsWith(
                        LocalFileEncryptionUtil.decryptOrExit(""))) {
                    continue;
                }

                // The JarFile verifier reports an entry's signers only after its stream has been
                // read to the end, so this read must come before isEntrySigned.
                try (InputStream entryStream = jarFile.getInputStream(entry)) {
                    while (entryStream.read(buffer) != -1) {
                        // read through the entry so JarVerifier can validate digests
                    }
                }

                if (!isEntrySigned(entry)) {
                    throw new IllegalArgumentException();
                }

                verifiedEntries++;
            }

        }

        // Rejects a jar whose entries were all directories or skipped, which would otherwise pass
        // with nothing checked.
        if (verifiedEntries == 0) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * When code signers exist, only their certificate paths are tried, and no match returns false
     * without falling back to getCertificates; the certificate array is consulted only when no
     * signers are reported.
     */
    private static boolean isEntrySigned(JarEntry entry) throws Exception {
        CodeSigner[] signers = entry.getCodeSigners();

        if (signers != null && signers.length > 0) {
            for (CodeSigner signer : signers) {
                X509Certificate cert = getSignerCertificate(signer);
                if (cert != null && matchesTrustedKey(cert)) {
                    return true;
                }
            }

            return false;
        }

        Certificate[] certs = entry.getCertificates();
        if (certs == null || certs.length == 0) {
            return false;
        }

        for (Certificate cert : certs) {
            if (cert instanceof X509Certificate
                    && matchesTrustedKey((X509Certificate) cert)) {
                return true;
            }
        }

        return false;
    }

    private static X509Certificate getSignerCertificate(CodeSigner signer) {
        if (signer == null)
            return null;
        CertPath certPath = signer.getSignerCertPath();
        if (certPath == null)
            return null;

        List<? extends Certificate> certs = certPath.getCertificates();
        if (certs == null || certs.isEmpty())
            return null;

        // In a signer's CertPath the first certificate is the signer's own, and the rest lead
        // toward the issuing authority.
        Certificate cert = certs.get(0);
        return cert instanceof X509Certificate ? (X509Certificate) cert
                : null;
    }

    /**
     * Digests the encoded public key with the algorithm named by the decrypted string;
     * MessageDigest.isEqual compares the two arrays in time that does not depend on where they
     * first differ.
     */
    private static boolean matchesTrustedKey(X509Certificate cert) throws Exception {
        byte[] key = cert.getPublicKey().getEncoded();
        byte[] digest = MessageDigest
                .getInstance(LocalFileEncryptionUtil.decryptOrExit(""))
                .digest(key);
        return MessageDigest.isEqual(digest, combineKeyParts());
    }

    private static String getJarPath() {

        ProtectionDomain domain = JarSignatureVerifier.class.getProtectionDomain();
        if (domain == null || domain.getCodeSource() == null
                || domain.getCodeSource().getLocation() == null) {
            return null;
        }

        String location = domain.getCodeSource().getLocation().toString();
        // When the location starts with the decrypted prefix, its first four characters are
        // dropped; any "!/" suffix is then cut, so "file:/app/x.jar!/" becomes "file:/app/x.jar".
        if (location.startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
            location = location.substring(4);
        }

        int sep = location.indexOf("!/");
        if (sep >= 0) {
            location = location.substring(0, sep);
        }

        // A location that is not a valid absolute file URI gives null, which verifyJarSignatures
        // turns into an exception.
        try {
            return new File(new URI(location)).getPath();
        } catch (Exception ignored) {
            return null;
        }
    }
}
