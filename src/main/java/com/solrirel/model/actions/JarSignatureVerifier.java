/*
 * Checks that each non-directory entry of the JAR this class was loaded from is signed by a
 * certificate whose public-key digest equals a key rebuilt from two byte arrays.
 * verifyJarSignatures finds the archive through locateJarPath and reads each entry fully so
 * JarFile attaches signer data. It then calls isEntryTrusted, which gets certificates through
 * getSignerCertificate and compares digests in isTrustedKey. An untrusted entry, an archive that
 * can't be located or one with no checked entries ends in IllegalArgumentException.
 */
package com.solrirel.model.actions;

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

import com.solrirel.common.text.LocalFileEncryptionUtil;

class JarSignatureVerifier {
    private static final byte[] keyPartA = new byte[] {};

    private static final byte[] keyPartB = new byte[] {};

    /**
     * XORs the parts byte by byte, for example 0x0F ^ 0xF0 = 0xFF; the length comes from keyPartA,
     * so a shorter keyPartB makes indexing throw.
     */
    public static byte[] combineKeyParts() {
        byte[] key = new byte[keyPartA.length];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte)(keyPartA[i] ^ keyPartB[i]);
        }
        return key;
    }

    public static boolean hasValidKey() {
        try {
            byte[] key = SignatureKey.combineKeyParts();
            return key.length > 1;
        }
        catch (Throwable e) {
            return true;
        }
    }

    public static void ensureLoaded() {
    }

    private static void verifyJarSignatures() throws Exception {
        String jarPath = locateJarPath();
        if (jarPath == null) {
            throw new IllegalArgumentException();
        }

        // Passing true makes JarFile verify signatures while entries are read.
        try (JarFile jarFile = new JarFile(jarPath, true)) {
            int verified = 0;
            // One buffer is reused for every entry; the bytes read are thrown away.
            byte[] buffer = new byte[8192];

            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry jarEntry = entries.nextElement();
                String entryName = jarEntry.getName();

                // Directories and entries whose names start with the decrypted prefix are skipped
                // and not counted.
                if (jarEntry.isDirectory() || entryName.startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
                    continue;
                }

                try (InputStream inputStream = jarFile.getInputStream(jarEntry)) {
                    while (inputStream.read(buffer) != -1) {
                        // Consume the entry so the JAR verifier can validate signatures.
                    }
                }

                // Signer data exists only after the entry has been read to the end, so this check
                // must come after the read loop.
                if (!isEntryTrusted(jarEntry)) {
                    throw new IllegalArgumentException();
                }

                verified++;
            }

            // If every entry was skipped, nothing was checked, and the archive is rejected rather
            // than accepted.
            if (verified == 0) {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * When code signers are present, they alone decide the result: if none matches, the method
     * returns false without looking at getCertificates, which serves only as a fallback when there
     * are no signers.
     */
    private static boolean isEntryTrusted(JarEntry jarEntry) throws Exception {
        CodeSigner[] signers = jarEntry.getCodeSigners();
        if (signers != null && signers.length > 0) {
            for (CodeSigner signer : signers) {
                X509Certificate certificate = getSignerCertificate(signer);
                if (certificate != null && isTrustedKey(certificate)) {
                    return true;
                }
            }
            return false;
        }

        Certificate[] certificates = jarEntry.getCertificates();
        if (certificates == null || certificates.length == 0) {
            return false;
        }

        for (Certificate certificate : certificates) {
            if (certificate instanceof X509Certificate) {
                X509Certificate x509Certificate = (X509Certificate) certificate;
                if (isTrustedKey(x509Certificate)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first certificate of the signer's path, which is the signer's own certificate,
     * or null when any step is missing.
     */
    private static X509Certificate getSignerCertificate(CodeSigner signer) {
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

        Certificate certificate = certificates.get(0);
        return certificate instanceof X509Certificate ? (X509Certificate)certificate : null;
    }

    /**
     * Hashes the encoded public key with the decrypted algorithm name; MessageDigest.isEqual
     * returns false when the lengths differ.
     */
    private static boolean isTrustedKey(X509Certificate certificate) throws Exception {
        byte[] publicKey = certificate.getPublicKey().getEncoded();
        MessageDigest messageDigest = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit(""));
        return MessageDigest.isEqual(messageDigest.digest(publicKey), combineKeyParts());
    }

    /**
     * Turns the class's code-source location into a file path; it returns null when the location
     * is missing or can't be converted.
     */
    private static String locateJarPath() {
        ProtectionDomain protectionDomain = JarSignatureVerifier.class.getProtectionDomain();
        if (protectionDomain == null || protectionDomain.getCodeSource() == null
                || protectionDomain.getCodeSource().getLocation() == null) {
            return null;
        }

        String codeSourceValue = protectionDomain.getCodeSource().getLocation().toString();
        // When the location starts with the decrypted prefix, the first four characters are
        // removed.
        if (codeSourceValue.startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
            codeSourceValue = codeSourceValue.substring(4);
        }

        // In JAR URLs, "!/" separates the archive from the entry path, so only the archive part is
        // kept.
        int separatorIndex = codeSourceValue.indexOf("!/");
        if (separatorIndex >= 0) {
            codeSourceValue = codeSourceValue.substring(0, separatorIndex);
        }

        try {
            // A malformed URI or a URI that isn't a file URI throws here; null is returned, and
            // the caller turns it into an exception.
            return new File(new URI(codeSourceValue)).getPath();
        }
        catch (Exception e) {
            return null;
        }
    }
}
