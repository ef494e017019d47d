/*
 * Checks that the JAR this class was loaded from is signed by a key whose public-key digest
 * matches a fixed expected value. The JAR path comes from the class's protection domain. Each
 * non-directory entry outside a skipped prefix is read through to its end so that the JarFile
 * verifies it. That entry's signers or certificates are then compared against the expected digest.
 * An entry that fails the comparison, or a JAR with no checked entries, ends the check with an
 * IllegalArgumentException.
 */
package com.solrirel.analysis.bootstrap;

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
    // Expected public key digest, stored as two halves combined by XOR
    private static final byte[] xorMaskA = {};
    private static final byte[] xorMaskB = {};

    /**
     * Rebuilds the expected digest byte by byte by XORing the two halves; the result takes the
     * length of xorMaskA, so xorMaskB must be at least that long.
     */
    public static byte[] expectedDigest() {
        byte[] result = new byte[xorMaskA.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte)(xorMaskA[i] ^ xorMaskB[i]);
        }
        return result;
    }

    public static void preload() {
    }

    private static void verifyJarSignatures() throws Exception {
        String path = getJarPath();
        if (path == null) {
            throw new IllegalArgumentException();
        }

        // Opening with verification enabled makes the JarFile check each entry against its
        // signature as that entry is read.
        try (JarFile jar = new JarFile(path, true)) {
            int verifiedCount = 0;
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jar.entries();

            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // Directories carry no signers, and entries under the decoded prefix are left out
                // of both the check and the count.
                if (entry.isDirectory() || entry.getName().startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
                    continue;
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    // Code signers of an entry are only available after its stream has been read
                    // to the end, so the data is discarded here before verifyEntry runs.
                    while (in.read(buffer) != -1) { /* Drain stream to verify */ }
                }
                if (!verifyEntry(entry)) {
                    throw new IllegalArgumentException();
                }
                verifiedCount++;
            }
            // Rejects a JAR in which every entry was skipped, so that checking nothing does not
            // count as a pass.
            if (verifiedCount == 0) {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * An entry passes when any signer's leaf certificate has the expected key digest. If
     * getCodeSigners gives null or an empty array, any X.509 certificate on the entry can pass it
     * instead.
     */
    private static boolean verifyEntry(JarEntry entry) throws Exception {
        CodeSigner[] signers = entry.getCodeSigners();
        if (signers != null && signers.length > 0) {
            for (CodeSigner signer : signers) {
                X509Certificate cert = getSignerCertificate(signer);
                if (cert != null && matchesExpectedKey(cert)) {
                    return true;
                }
            }
            return false;
        }
        // Fall back to the entry's certificates
        Certificate[] certificates = entry.getCertificates();
        if (certificates == null || certificates.length == 0) {
            return false;
        }
        for (Certificate certificate : certificates) {
            if (certificate instanceof X509Certificate && matchesExpectedKey((X509Certificate) certificate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the first certificate of the signer's path, which in a CertPath is the signer's own
     * certificate, and returns null at any missing step.
     */
    private static X509Certificate getSignerCertificate(CodeSigner signer) {
        if (signer == null) return null;
        CertPath certPath = signer.getSignerCertPath();
        if (certPath == null) return null;
        List<? extends Certificate> certs = certPath.getCertificates();
        if (certs == null || certs.isEmpty()) return null;
        Certificate cert = certs.get(0);
        return (cert instanceof X509Certificate) ? (X509Certificate) cert : null;
    }

    /**
     * Hashes the encoded public key with the algorithm named by the decoded string;
     * MessageDigest.isEqual then compares both length and bytes.
     */
    private static boolean matchesExpectedKey(X509Certificate certificate) throws Exception {
        byte[] keyEncoded = certificate.getPublicKey().getEncoded();
        byte[] digest = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit("")).digest(keyEncoded);
        return MessageDigest.isEqual(digest, expectedDigest());
    }

    private static String getJarPath() {
        ProtectionDomain pd = JarSignatureVerifier.class.getProtectionDomain();
        if (pd == null || pd.getCodeSource() == null || pd.getCodeSource().getLocation() == null) {
            return null;
        }
        // A location such as file:/opt/app.jar!/inner/ is cut at "!/" to file:/opt/app.jar, then
        // turned into the path /opt/app.jar; a string that is not a valid file URI yields null.
        String path = pd.getCodeSource().getLocation().toString();
        
        // Strip a four-character prefix and anything from "!/" onward
        if (path.startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
            path = path.substring(4);
        }
        int idx = path.indexOf("!/");
        if (idx >= 0) {
            path = path.substring(0, idx);
        }
        try {
            return new File(new URI(path)).getPath();
        } catch (Exception e) {
            return null;
        }
    }
}
