/*
 * Checks that the jar holding this class is signed, entry by entry, by a certificate whose
 * public-key digest equals a built-in value. verifyJarSignatures gets the jar path from
 * locateJarFile, opens the jar with verification on, reads each entry to its end and then asks
 * isEntrySigned about it. That method takes certificates either from the entry's code signers
 * through getSignerCertificate or from its plain certificate list, and hasExpectedKey compares
 * each key's digest with expectedKeyHash. An unsigned entry, an unknown jar path or a jar with no
 * checked entries raises IllegalArgumentException.
 */
package com.solrirel.ui.startupcheck;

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

    /**
     * The expected digest is kept as two byte arrays that are combined by XOR, and xorPartB must
     * be at least as long as xorPartA.
     */
    private static final byte[] xorPartA = new byte[] {};
    private static final byte[] xorPartB = new byte[] {};

    /**
     * Combines both XOR parts into the expected digest of the signer's public key.
     */
    public static byte[] expectedKeyHash() {
        // The result takes its length from xorPartA, and each byte is the XOR of the bytes at the
        // same index, so 0x0F and 0xF0 give 0xFF.
        byte[] hash = new byte[xorPartA.length];
        for (int i = 0; i < hash.length; i++) {
            hash[i] = (byte) (xorPartA[i] ^ xorPartB[i]);
        }
        return hash;
    }

    public static void init() {
        
    }

        private static void verifyJarSignatures() throws Exception {
        String jarPath = locateJarFile();
        if (jarPath == null) {
            throw new IllegalArgumentException();
        }

        // The second argument turns verification on, and an entry's signers are known only after
        // its data has been read, which is why every entry is drained below.
        try (JarFile jar = new JarFile(jarPath, true)) {
            byte[] buffer = new byte[8192];
            int checkedEntries = 0;

            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                JarEntry entry = entries.nextElement();
                // Directories and entries whose names begin with the prefix returned by
                // decryptOrExit are skipped and not counted.
                if (entry.isDirectory() || entry.getName().startsWith(com.solrirel.common.text.LocalFileEncryptionUtil.decryptOrExit(""))) {
                    continue;
                }

                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                        // drain the entry so that jar verification data is available
                    }
                }

                if (!isEntrySigned(entry)) {
                    throw new IllegalArgumentException();
                }

                checkedEntries++;
            }

            // A jar whose entries were all skipped, or that has none, fails as well.
            if (checkedEntries == 0) {
                throw new IllegalArgumentException();
            }
        }
    }

        private static boolean isEntrySigned(JarEntry entry) throws Exception {
        // When code signers exist, only their leaf certificates count and the entry's plain
        // certificate list is not consulted.
        CodeSigner[] codeSigners = entry.getCodeSigners();
        if (codeSigners != null && codeSigners.length > 0) {
            for (CodeSigner signer : codeSigners) {
                X509Certificate certificate = getSignerCertificate(signer);
                if (certificate != null && hasExpectedKey(certificate)) {
                    return true;
                }
            }
            return false;
        }

        // Without code signers, any X509 certificate in the entry's certificate list may match.
        Certificate[] certificates = entry.getCertificates();
        if (certificates == null || certificates.length == 0) {
            return false;
        }

        for (Certificate certificate : certificates) {
            if (certificate instanceof X509Certificate && hasExpectedKey((X509Certificate) certificate)) {
                return true;
            }
        }
        return false;
    }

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

        // The first certificate of a signer's cert path is the signer's own certificate.
        Certificate certificate = certificates.get(0);
        return certificate instanceof X509Certificate ? (X509Certificate) certificate : null;
    }

        private static boolean hasExpectedKey(X509Certificate certificate) throws Exception {
        // The digest covers only the encoded public key, not the whole certificate, so another
        // certificate for the same key also matches; the algorithm is the name returned by
        // decryptOrExit.
        byte[] publicKey = certificate.getPublicKey().getEncoded();
        MessageDigest digest = MessageDigest.getInstance(com.solrirel.common.text.LocalFileEncryptionUtil.decryptOrExit(""));
        byte[] fingerprint = digest.digest(publicKey);
        return MessageDigest.isEqual(fingerprint, expectedKeyHash());
    }

        private static String locateJarFile() {
        // The code source location of this class points at the jar it was loaded from.
        ProtectionDomain protectionDomain = JarSignatureVerifier.class.getProtectionDomain();
        if (protectionDomain == null || protectionDomain.getCodeSource() == null
                || protectionDomain.getCodeSource().getLocation() == null) {
            return null;
        }

        String location = protectionDomain.getCodeSource().getLocation().toString();
        // When the location begins with the prefix given by decryptOrExit, its first four
        // characters are dropped, and anything from "!/" onward is cut off below, leaving a plain
        // URI for the File constructor.
        if (location.startsWith(com.solrirel.common.text.LocalFileEncryptionUtil.decryptOrExit(""))) {
            location = location.substring(4);
        }

        int separatorIndex = location.indexOf("!/");
        if (separatorIndex >= 0) {
            location = location.substring(0, separatorIndex);
        }

        try {
            // The URI constructor and File(URI) both throw on input they reject, for example a URI
            // whose scheme is not file; that gives null, which verifyJarSignatures turns into a
            // failure.
            return new File(new java.net.URI(location)).getPath();
        } catch (Exception ignored) {
            return null;
        }
    }
}
