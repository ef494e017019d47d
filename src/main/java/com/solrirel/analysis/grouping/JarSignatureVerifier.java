/*
 * Confirms that every non-directory entry of the JAR holding this class, apart from names with one
 * skipped prefix, carries a signer whose public-key digest equals a value built from two masks.
 * The check finds the JAR through the class's code source, opens it with verification on, and
 * reads each entry fully so the JarFile can attach its signers. The check passes only if every
 * such entry matches, and at least one entry must be checked.
 */
package com.solrirel.analysis.grouping;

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
 * Checks that the entries of the JAR containing this class are signed by a certificate whose public key
 * digest matches the expected value.
 */
class JarSignatureVerifier {

    private static final byte[] digestMaskA = {};
    private static final byte[] digestMaskB = {};
    public static byte[] expectedDigest() {
        // Each byte is the XOR of the same position in both masks; the length comes from the first
        // mask, so the second must be at least as long or indexing throws.
        byte[] composite = new byte[digestMaskA.length];
        for (int i = 0; i < composite.length; i++) {
            composite[i] = (byte) (digestMaskA[i] ^ digestMaskB[i]);
        }
        return composite;
    }

    public static void noOp() {}

    /** Validates signed JAR entries; throws when an entry is not signed by the expected certificate. */
    private static void verifyJarEntries() throws Exception {
        String jarPath = locateJarPath();
        if (jarPath == null) {
            throw new IllegalArgumentException();
        }

        // Passing true asks JarFile to verify signatures, which is what fills in the signer data
        // read later.
        try (JarFile jarFile = new JarFile(jarPath, true)) {
            // One buffer is reused for every entry, since only the act of reading matters and the
            // bytes are discarded.
            byte[] sink = new byte[8192];
            int verifiedEntries = 0;

            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName();
                if (name.startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
                    continue;
                }
                // The entry must be read completely before its signers are available.
                try (InputStream is = jarFile.getInputStream(entry)) {
                    while (is.read(sink) != -1) {
                    }
                }
                // An entry with no matching signer aborts the whole check instead of being
                // skipped.
                if (!entryIsTrusted(entry)) {
                    throw new IllegalArgumentException();
                }
                verifiedEntries++;
            }

            // A JAR in which every entry was skipped or was a directory is rejected rather than
            // passing with nothing checked.
            if (verifiedEntries == 0) {
                throw new IllegalArgumentException();
            }
        }
    }

    private static boolean entryIsTrusted(JarEntry entry) throws Exception {
        CodeSigner[] signers = entry.getCodeSigners();
        // When code signers are present, only their certificates are considered; the plain
        // certificate array is a fallback used only when no signers exist.
        if (signers != null && signers.length > 0) {
            for (CodeSigner signer : signers) {
                X509Certificate certificate = signerCertificate(signer);
                if (certificate != null && certificateIsTrusted(certificate)) {
                    return true;
                }
            }
            return false;
        }

        Certificate[] certificates = entry.getCertificates();
        if (certificates == null || certificates.length == 0) {
            return false;
        }
        for (Certificate certificate : certificates) {
            if (certificate instanceof X509Certificate && certificateIsTrusted((X509Certificate) certificate)) {
                return true;
            }
        }
        return false;
    }

    private static X509Certificate signerCertificate(CodeSigner signer) {
        if (signer == null) {
            return null;
        }
        CertPath certPath = signer.getSignerCertPath();
        if (certPath == null) {
            return null;
        }
        List<? extends Certificate> certList = certPath.getCertificates();
        if (certList == null || certList.isEmpty()) {
            return null;
        }
        // A CertPath lists the signer's own certificate first, so only that one is checked, not
        // the issuers above it.
        Certificate first = certList.get(0);
        return first instanceof X509Certificate ? (X509Certificate) first : null;
    }

    private static boolean certificateIsTrusted(X509Certificate certificate) throws Exception {
        byte[] publicKeyEncoded = certificate.getPublicKey().getEncoded();
        MessageDigest digest = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit(""));
        byte[] actual = digest.digest(publicKeyEncoded);
        byte[] expected = expectedDigest();
        // isEqual compares in time independent of where the arrays differ, and arrays of different
        // lengths never match.
        return MessageDigest.isEqual(actual, expected);
    }

    private static String locateJarPath() {
        ProtectionDomain pd = JarSignatureVerifier.class.getProtectionDomain();
        if (pd == null || pd.getCodeSource() == null || pd.getCodeSource().getLocation() == null) {
            return null;
        }
        String location = pd.getCodeSource().getLocation().toString();
        if (location.startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
            location = location.substring(4);
        }
        // The "!/" separator in a JAR URL divides the archive location from a path inside it, so
        // everything after it is dropped.
        int separator = location.indexOf("!/");
        if (separator >= 0) {
            location = location.substring(0, separator);
        }
        try {
            // A location that is not a valid file URI yields null, which makes the entry check
            // fail.
            return new File(new URI(location)).getPath();
        } catch (Exception ignored) {
            return null;
        }
    }
}
