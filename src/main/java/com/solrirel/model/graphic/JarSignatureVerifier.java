/*
 * Finds the JAR that loaded this class, opens it with signature checking on, and reads every entry
 * except directories and a skipped name prefix. It requires each such entry to have a signer whose
 * public-key digest equals the bytes from unmaskKey. verifyJarSignatures drives the pass.
 * verifyEntry, getSignerCertificate and isTrustedCertificate decide each entry, and getJarPath
 * turns the code-source URL into a file path. Every failure surfaces as an exception.
 */
package com.solrirel.model.graphic;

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
    private static final byte[] maskA = {};
    private static final byte[] maskB = {};

    public static byte[] unmaskKey() {
        // Output length follows maskA, and each byte is maskA[i] XOR maskB[i]. maskB must be at
        // least as long as maskA.
        byte[] key = new byte[maskA.length];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (maskA[i] ^ maskB[i]);
        }
        return key;
    }

    public static boolean isKeyInvalid() {
        try {
            // Any Throwable from SignatureKeyProvider.unmaskKey, errors included, makes this
            // return true. Otherwise it returns true only when that key is longer than one byte.
            return SignatureKeyProvider.unmaskKey().length > 1;
        } catch (Throwable e) {
            return true;
        }
    }
    public static void ping(){
    }
    /**
     * Throws IllegalArgumentException when the JAR path is unknown, when any checked entry fails
     * verifyEntry, or when no entry was checked at all.
     */
    private static void verifyJarSignatures() throws Exception {

        String jarPath = getJarPath();
        if (jarPath == null) {
            throw new IllegalArgumentException();
        }

        // The second argument turns on verification, so JarFile checks entry digests as the
        // entries are read.
        try (JarFile jar = new JarFile(jarPath, true)) {
            byte[] buffer = new byte[8192];
            int verified = 0;

            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();

                // Directories and entries whose names start with the decrypted prefix are skipped
                // and do not count towards verified.
                if (entry.isDirectory() || entry.getName().startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
                    continue;
                }

                // Entries must be read completely before their signers are known
                try (InputStream is = jar.getInputStream(entry)) {
                    while (is.read(buffer) != -1) {
                    }
                }

                if (!verifyEntry(entry)) {
                    throw new IllegalArgumentException();
                }

                verified++;
            }

            // An archive with only skipped entries is rejected, the same as an untrusted one.
            if (verified == 0) {
                throw new IllegalArgumentException();
            }
        }
    }

    private static boolean verifyEntry(JarEntry entry) throws Exception {

        // Code signers are only populated after the entry was read to its end above.
        CodeSigner[] signers = entry.getCodeSigners();
        if (signers != null && signers.length > 0) {
            for (CodeSigner signer : signers) {
                X509Certificate cert = getSignerCertificate(signer);
                if (cert != null && isTrustedCertificate(cert)) {
                    return true;
                }
            }
            // When signers exist but none is trusted, the entry fails without falling back to
            // getCertificates.
            return false;
        }

        Certificate[] certs = entry.getCertificates();
        if (certs == null || certs.length == 0) {
            return false;
        }

        for (Certificate cert : certs) {
            if (cert instanceof X509Certificate) {
                if (isTrustedCertificate((X509Certificate) cert)) {
                    return true;
                }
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

        List<? extends Certificate> certs = certPath.getCertificates();
        if (certs == null || certs.isEmpty()) {
            return null;
        }

        // Index 0 of a signer's certificate path is the signer's own certificate.
        Certificate cert = certs.get(0);
        return (cert instanceof X509Certificate) ? (X509Certificate) cert : null;
    }

    private static boolean isTrustedCertificate(X509Certificate cert) throws Exception {

        byte[] pubKey = cert.getPublicKey().getEncoded();
        // The encoded public key is hashed with the algorithm named by the decrypted string.
        // MessageDigest.isEqual then compares the digest to the unmasked key without stopping at
        // the first differing byte.
        return MessageDigest.isEqual(MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit("")).digest(pubKey), unmaskKey());
    }

    private static String getJarPath() {

        // The code source location is the URL this class was loaded from. Null at any step yields
        // null, which the caller turns into an exception.
        ProtectionDomain pd = JarSignatureVerifier.class.getProtectionDomain();

        if (pd == null
                || pd.getCodeSource() == null
                || pd.getCodeSource().getLocation() == null) {
            return null;
        }

        String path = pd.getCodeSource().getLocation().toString();

        if (path.startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
            // A location starting with the decrypted prefix loses its first four characters.
            path = path.substring(4);
        }

        // Everything from "!/" on is dropped. For example, "file:/opt/app.jar!/com/x" becomes
        // "file:/opt/app.jar", and File then yields "/opt/app.jar".
        int internal = path.indexOf("!/");
        if (internal >= 0) {
            path = path.substring(0, internal);
        }

        try {
            return new File(new URI(path)).getPath();
        } catch (Exception e) {
            return null;
        }
    }
}
