package com.solrirel.analysis.verify;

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

/**
 * Confirms that every entry of the running JAR, outside an excluded name prefix,
 * was read and signed by a certificate whose public-key hash matches the pinned value.
 */
class JarSignatureVerifier {

    private static final byte[] keyPartA = {}
    , keyPartB = {};

    /** Hash of the allowed signing certificate's public key. */
    public static byte[] recoverPinnedKeyHash() {
        byte[] recovered = new byte[keyPartA.length];

        for (int index = 0; index < recovered.length; index++) {
            recovered[index] = (byte) (keyPartA[index] ^ keyPartB[index]);
        }

        return recovered;
    }

    public static void warmUp() { }

    private static void verifyJarSignatures() throws Exception {
        final String jarPath = locateJarPath();
        if (jarPath == null) throw new IllegalArgumentException();

        try (JarFile jar = new JarFile(jarPath, true)) {
            // An entry's signers are only available once its stream has been read completely.
            final byte[] buffer = new byte[8192];
            int verified = 0;

            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                final JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
                    continue;
                }

                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) { }
                }

                if (!isEntrySigned(entry)) {
                    throw new IllegalArgumentException();
                }
                verified++;
            }

            if (verified == 0) throw new IllegalArgumentException();
        }
    }

    /** True only if {@code entry}'s signer certificate's public-key hash matches the pinned build key. */
    private static boolean isEntrySigned(final JarEntry entry) throws Exception {
        // Code signers take precedence over the entry's plain certificates.
        final CodeSigner[] signers = entry.getCodeSigners();
        if (signers != null && signers.length > 0) {
            for (final CodeSigner signer : signers) {
                final X509Certificate certificate = signerCertificate(signer);
                if (certificate != null && matchesPinnedKey(certificate)) return true;
            }
            return false;
        }

        final Certificate[] certificates = entry.getCertificates();
        if (certificates == null || certificates.length == 0) return false;
        for (final Certificate certificate : certificates) {
            if (certificate instanceof X509Certificate
                    && matchesPinnedKey((X509Certificate) certificate)) return true;
        }
        return false;
    }

    /** Signer certificate (index 0) of a CodeSigner's certificate path. */
    private static X509Certificate signerCertificate(final CodeSigner signer) {
        if (signer == null) return null;
        final CertPath path = signer.getSignerCertPath();
        if (path == null) return null;
        final List<? extends Certificate> certificates = path.getCertificates();
        if (certificates == null || certificates.isEmpty()) return null;
        final Certificate leaf = certificates.get(0);
        return leaf instanceof X509Certificate ? (X509Certificate) leaf : null;
    }

    private static boolean matchesPinnedKey(final X509Certificate certificate) throws Exception {
        final byte[] publicKeyBytes = certificate.getPublicKey().getEncoded();
        final MessageDigest digest = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit(""));
        final byte[] hashBytes = digest.digest(publicKeyBytes);

        return MessageDigest.isEqual(hashBytes, recoverPinnedKeyHash());
    }

    private static String locateJarPath() {
        final ProtectionDomain domain = JarSignatureVerifier.class.getProtectionDomain();
        if (domain == null || domain.getCodeSource() == null
                || domain.getCodeSource().getLocation() == null) return null;

        String location = domain.getCodeSource().getLocation().toString();
        // Strips the URL prefix and the nested "!/" entry path down to the file system path.
        if (location.startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) location = location.substring(4);
        final int entryMarker = location.indexOf("!/");
        if (entryMarker >= 0) location = location.substring(0, entryMarker);

        try {
            return new File(new URI(location)).getPath();
        } catch (Exception e) {
            return null;
        }
    }
}
