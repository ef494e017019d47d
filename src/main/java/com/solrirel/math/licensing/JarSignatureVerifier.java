/*
 * Confirms that the jar this class was loaded from is signed by one expected key. verifyJar finds
 * the file through jarPath, opens it with verification on and drains each checked entry so its
 * signers become known. It then asks entryIsTrusted, which checks each signer through
 * matchesSignerKey: a digest of the signer's public key is compared with
 * SignerKeys.publicKeyHash(). An untrusted entry, a missing path or a jar with no checked entries
 * ends in IllegalArgumentException. The two find methods resolve public static void methods by
 * reflection and give null on any failure.
 */
package com.solrirel.math.licensing;

import com.solrirel.common.text.LocalFileEncryptionUtil;

import java.io.File;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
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

    public static void warmUp() {}

    /**
     * Resolves a public static, no-argument void method whose class and method names come from
     * decrypted strings. Any Throwable, from a missing class to a denied lookup, yields null, so
     * callers must check before invoking.
     */
    private static MethodHandle findNoArgMethod() {
        try {
            final Class<?> tgt = Class.forName(LocalFileEncryptionUtil.decryptOrExit(""));
            return MethodHandles.publicLookup().findStatic(tgt,
                    LocalFileEncryptionUtil.decryptOrExit(""),
                    MethodType.methodType(void.class));
        } catch (final Throwable t) { return null; }
    }

    /**
     * Same lookup as findNoArgMethod, but the method must take exactly one int parameter.
     */
    private static MethodHandle findIntArgMethod() {
        try {
            final Class<?> tgt = Class.forName(LocalFileEncryptionUtil.decryptOrExit(""));
            return MethodHandles.publicLookup().findStatic(tgt,
                    LocalFileEncryptionUtil.decryptOrExit(""),
                    MethodType.methodType(void.class, int.class));
        } catch (final Throwable t) { return null; }
    }

    private static void verifyJar() throws Exception {
        final String jarFile = jarPath();
        if (jarFile == null) throw new java.lang.IllegalArgumentException();
        // The true flag makes JarFile check each entry's digest while it is read, so a tampered
        // entry throws during the draining loop below.
        try (final JarFile j = new JarFile(jarFile, true)) {
            final byte[] buf = new byte[8192];
            int verified = 0;
            final Enumeration<JarEntry> entries = j.entries();
            while (entries.hasMoreElements()) {
                final JarEntry e = entries.nextElement();
                if (e.isDirectory()) continue;
                // Entries under this decrypted name prefix are skipped and not counted toward
                // verified.
                if (e.getName().startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) continue;
                // Entries must be read fully before their signers are available
                try (final InputStream in = j.getInputStream(e)) {
                    while (in.read(buf) != -1) {}
                }
                // One untrusted entry fails the whole jar; there is no partial acceptance.
                if (!entryIsTrusted(e)) throw new java.lang.IllegalArgumentException();
                verified++;
            }
            // Guards against a jar in which every entry was a directory or skipped, which would
            // otherwise pass with nothing checked.
            if (verified == 0) throw new java.lang.IllegalArgumentException();
        }
    }

    /**
     * When the entry has code signers, only they are checked and the certificate array is ignored;
     * one matching signer is enough. An entry with neither signers nor certificates returns false.
     */
    private static boolean entryIsTrusted(JarEntry entry) throws Exception {
        final CodeSigner[] signers = entry.getCodeSigners();
        if (signers != null && signers.length > 0) {
            for (CodeSigner s : signers) {
                final X509Certificate c = signerCertificate(s);
                if (c != null && matchesSignerKey(c)) return true;
            }
            return false;
        }
        final Certificate[] certs = entry.getCertificates();
        if (certs == null || certs.length == 0) return false;
        for (Certificate cert : certs) {
            if (cert instanceof X509Certificate && matchesSignerKey((X509Certificate) cert)) return true;
        }
        return false;
    }

    private static X509Certificate signerCertificate(CodeSigner signer) {
        if (signer == null) return null;
        final CertPath path = signer.getSignerCertPath();
        if (path == null) return null;
        final List<? extends Certificate> chain = path.getCertificates();
        if (chain == null || chain.isEmpty()) return null;
        final Certificate first = chain.get(0);
        return first instanceof X509Certificate ? (X509Certificate) first : null;
    }

    /**
     * Hashes the DER encoding of the public key with a decrypted digest name and compares the
     * hashes in constant time. Only the key decides the match, not the certificate's validity
     * dates or other fields.
     */
    private static boolean matchesSignerKey(X509Certificate c) throws Exception {
        final byte[] derKey = c.getPublicKey().getEncoded();
        final byte[] hash = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit("")).digest(derKey);
        return MessageDigest.isEqual(hash, SignerKeys.publicKeyHash());
    }

    /**
     * Same conversion as CertificateUtils.jarLocation: prefix strip, cut at "!/", then URI to file
     * path, with null for any missing piece or a bad URI.
     */
    private static String jarPath() {
        final ProtectionDomain pd = JarSignatureVerifier.class.getProtectionDomain();
        if (pd == null || pd.getCodeSource() == null || pd.getCodeSource().getLocation() == null) return null;
        String loc = pd.getCodeSource().getLocation().toString();
        if (loc.startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
            loc = loc.substring(4);
        }
        final int bang = loc.indexOf("!/");
        if (bang >= 0) loc = loc.substring(0, bang);
        try {
            return new File(new URI(loc)).getPath();
        } catch (final Exception e) {
            return null;
        }
    }
}
