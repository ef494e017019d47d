/*
 * Verifies that the JAR this class was loaded from is signed, entry by entry, by a key whose
 * public-key digest equals the value rebuilt by expectedDigest. verifyJarSignatures finds the JAR
 * through getJarPath, reads each non-directory entry outside an excluded prefix so the JarFile
 * checks it, then asks isEntrySigned; isTrustedCertificate hashes a certificate's public key and
 * compares. Failures surface as exceptions, and a JAR with no checked entries fails too.
 */
package com.solrirel.integrity.checks;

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

class ModuleSignatureVerifier {

    /**
     * XORed element by element with digestPartB to rebuild the expected digest; its length sets
     * the result length.
     */
    private static final byte[] digestPartA = new byte[]{};

    private static final byte[] digestPartB = new byte[]{};

    // XORs both halves to get the expected digest of the signer's public key.
    public static byte[] expectedDigest() {
        byte[] partA = digestPartA;
        byte[] partB = digestPartB;
        // digestPartB must be at least as long as digestPartA or the loop throws
        // ArrayIndexOutOfBoundsException; A={0x0F,0xF0} with B={0xFF,0xFF} gives {0xF0,0x0F}.
        byte[] result = new byte[partA.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (partA[i] ^ partB[i]);
        }
        return result;
    }

    public static boolean isKeyMaterialPresent() {
        try {
            // Reads the digest from DigestKeyHolder, not from this class, and counts more than one
            // byte as present.
            byte[] digest = DigestKeyHolder.expectedDigest();
            return digest.length > 1;
        } catch (Throwable ignored) {
            // An error while reading the digest also counts as present.
            return true;
        }
    }

    public static void initialize() {

    }

    private static void verifyJarSignatures() throws Exception {
        String jarFilePath = getJarPath();
        if (jarFilePath == null) throw new IllegalArgumentException();
        // Opening with verification on makes the JarFile check signatures as entries are read.
        try (JarFile jarFile = new JarFile(jarFilePath, true)) {
            int validated = 0;
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith(LocalFileEncryptionUtil.decryptOrExit("")))
                    continue;
                // The entry must be read fully before its signers are available.
                try (InputStream entryStream = jarFile.getInputStream(entry)) {
                    while (entryStream.read(buffer) != -1) {
                    }
                }
                // A single unsigned or untrusted entry fails the whole JAR.
                if (!isEntrySigned(entry)) throw new IllegalArgumentException();
                validated++;
            }
            // Rejects a JAR whose entries were all directories or excluded, so an empty archive
            // cannot pass.
            if (validated == 0) throw new IllegalArgumentException();
        }
    }

    private static boolean isEntrySigned(JarEntry entry) throws Exception {
        // Code signers are preferred; when any exist, a miss among them returns false without
        // trying getCertificates.
        CodeSigner[] signers = entry.getCodeSigners();
        if (signers != null && signers.length > 0) {
            for (CodeSigner signer : signers) {
                X509Certificate cert = signerCertificate(signer);
                if (cert != null && isTrustedCertificate(cert)) return true;
            }
            return false;
        }
        // Fallback accepts any X509 certificate in the list whose key matches.
        Certificate[] certificates = entry.getCertificates();
        if (certificates == null || certificates.length == 0) return false;
        for (Certificate certificate : certificates) {
            if (certificate instanceof X509Certificate && isTrustedCertificate((X509Certificate) certificate))
                return true;
        }
        return false;
    }

    private static X509Certificate signerCertificate(CodeSigner signer) {
        if (signer == null) return null;
        CertPath certPath = signer.getSignerCertPath();
        if (certPath == null) return null;
        List<? extends Certificate> certificates = certPath.getCertificates();
        if (certificates == null || certificates.isEmpty()) return null;
        // The first certificate of a CertPath is the signer's own, not an issuer's.
        Certificate certificate = certificates.get(0);
        return certificate instanceof X509Certificate ? (X509Certificate) certificate : null;
    }

    private static boolean isTrustedCertificate(X509Certificate certificate) throws Exception {
        byte[] encoded = certificate.getPublicKey().getEncoded();
        // Hashes the encoded public key rather than the whole certificate, so a reissued
        // certificate for the same key still matches; isEqual compares without stopping at the
        // first differing byte.
        byte[] actual = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit("")).digest(encoded);
        return MessageDigest.isEqual(actual, expectedDigest());
    }

    private static String getJarPath() {
        ProtectionDomain protectionDomain = ModuleSignatureVerifier.class.getProtectionDomain();
        if (protectionDomain == null || protectionDomain.getCodeSource() == null || protectionDomain.getCodeSource().getLocation() == null)
            return null;

        String location = protectionDomain.getCodeSource().getLocation().toString();
        // Drops the first four characters when the location starts with the decrypted prefix, then
        // cuts from "!/" on, so "file:/opt/app.jar!/x" becomes "file:/opt/app.jar" and then
        // "/opt/app.jar".
        if (location.startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) location = location.substring(4);

        int separatorIndex = location.indexOf("!/");
        if (separatorIndex >= 0) location = location.substring(0, separatorIndex);

        try {
            // A location that is not a valid absolute file URI gives null, which
            // verifyJarSignatures turns into an exception.
            return new File(new URI(location)).getPath();
        } catch (Exception e) {
            return null;
        }
    }

}
