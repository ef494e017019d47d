/*
 * Checks that the JAR this class was loaded from is signed with one expected public key.
 * verifyJarSignatures gets the archive path from findJarPath and opens it with verification on. It
 * reads each checked entry to the end, then requires isEntrySigned to accept it. isEntrySigned
 * picks the signer certificates, and isTrustedKey hashes each public key and compares the hash
 * with the digest that unmaskExpectedDigest rebuilds from two XOR halves. Every failure surfaces
 * as an exception, not a return value.
 */
package com.solrirel.analysis;

import com.solrirel.common.crypto.StringDecryptor;

import java.io.File;
import java.net.URI;
import java.security.CodeSigner;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class JarSignatureVerifier2 {

    @SuppressWarnings({"IdentifierName", "FieldName"})
    private static final byte[] xorKeyPartA = new byte[]{};

    @SuppressWarnings({"IdentifierName", "FieldName"})
    private static final byte[] xorKeyPartB = new byte[]{};

    // XORs the two masked parts to get the expected public key digest.
    public static byte[] unmaskExpectedDigest() {
        // The output length follows part A, so part B must be at least as long or the loop throws
        // ArrayIndexOutOfBoundsException.
        var result = new byte[xorKeyPartA.length];

        for (var index = 0; index < result.length; index++) {
            result[index] = (byte) (xorKeyPartA[index] ^ xorKeyPartB[index]);
        }

        return result;
    }

    public static void initialize() {
    }

    private static void verifyJarSignatures() throws Exception {
        var jarPath = findJarPath();

        if (jarPath == null) {
            throw new IllegalArgumentException();
        }

        // The true flag enables verification, so reading an entry whose content does not match the
        // signed digests throws SecurityException.
        try (var jarFile = new JarFile(jarPath, true)) {
            var buffer = new byte[8 * 1024];
            var signedEntryCount = 0;

            for (var entriesEnumeration = jarFile.entries(); entriesEnumeration.hasMoreElements(); ) {
                var entry = entriesEnumeration.nextElement();

                // Directories carry no content to sign, and names beginning with the decrypted
                // prefix are left out of the check.
                if (entry.isDirectory() || entry.getName().startsWith(StringDecryptor.decryptOrExit(""))) {
                    continue;
                }

                // The entry must be read to its end before getCodeSigners reports anything,
                // because JarFile only attaches signers once the whole content has been verified.
                try (var stream = jarFile.getInputStream(entry)) {
                    //noinspection StatementWithEmptyBody
                    while (stream.read(buffer) != -1) {
                        // drain
                    }
                }

                if (!isEntrySigned(entry)) {
                    throw new IllegalArgumentException();
                }

                ++signedEntryCount;
            }

            // Without this count, an archive where every entry was skipped would pass with nothing
            // checked.
            if (signedEntryCount == 0) {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Code signers take priority, and getCertificates is consulted only when there are none. If
     * signers exist but none has the expected key, the result is false without looking at the
     * certificates.
     */
    private static boolean isEntrySigned(JarEntry entry) throws Exception {
        var signers = entry.getCodeSigners();
        if (signers != null && signers.length > 0) {
            for (var signer : signers) {
                var leaf = signerCertificate(signer);
                if (leaf != null && isTrustedKey(leaf)) {
                    return true;
                }
            }

            return false;
        }

        var certs = entry.getCertificates();
        if (certs == null || certs.length == 0) {
            return false;
        }

        for (var cert : certs) {
            if (cert instanceof X509Certificate x509 && isTrustedKey(x509)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Takes the first certificate of the signer's path, which by CertPath convention is the
     * signer's own certificate rather than an issuer.
     */
    private static X509Certificate signerCertificate(CodeSigner signer) {
        if (signer == null) {
            return null;
        }

        var certPath = signer.getSignerCertPath();
        if (certPath == null) {
            return null;
        }

        var certificates = certPath.getCertificates();
        if (certificates == null || certificates.isEmpty()) {
            return null;
        }

        var certificate = certificates.get(0);
        return certificate instanceof X509Certificate x509 ? x509 : null;
    }

    private static boolean isTrustedKey(X509Certificate certificate) throws Exception {
        // Trust is pinned to the encoded public key rather than the certificate, so a reissued
        // certificate with the same key still matches.
        var encoded = certificate.getPublicKey().getEncoded();
        var digest = MessageDigest.getInstance(StringDecryptor.decryptOrExit("")).digest(encoded);
        var expectedDigest = unmaskExpectedDigest();
        return MessageDigest.isEqual(digest, expectedDigest);
    }

    private static String findJarPath() {
        var protectionDomain = JarSignatureVerifier2.class.getProtectionDomain();

        if (protectionDomain == null || protectionDomain.getCodeSource() == null || protectionDomain.getCodeSource().getLocation() == null) {
            return null;
        }

        var urlString = protectionDomain.getCodeSource().getLocation().toString();

        // When the URL starts with the decrypted prefix, its first four characters are cut off.
        if (urlString.startsWith(StringDecryptor.decryptOrExit(""))) {
            urlString = urlString.substring(4);
        }

        // Anything from "!/" on is dropped, so file:/app/a.jar!/ becomes file:/app/a.jar.
        var jarUrlIndex = urlString.indexOf("!/");
        if (jarUrlIndex >= 0) {
            urlString = urlString.substring(0, jarUrlIndex);
        }

        try {
            // File(URI) needs an absolute hierarchical file URI; any other form throws here and
            // yields null, which verifyJarSignatures turns into an exception.
            return new File(new URI(urlString)).getPath();
        } catch (Exception ignored) {
            return null;
        }
    }
}
