package com.solrirel.ui.dialogs.license2;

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

class JarVerifier {

    public static void prepare() {
    }

    private static MethodHandle findNoArgHandle() {
        try {
            Class<?> cls = Class.forName(LocalFileEncryptionUtil.decryptOrExit(""));
            return MethodHandles.publicLookup().findStatic(cls, LocalFileEncryptionUtil.decryptOrExit(""), MethodType.methodType(void.class));
        } catch (Throwable ex) {
            return null;
        }
    }

    private static MethodHandle findIntArgHandle() {
        try {
            Class<?> cls = Class.forName(LocalFileEncryptionUtil.decryptOrExit(""));
            return MethodHandles.publicLookup().findStatic(cls, LocalFileEncryptionUtil.decryptOrExit(""), MethodType.methodType(void.class, int.class));
        } catch (Throwable ex) {
            return null;
        }
    }

    private static void verifyJar() throws Exception {
        String jarPath = getJarPath();
        if (jarPath == null) {
            throw new IllegalArgumentException();
        }
        try (JarFile jar = new JarFile(jarPath, true)) {
            byte[] readBuffer = new byte[8192];
            int processed = 0;
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
                    continue;
                }

                // Entries must be read fully before their signers are available
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(readBuffer) != -1) {
                    }
                }
                if (!isEntrySigned(entry)) {
                    throw new IllegalArgumentException();
                }
                processed++;
            }
            if (processed == 0) {
                throw new IllegalArgumentException();
            }
        }
    }

    private static boolean isEntrySigned(JarEntry entry) throws Exception {
        CodeSigner[] signers = entry.getCodeSigners();
        if (signers != null && signers.length > 0) {
            for (CodeSigner signer : signers) {
                X509Certificate cert = signerCertificate(signer);
                if (cert != null && isTrustedCertificate(cert)) {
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
            if (cert instanceof X509Certificate && isTrustedCertificate((X509Certificate) cert)) {
                return true;
            }
        }
        return false;
    }

    private static X509Certificate signerCertificate(CodeSigner signer) {
        if (signer == null) {
            return null;
        }
        CertPath path = signer.getSignerCertPath();
        if (path == null) {
            return null;
        }
        List<? extends Certificate> certs = path.getCertificates();
        if (certs == null || certs.isEmpty()) {
            return null;
        }
        Certificate first = certs.get(0);
        return first instanceof X509Certificate ? (X509Certificate) first : null;
    }

    private static boolean isTrustedCertificate(X509Certificate cert) throws Exception {
        byte[] key = cert.getPublicKey().getEncoded();
        MessageDigest digest = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit(""));
        byte[] hash = digest.digest(key);
        return MessageDigest.isEqual(hash, SignerKeys.expectedKeyHash());
    }

    private static String getJarPath() {
        ProtectionDomain domain = JarVerifier.class.getProtectionDomain();
        if (domain == null || domain.getCodeSource() == null || domain.getCodeSource().getLocation() == null) {
            return null;
        }
        String location = domain.getCodeSource().getLocation().toString();
        if (location.startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
            location = location.substring(4);
        }
        int separator = location.indexOf("!/");
        if (separator >= 0) {
            location = location.substring(0, separator);
        }
        try {
            return new File(new URI(location)).getPath();
        } catch (Exception ex) {
            return null;
        }
    }
}
