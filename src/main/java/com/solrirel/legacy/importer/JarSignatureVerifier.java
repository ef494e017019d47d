/*
 * Finds the JAR this class was loaded from and requires each non-directory entry, except those
 * under an excluded prefix, to be signed by a certificate whose public-key digest equals a key
 * built from two byte arrays. verifyJarSignatures opens the JAR with verification on and reads
 * each entry to its end so that its signers are known. It then asks isEntrySigned, which tries
 * code signers first and plain certificates second. Every failure is raised as
 * IllegalArgumentException, and warmUp has no body.
 */
package com.solrirel.legacy.importer;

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
    private final static byte[] PART_A = { };

    private final static byte[] PART_B = { };

    /**
     * XORs the two arrays element by element to give the expected digest. The length follows
     * PART_A, so PART_B must be at least as long or indexing throws.
     */
    public static byte[] combinedKey() {
        byte[] result = new byte[PART_A.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (PART_A[i] ^ PART_B[i]);
        }
        return result;
    }

    public static void warmUp() {
    }

    private static void verifyJarSignatures() throws Exception {
        String jarPath = getJarFilePath();
        if (jarPath == null) {
            throw new IllegalArgumentException();
        }

        // The true argument makes JarFile verify signatures. An entry's signers are only available
        // after its data has been read to the end, which is why the empty read loop below is
        // needed.
        try (JarFile jarFile = new JarFile(jarPath, true);) {
            byte[] buffer = new byte[8192];
            int filesChecked = 0;
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // Directories and entries whose names start with the decrypted prefix are skipped
                // and not counted.
                if (entry.isDirectory() || entry.getName().startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
                    continue;
                }
                
                try (InputStream is = jarFile.getInputStream(entry)) {
                    while (is.read(buffer) != -1) {
                        // Read through the entire file
                    }
                }

                if (!isEntrySigned(entry)) {
                    throw new IllegalArgumentException();
                }
                filesChecked++;
            }

            // A JAR with no checked entries is rejected as well, so an empty archive, or one whose
            // entries are all excluded, does not pass.
            if (filesChecked == 0) {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * When code signers are present they alone decide, and the certificate array is not consulted.
     * Otherwise each X.509 certificate is tested in turn, and the result is true on the first
     * match.
     */
    private static boolean isEntrySigned(JarEntry entry) throws Exception {
        CodeSigner[] signers = entry.getCodeSigners();
        if (signers != null && signers.length > 0) {
            for (CodeSigner signer : signers) {
                X509Certificate cert = getSignerCertificate(signer);
                if (cert != null && isTrustedCertificate(cert)) {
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
            if (cert instanceof X509Certificate && isTrustedCertificate((X509Certificate) cert)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first certificate of the signer's path, which by CertPath ordering is the
     * signer's own certificate. Null is returned if any step is missing or that certificate is not
     * X.509.
     */
    private static X509Certificate getSignerCertificate(CodeSigner signer) {
        if (signer == null) {
            return null;
        }
        CertPath path = signer.getSignerCertPath();
        if (path == null) {
            return null;
        }
        List<? extends java.security.cert.Certificate> certs = path.getCertificates();
        if (certs == null || certs.isEmpty()) {
            return null;
        }
        java.security.cert.Certificate first = certs.get(0);
        return first instanceof X509Certificate ? (X509Certificate) first : null;
    }

    /**
     * Digests the encoded public key with the algorithm named by the decrypted string.
     * MessageDigest.isEqual compares the result with combinedKey without stopping at the first
     * differing byte, and it returns false when the lengths differ.
     */
    private static boolean isTrustedCertificate(X509Certificate cert) throws Exception {
        byte[] publicKey = cert.getPublicKey().getEncoded();
        byte[] fingerprint = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit("")).digest(publicKey);
        byte[] expected = combinedKey();
        return MessageDigest.isEqual(fingerprint, expected);
    }

    /**
     * Turns the code source location into a file path. A matching prefix is cut by four
     * characters, and everything from "!/" on is dropped. For example, "file:/opt/app/lib.jar!/x"
     * becomes "file:/opt/app/lib.jar" and then "/opt/app/lib.jar". A null at any step, or a
     * location that is not a valid file URI, gives null.
     */
    private static String getJarFilePath() {
        ProtectionDomain protectionDomain = JarSignatureVerifier.class.getProtectionDomain();
        if (protectionDomain == null || protectionDomain.getCodeSource() == null
                || protectionDomain.getCodeSource().getLocation() == null) {
            return null;
        }

        String path = protectionDomain.getCodeSource().getLocation().toString();
        if (path.startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
            path = path.substring(4);
        }

        int separatorIndex = path.indexOf("!/");
        if (separatorIndex >= 0) {
            path = path.substring(0, separatorIndex);
        }

        try {
            return new File(new URI(path)).getPath();
        } catch (Exception e) {
            return null;
        }
    }
}
