/*
 * Confirms that the jar holding this class is signed by an expected key. It finds the jar from the
 * class's code source, opens it with verification on, reads each entry that is not skipped to its
 * end, and requires that entry to carry a signer whose certificate's public key digests to the
 * value from PublicKeyHolder. verifyJarSignatures drives the check: it calls getJarLocation, then
 * isEntrySigned for each entry, which relies on getCertificateFromSigner and isTrustedCertificate.
 * A missing location, an unsigned entry or an archive with no checked entries ends in
 * IllegalArgumentException. The two handle finders look up public static void methods by decoded
 * class and method names and yield null on any failure.
 */
package com.solrirel.analysis.integrity4;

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

import com.solrirel.common.Common;

class JarSignatureVerifier {
    public static void probe() {
    }

    /**
     * Resolves a static void method with no parameters on a class loaded by decoded name, using
     * the public lookup. A missing class, a missing or non-public method, or a failed decode all
     * end in null rather than an exception.
     */
    private static MethodHandle findNoArgHandle() {
        try {
            Class<?> CLS = Class.forName(Common.LocalFileEncryptionUtil.decryptOrExit(""));
            return MethodHandles.publicLookup().findStatic(CLS, Common.LocalFileEncryptionUtil.decryptOrExit(""), MethodType.methodType(void.class));
        } catch (Throwable _t) {
            return null;
        }
    }

    /**
     * Same lookup as findNoArgHandle, but for a static void method that takes one int.
     */
    private static MethodHandle findIntArgHandle() {
        try {
            Class<?> CLS = Class.forName(Common.LocalFileEncryptionUtil.decryptOrExit(""));
            return MethodHandles.publicLookup().findStatic(CLS, Common.LocalFileEncryptionUtil.decryptOrExit(""), MethodType.methodType(void.class, int.class));
        } catch (Throwable _t) {
            return null;
        }
    }

    /**
     * Fails with IllegalArgumentException when the jar cannot be located, when a checked entry
     * lacks a trusted signer, or when nothing was checked at all. A jar holding only directories
     * and skipped entries therefore fails too, and errors from opening or reading the jar
     * propagate.
     */
    private static void verifyJarSignatures() throws Exception {
        String jarPath = getJarLocation();
        if (jarPath == null) {
            throw new IllegalArgumentException();
        }

        // Passing true makes JarFile verify signatures as entries are read; without it
        // getCodeSigners would stay null for every entry.
        try (JarFile jarFile = new JarFile(jarPath, true)) {
            byte[] buffer = new byte[8192];
            int signedEntryCount = 0;
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // Entries whose name starts with the decoded prefix are neither checked nor
                // counted.
                if (entry.isDirectory() || entry.getName().startsWith(Common.LocalFileEncryptionUtil.decryptOrExit(""))) {
                    continue;
                }

                // Entries must be read fully before their signers are available
                try (InputStream ins = jarFile.getInputStream(entry)) {
                    // The bytes read are thrown away; only reaching the end of the stream matters
                    // here.
                    while (ins.read(buffer) != -1) {
                    }
                }

                if (!isEntrySigned(entry)) {
                    throw new IllegalArgumentException();
                }
                ++signedEntryCount;
            }
            // An archive with no checked entries is treated as a failure rather than as vacuously
            // valid.
            if (signedEntryCount == 0) {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * When code signers exist, the answer rests on them alone, and the certificate array is
     * consulted only when there are none. One trusted X.509 certificate is enough to return true.
     */
    private static boolean isEntrySigned(JarEntry entry) throws Exception {
        CodeSigner[] codeSigners = entry.getCodeSigners();
        if (codeSigners != null && codeSigners.length > 0) {
            for (CodeSigner codeSigner : codeSigners) {
                X509Certificate cert = getCertificateFromSigner(codeSigner);
                if (cert != null && isTrustedCertificate(cert)) {
                    return true;
                }
            }
            return false;
        }

        // getCertificates returns the certificates of all signer chains, so here any certificate
        // in a chain may match. The signer path above inspects only the first certificate of each
        // chain.
        Certificate[] certs = entry.getCertificates();
        if (certs == null || certs.length == 0) {
            return false;
        }

        for (Certificate cert : certs) {
            if (cert instanceof X509Certificate x509 && isTrustedCertificate(x509)) {
                return true;
            }
        }

        return false;
    }

    /**
     * In a CertPath the first certificate is the signer's own. A null signer, a null path, an
     * empty list or a non-X.509 certificate all give null.
     */
    private static X509Certificate getCertificateFromSigner(CodeSigner codeSigner) {
        if (codeSigner == null) {
            return null;
        }

        CertPath certPath = codeSigner.getSignerCertPath();
        if (certPath == null) {
            return null;
        }

        List<? extends Certificate> certs = certPath.getCertificates();
        if (certs == null || certs.isEmpty()) {
            return null;
        }

        Certificate cert = certs.get(0);
        return cert instanceof X509Certificate ? (X509Certificate) cert : null;
    }

    /**
     * Only a digest of the encoded public key is compared, so a reissued certificate for the same
     * key still matches. MessageDigest.isEqual compares the arrays without stopping at the first
     * differing byte.
     */
    private static boolean isTrustedCertificate(X509Certificate cert) throws Exception {
        byte[] publicKeyXs = cert.getPublicKey().getEncoded();
        byte[] publicKey = MessageDigest.getInstance(Common.LocalFileEncryptionUtil.decryptOrExit("")).digest(publicKeyXs);
        return MessageDigest.isEqual(publicKey, PublicKeyHolder.getExpectedKeyDigest());
    }

    /**
     * Returns a file-system path, or null when the code source or its location is missing or the
     * URL cannot become a file.
     */
    private static String getJarLocation() {
        ProtectionDomain pd = JarSignatureVerifier.class.getProtectionDomain();
        if (pd == null || pd.getCodeSource() == null || pd.getCodeSource().getLocation() == null) {
            return null;
        }

        String path = pd.getCodeSource().getLocation().toString();
        // Drop the four-character URL prefix if present
        if (path.startsWith(Common.LocalFileEncryptionUtil.decryptOrExit(""))) {
            path = path.substring(4);
        }

        // Strip the internal jar path if it exists
        int separatorIndex = path.indexOf("!/");
        // For 'file:/app/x.jar!/com/' the index is 15, and the path becomes 'file:/app/x.jar'.
        if (separatorIndex >= 0) {
            path = path.substring(0, separatorIndex);
        }

        // Convert the URL to a file path
        try {
            // File(URI) accepts only absolute, hierarchical file URIs and decodes escapes such as
            // %20. A malformed URI or another scheme throws, and the catch turns that into null.
            return new File(new URI(path)).getPath();
        } catch (Exception e) {
            return null;
        }
    }
}
