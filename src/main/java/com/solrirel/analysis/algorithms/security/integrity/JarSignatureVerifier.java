/*
 * Checks that the JAR holding this class is signed, entry by entry, by a certificate whose public
 * key digest matches an expected value. verifyJarSignatures gets the archive path from getJarPath
 * and opens the archive with verification on. It reads each non-directory entry that is not under
 * an excluded prefix all the way through, then asks isEntrySigned to accept it. Any entry that is
 * not accepted, or an archive with no accepted entries, raises IllegalArgumentException.
 * isEntrySigned takes signer certificates through signerCertificate and compares each key with
 * expectedPublicKeyHash through matchesTrustedKey.
 */
package com.solrirel.analysis.algorithms.security.integrity;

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
 * JAR 数字签名验证器。
 */
class JarSignatureVerifier {

    // 两部分按字节异或得到期望的公钥摘要
    private static final byte[] KEY_PART_A = {};
    private static final byte[] KEY_PART_B = {};

    /**
     * Rebuilds the expected digest by XOR-ing the two parts byte by byte, for example 0x0F ^ 0xF0
     * gives 0xFF. The result length follows KEY_PART_A, so KEY_PART_B must be at least as long or
     * the indexing throws.
     */
    public static byte[] expectedPublicKeyHash() {
        byte[] result = new byte[KEY_PART_A.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (KEY_PART_A[i] ^ KEY_PART_B[i]);
        }
        return result;
    }

    public static boolean isHashUnavailable() {
        // Any failure while fetching the digest, errors included, yields true instead of
        // propagating.
        try { return IntegrityKeys.expectedDigest().length > 1; }
        catch (Throwable t) { return true; }
    }

    public static void init() {}

    // ========================================================================
    private static void verifyJarSignatures() throws Exception {
        String jarPath = getJarPath();
        if (jarPath == null) {
            throw new IllegalArgumentException();
        }

        // The second argument turns on signature verification, so JarFile checks each entry's
        // digest as the entry is read.
        try (JarFile jar = new JarFile(jarPath, true)) {
            int signedCount = 0;
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) continue;

                // 条目须完整读取后才能取得签名信息
                try (InputStream in = jar.getInputStream(entry)) {
                    // Reading to the end is what triggers verification. An entry whose content
                    // does not match its signed digest makes the read throw SecurityException,
                    // which propagates out of verifyJarSignatures.
                    while (in.read(buffer) != -1) { /* drain */ }
                }

                if (!isEntrySigned(entry)) {
                    throw new IllegalArgumentException();
                }
                signedCount++;
            }
            // Stops an archive from passing vacuously when every entry was skipped, for example
            // one holding only directories and excluded paths.
            if (signedCount == 0) {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Prefers CodeSigner chains and falls back to the flat certificate array only when the entry
     * reports no signers. If signers exist but none of them match, it returns false without trying
     * the fallback.
     */
    private static boolean isEntrySigned(JarEntry entry) throws Exception {
        CodeSigner[] signers = entry.getCodeSigners();
        if (signers != null && signers.length > 0) {
            for (CodeSigner signer : signers) {
                X509Certificate cert = signerCertificate(signer);
                if (cert != null && matchesTrustedKey(cert)) {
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
            if (cert instanceof X509Certificate && matchesTrustedKey((X509Certificate) cert)) {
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
        List<? extends Certificate> certificates = certPath.getCertificates();
        if (certificates == null || certificates.isEmpty()) {
            return null;
        }
        // Index 0 of a CertPath is the signer's own certificate, with its issuers after it, so
        // only the leaf key is compared.
        Certificate cert = certificates.get(0);
        return cert instanceof X509Certificate ? (X509Certificate) cert : null;
    }

    private static boolean matchesTrustedKey(X509Certificate cert) throws Exception {
        byte[] pubKeyEncoded = cert.getPublicKey().getEncoded();
        MessageDigest md = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit(""));
        // isEqual takes the same time wherever the bytes differ, and a digest whose length differs
        // from the expected one never matches.
        return MessageDigest.isEqual(md.digest(pubKeyEncoded), expectedPublicKeyHash());
    }

    private static String getJarPath() {
        ProtectionDomain pd = JarSignatureVerifier.class.getProtectionDomain();
        if (pd == null || pd.getCodeSource() == null || pd.getCodeSource().getLocation() == null) {
            return null;
        }
        String raw = pd.getCodeSource().getLocation().toString();
        // Drops the first four characters when the location starts with the configured prefix,
        // then cuts everything from "!/" on. A nested archive URL is thus reduced to the archive's
        // own URI.
        if (raw.startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) raw = raw.substring(4);
        int sep = raw.indexOf("!/"); if (sep >= 0) raw = raw.substring(0, sep);
        // A malformed URI, or one File cannot represent, throws here and comes back as null, which
        // verifyJarSignatures turns into IllegalArgumentException.
        try { return new File(new URI(raw)).getPath(); }
        catch (Exception e) {
            return null;
        }
    }
}
