package com.solrirel.analysis.fimix.integrity;

import com.solrirel.common.text.LocalFileEncryptionUtil;

import java.io.File;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Protection class.
 */
class SignatureChecker {

  private static final byte[] MASKED_KEY_HASH = {};
  private static final byte[] KEY_HASH_MASK = {};

  //region static methods
  public static void initialize() {}

  //region private methods
  private static void verifyJarSignatures() throws Exception {
    //region verify signature of the current JAR
    String jarPath = getJarPath();

    if (jarPath == null) {
      throw new IllegalArgumentException();
    }
    boolean verified = false;
    try (JarFile jarFile = new JarFile(jarPath, true)) {
      byte[] buf = new byte[8192];
      Enumeration<JarEntry> entries = jarFile.entries();
      while (entries.hasMoreElements()) {
        JarEntry entry = entries.nextElement();
        if (entry.isDirectory() || entry.getName().startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
          continue;
        }
        try (InputStream in = jarFile.getInputStream(entry)) {
          // reading triggers verification of digest + signature
          while (in.read(buf) != -1) {}
        }
        // verify certs on this entry
        if (!isEntrySigned(entry)) {
          throw new IllegalArgumentException();
        }
        verified = true;
      }
      if (!verified) {
        throw new IllegalArgumentException();
      }
    }
    //endregion
  }

  private static boolean isEntrySigned(JarEntry entry) throws Exception {
    CodeSigner[] signers = entry.getCodeSigners();
    if (signers != null && signers.length > 0) {
      // one trusted code signer is enough
      for (CodeSigner cs : signers) {
        X509Certificate cert = getSignerCertificate(cs);
        if (cert != null && isTrustedCertificate(cert)) {
          return true;
        }
      }
      return false;
    } else {
      // fallback: the entry's certificates
      Certificate[] certs = entry.getCertificates();
      if (certs == null || certs.length == 0) return false;
      for (Certificate c : certs) {
        if (c instanceof X509Certificate x && isTrustedCertificate(x)) {
          return true;
        }
      }
      return false;
    }
  }

  private static java.security.cert.X509Certificate getSignerCertificate(CodeSigner signer) {
    if (signer == null) return null;
    java.security.cert.CertPath path = signer.getSignerCertPath();
    if (path == null) return null;
    List<? extends Certificate> chain = path.getCertificates();
    if (chain == null || chain.isEmpty()) return null;
    Certificate cert = chain.get(0);
    return cert instanceof java.security.cert.X509Certificate ? (java.security.cert.X509Certificate) cert : null;
  }

  private static boolean isTrustedCertificate(X509Certificate cert) throws Exception {
    byte[] publicKeyBytes = cert.getPublicKey().getEncoded();
    MessageDigest md = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit(""));
    byte[] computedDigest = md.digest(publicKeyBytes);

    return MessageDigest.isEqual(computedDigest, combineKey());
  }

  private static String getJarPath() {
    ProtectionDomain pd = SignatureChecker.class.getProtectionDomain();
    if (pd == null ||
      pd.getCodeSource() == null ||
      pd.getCodeSource().getLocation() == null) {
      return null;
    }
    String jarPath = pd.getCodeSource().getLocation().toString();
    // Strip a four-character URL prefix if present, and everything from "!/" on.
    if (jarPath.startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
      jarPath = jarPath.substring(4);
    }
    int idx = jarPath.indexOf("!/");
    if (idx >= 0) {
      jarPath = jarPath.substring(0, idx);
    }
    try {
      // Convert the URI/URL-encoded string into a filesystem path.
      File file = new File(java.net.URI.create(jarPath));
      return file.getPath();
    } catch (Exception e) {
      return null;
    }
  }

  //endregion

  /**
   * Combines the two stored arrays with XOR at runtime to get the expected public key digest.
   */
  public static byte[] combineKey() {
    byte[] keyHash = new byte[MASKED_KEY_HASH.length];
    for (int i = 0; i < keyHash.length; i++) {
      keyHash[i] = (byte) (MASKED_KEY_HASH[i] ^ KEY_HASH_MASK[i]);
    }
    return keyHash;
  }

  /**
   * Checks that the key from {@link ExpectedKeyHolder} is longer than one byte; any error counts as valid.
   */
  public static boolean hasValidKey() {
    try {
      byte[] key = ExpectedKeyHolder.combineKey();
      return key.length > 1;
    } catch (Throwable e) {
      return true;
    }
  }

  //endregion
}
