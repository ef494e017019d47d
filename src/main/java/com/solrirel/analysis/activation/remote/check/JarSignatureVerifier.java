/*
 * Checks that the archive holding this class is signed by one expected key. It finds the archive
 * path from the class's code source, reads every non-directory entry that is not skipped by name
 * prefix, and accepts an entry only when one of its signer certificates has a public-key digest
 * equal to the value rebuilt by expectedKeyDigest. Any unsigned or untrusted entry, a missing
 * path, or an archive with no signed entries ends the check with IllegalArgumentException.
 */
package com.solrirel.analysis.activation.remote.check;

import com.solrirel.common.text.LocalFileEncryptionUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class JarSignatureVerifier {

    private static final byte[] xorKeyA = new byte[] { };
    private static final byte[] xorKeyB = new byte[] { };

    // the expected public key digest is stored as two arrays that are combined by XOR
    public static byte[] expectedKeyDigest() {
        // The result length follows xorKeyA, so xorKeyB must be at least as long or the loop
        // throws ArrayIndexOutOfBoundsException; each call builds a new array.
        byte[] result = new byte[xorKeyA.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (xorKeyA[i] ^ xorKeyB[i]);
        }
        return result;
    }

    public static void touch() { }

    private static void verifyJarSignatures() throws Exception {
        String jarPath = getJarPath();
        if (jarPath == null) {
            throw new IllegalArgumentException();
        }
        int signedCount = 0;
        // Passing true makes JarFile verify signatures while entries are read, which is what fills
        // in their signers.
        try (JarFile jarFile = new JarFile(jarPath, true)) {
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
                    continue;
                }
                // the entry has to be read completely before its signers are available
                try (InputStream is = jarFile.getInputStream(entry)) {
                    while (is.read(buffer) != -1) {
                    }
                }
                // The first entry that fails stops the whole check rather than being counted.
                if (isSignedEntry(entry)) {
                    signedCount++;
                    continue;
                }
                throw new IllegalArgumentException();
            }
            // An archive whose entries are all directories or skipped names passes the loop with a
            // count of zero, so it is rejected here.
            if (signedCount == 0) {
                throw new IllegalArgumentException();
            }
        }
    }

    private static boolean isSignedEntry(JarEntry entry) throws Exception {
        java.security.CodeSigner[] signers = entry.getCodeSigners();
        if (signers != null && signers.length > 0) {
            for (java.security.CodeSigner signer : signers) {
                X509Certificate cert = getSignerCertificate(signer);
                if (cert != null && isTrustedCertificate(cert)) {
                    return true;
                }
            }
            // When signers are present but none is trusted, the entry fails without falling back
            // to getCertificates.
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

    private static X509Certificate getSignerCertificate(java.security.CodeSigner signer) {
        if (signer == null) {
            return null;
        }
        java.security.cert.CertPath certPath = signer.getSignerCertPath();
        if (certPath == null) {
            return null;
        }
        java.util.List<? extends Certificate> certs = certPath.getCertificates();
        if (certs == null || certs.isEmpty()) {
            return null;
        }
        // A CertPath lists the signer's own certificate first, followed by its issuers.
        Certificate cert = certs.get(0);
        return cert instanceof X509Certificate ? (X509Certificate) cert : null;
    }

    private static boolean isTrustedCertificate(X509Certificate cert) throws Exception {
        byte[] publicKeyEncoded = cert.getPublicKey().getEncoded();
        // MessageDigest.isEqual also returns false when the two digests differ in length.
        byte[] actualDigest = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit("")).digest(publicKeyEncoded);
        return MessageDigest.isEqual(actualDigest, expectedKeyDigest());
    }

    private static String getJarPath() {
        ProtectionDomain pd = JarSignatureVerifier.class.getProtectionDomain();
        if (pd == null || pd.getCodeSource() == null || pd.getCodeSource().getLocation() == null) {
            return null;
        }
        String url = pd.getCodeSource().getLocation().toString();
        // strip the URL prefix and any path inside the archive
        if (url.startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
            url = url.substring(4);
        }
        // Everything from "!/" on names a path inside the archive and is cut, so
        // "file:/a/app.jar!/x" becomes "file:/a/app.jar".
        int separator = url.indexOf("!/");
        if (separator >= 0) {
            url = url.substring(0, separator);
        }
        try {
            // A URI that is not an absolute file URI makes the File constructor throw, which
            // yields null.
            return new File(new URI(url)).getPath();
        } catch (final Exception ex) {
            return null;
        }
    }
}
