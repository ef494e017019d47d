/*
 * Checks that the jar holding this class is signed with one expected key. It finds the jar from
 * the class's code source, reads each counted entry so JarFile checks its signature, and accepts
 * an entry only if a signer certificate's public key hashes to a value rebuilt by XOR of two
 * static byte arrays. A missing jar path, an entry without a matching signer, or a jar with no
 * counted entries raises IllegalArgumentException.
 */
package com.solrirel.math.matrix.floatinglicense;

import com.solrirel.common.floatinglicense.StringCrypto;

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

    private static final byte[] keyPartA = {};
    private static final byte[] keyPartB = {};

    // XOR of the two key parts.
    public static byte[] combinedKey() {
        // The result length comes from keyPartA, so keyPartB must be at least as long or the loop
        // throws ArrayIndexOutOfBoundsException.
        byte[] restoredKey = new byte[keyPartA.length];
        for (int i = 0; i < restoredKey.length; i++) {
            restoredKey[i] = (byte) (keyPartA[i] ^ keyPartB[i]);
        }
        return restoredKey;
    }

    public static boolean isKeyInvalid() {
        try {
            // Any throwable from KeyMaterial, including an error while its class initializes, is
            // caught and yields true.
            return KeyMaterial.keyBytes().length > 1;
        } catch (Throwable ignored) {
            return true;
        }
    }

    public static void touch() {
    }

    // Reads every entry so its signature is checked, then requires a signer with the expected key.
    private static void verifyJarSignatures() throws Exception {
        String jarPath = jarLocation();
        if (jarPath == null) {
            throw new IllegalArgumentException();
        }
        // The true flag turns on signature checking, and an entry's signers are only known once
        // its stream has been read to the end, which is why each entry is drained before
        // isEntrySigned runs.
        try (JarFile jarFile = new JarFile(jarPath, true)) {
            byte[] buffer = new byte[8192];
            int verifiedEntries = 0;
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry jarEntry = entries.nextElement();
                // Names starting with the decrypted prefix are skipped and not counted.
                if (jarEntry.isDirectory() || jarEntry.getName().startsWith(StringCrypto.decryptOrExit(""))) {
                    continue;
                }
                try (InputStream inputStream = jarFile.getInputStream(jarEntry)) {
                    while (inputStream.read(buffer) != -1) {}
                }
                if (!isEntrySigned(jarEntry)) {
                    throw new IllegalArgumentException();
                }
                verifiedEntries++;
            }
            // Without this check, a jar whose entries were all skipped would pass.
            if (verifiedEntries == 0) {
                throw new IllegalArgumentException();
            }
        }
    }

    private static boolean isEntrySigned(JarEntry jarEntry) throws Exception {
        // When code signers are present they decide the result, and the certificate fallback below
        // is never reached, even if no signer matches.
        CodeSigner[] codeSigners = jarEntry.getCodeSigners();
        if (codeSigners != null && codeSigners.length > 0) {
            for (CodeSigner codeSigner : codeSigners) {
                X509Certificate certificate = signerCertificate(codeSigner);
                if (certificate != null && matchesPublicKeyDigest(certificate)) {
                    return true;
                }
            }
            return false;
        }
        Certificate[] certificates = jarEntry.getCertificates();
        if (certificates != null && certificates.length != 0) {
            for (Certificate certificate : certificates) {
                if (certificate instanceof X509Certificate && matchesPublicKeyDigest((X509Certificate) certificate)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private static X509Certificate signerCertificate(CodeSigner codeSigner) {
        if (codeSigner == null) {
            return null;
        } else {
            CertPath signerCertPath = codeSigner.getSignerCertPath();
            if (signerCertPath == null) {
                return null;
            } else {
                List<? extends Certificate> certificates = signerCertPath.getCertificates();
                if (certificates != null && !certificates.isEmpty()) {
                    // Only the first certificate of the path, the signer's own, is tested, and the
                    // rest of the chain is ignored.
                    Certificate certificate = certificates.get(0);
                    return certificate instanceof X509Certificate ? (X509Certificate) certificate : null;
                } else {
                    return null;
                }
            }
        }
    }

    private static boolean matchesPublicKeyDigest(X509Certificate certificate) throws Exception {
        byte[] publicKeyBytes = certificate.getPublicKey().getEncoded();
        // The digest algorithm name is decrypted at run time, and MessageDigest.isEqual returns
        // false when the two arrays differ in length.
        byte[] digest = MessageDigest.getInstance(StringCrypto.decryptOrExit("")).digest(publicKeyBytes);
        return MessageDigest.isEqual(digest, combinedKey());
    }

    // Resolves the file path of the jar this class was loaded from.
    private static String jarLocation() {
        ProtectionDomain protectionDomain = JarSignatureVerifier.class.getProtectionDomain();
        if (protectionDomain != null
                && protectionDomain.getCodeSource() != null
                && protectionDomain.getCodeSource().getLocation() != null) {
            String location = protectionDomain.getCodeSource().getLocation().toString();
            if (location.startsWith(StringCrypto.decryptOrExit(""))) {
                // When the location starts with the decrypted prefix, its first four characters
                // are dropped, and the "!/" cut below then removes any path inside the jar.
                location = location.substring(4);
            }
            int separatorIndex = location.indexOf("!/");
            if (separatorIndex >= 0) {
                location = location.substring(0, separatorIndex);
            }
            try {
                // A location that is not a valid absolute file URI throws here, so null is
                // returned, which verifyJarSignatures rejects.
                return new File(new URI(location)).getPath();
            } catch (Exception ignored) {
                return null;
            }
        } else {
            return null;
        }
    }
}
