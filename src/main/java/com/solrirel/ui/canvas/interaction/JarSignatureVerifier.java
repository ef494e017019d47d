/*
 * Checks that the jar holding this class is signed with one pinned key. verifyJarSignatures finds
 * the jar through getJarPath and reads every non-directory entry outside an excluded name prefix,
 * so that JarFile verifies it. It then asks isEntrySigned whether any signer's public key hashes
 * to the digest that combineKeyParts builds. matchesPinnedKey joins the two by digesting the
 * certificate's encoded public key and comparing the result with MessageDigest.isEqual.
 */
package com.solrirel.ui.canvas.interaction;

import com.solrirel.common.text.LocalFileEncryptionUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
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

    private static final byte[] maskPartA = new byte[] {};

    private static final byte[] maskPartB = new byte[] {};

    /**
     * XORs the two mask parts into the pinned key digest.
     */
    public static byte[] combineKeyParts() {
        // The result length follows maskPartA, so maskPartB must be at least as long or indexing
        // throws ArrayIndexOutOfBoundsException; with A = {0x0F} and B = {0xF0} the single output
        // byte is 0xFF.
        byte[] keyMaterial = new byte[maskPartA.length];
        for (int i = 0; i < keyMaterial.length; i++) {
            keyMaterial[i] = (byte) (maskPartA[i] ^ maskPartB[i]);
        }
        return keyMaterial;
    }

    /**
     * Checks the key material of {@link KeyMaterial}.
     *
     * @return Whether the key material is longer than one byte; true on any error.
     */
    public static boolean isKeyInvalid() {
        try {
            // The length comes from KeyMaterial.combineKeyParts, not from this class's method, and
            // any exception or error it raises turns into a true result.
            return KeyMaterial.combineKeyParts().length > 1;
        } catch (Throwable th) {
            return true;
        }
    }

    public static void prepare() {
    }

    /**
     * Verifies the signature of the jar.
     */
    private static void verifyJarSignatures() throws Exception {
        String jarPath = getJarPath();
        if (jarPath == null)
            throw new IllegalArgumentException();
        // Opening with verify set to true makes JarFile check each entry's digest against the
        // signed manifest while the entry is read, so a tampered entry raises a SecurityException
        // from the read loop and it propagates out.
        try (JarFile jarFile = new JarFile(jarPath, true)) {
            byte[] buffer = new byte[8 * 1024];
            int verifiedFiles = 0;
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // Directories carry no signers, and names starting with the decrypted prefix are
                // skipped, so neither can fail the check or count toward verifiedFiles.
                if (entry.isDirectory() || entry.getName().startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
                    continue;
                }
                // Entries must be read fully before their signers are known
                try (InputStream in = jarFile.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                        // discard
                    }
                }
                if (!isEntrySigned(entry)) {
                    throw new IllegalArgumentException();
                }
                verifiedFiles++;
            }
            // Without this, a jar whose entries were all skipped would pass with nothing checked.
            if (verifiedFiles == 0)
                throw new IllegalArgumentException();
        }
    }

    /**
     * Verifies the signature of a specific jar entry.
     */
    private static boolean isEntrySigned(JarEntry jarEntry) throws Exception{
        // When getCodeSigners reports any signers, the decision rests on them alone and
        // getCertificates is never consulted.
        CodeSigner[] codeSigners = jarEntry.getCodeSigners();
        if (codeSigners != null && codeSigners.length > 0) {
            for (CodeSigner codeSigner : codeSigners) {
                X509Certificate cert = getSignerCertificate(codeSigner);
                if (cert != null && matchesPinnedKey(cert)) {
                    return true;
                }
            }
            return false;
        }
        // getCertificates gives a flat array that can hold chain certificates as well as signer
        // ones, so each X509 entry is tested and other certificate types are passed over.
        Certificate[] certificates = jarEntry.getCertificates();
        if (certificates == null || certificates.length == 0) {
            return false;
        }
        for (Certificate certificate : certificates) {
            if (certificate instanceof X509Certificate x509) {
                if (matchesPinnedKey(x509)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gets the signer certificate of the jar entry.
     */
    private static X509Certificate getSignerCertificate(CodeSigner codeSigner) {
        if (codeSigner == null) {
            return null;
        }

        CertPath signerCertPath = codeSigner.getSignerCertPath();
        if (signerCertPath == null) {
            return null;
        }

        List<? extends Certificate> path = signerCertPath.getCertificates();
        if (path == null || path.isEmpty()) {
            return null;
        }

        // Index 0 of a CertPath is the target certificate, with its issuers after it, so only the
        // signer's own key is compared.
        Certificate signer = path.get(0);
        if (!(signer instanceof X509Certificate x509)) {
            return null;
        }

        return x509;
    }

    /**
     * Verifies that the public key matches the pinned key.
     */
    private static boolean matchesPinnedKey(X509Certificate certificate) throws Exception {
        byte[] publicKey = certificate.getPublicKey().getEncoded();
        // The algorithm name is decrypted at run time, and its digest length must equal the
        // combineKeyParts length for MessageDigest.isEqual to return true.
        MessageDigest digest = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit(""));
        return MessageDigest.isEqual(digest.digest(publicKey), combineKeyParts());
    }

    /**
     * Gets the jar path of the protection domain.
     *
     * @return The path of the jar.
     */
    private static String getJarPath() {
        // The class's own protection domain is used, so the jar checked is whichever one this
        // class was loaded from.
        ProtectionDomain protectionDomain = JarSignatureVerifier.class.getProtectionDomain();
        // CodeSource or its location might be null
        if (protectionDomain == null || protectionDomain.getCodeSource() == null || protectionDomain.getCodeSource().getLocation() == null)
            return null;
        URL jar = protectionDomain.getCodeSource().getLocation();
        String jarURL = jar.toString();
        // When the decrypted prefix matches, exactly four characters are cut, so that prefix is
        // taken to be four characters long.
        if (jarURL.startsWith(LocalFileEncryptionUtil.decryptOrExit("")))
            jarURL = jarURL.substring(4);
        // Anything from "!/" on names a path inside the archive, so "file:/a/app.jar!/x/" becomes
        // "file:/a/app.jar".
        int jarEnd = jarURL.indexOf("!/");
        if (jarEnd >= 0)
            jarURL = jarURL.substring(0, jarEnd);
        try {
            // Going through URI decodes escapes such as %20; a non-absolute or non-file URI makes
            // the File constructor throw, which becomes a null return.
            return new File(new URI(jarURL)).getPath();
        } catch (Exception e) {
            return null;
        }
    }
}
