package com.solrirel.actions;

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

   public static void init() {
   }

   private static MethodHandle getMethod() {
      try {
         Class<?> clz = Class.forName(LocalFileEncryptionUtil.decryptOrExit(""));
         MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.publicLookup();
         String methodName = LocalFileEncryptionUtil.decryptOrExit("");
         return lookup.findStatic(clz, methodName, MethodType.methodType(void.class));
      } catch (Throwable t) {
      }
      return null;
   }

   private static MethodHandle getMethodInt() {
      try {
         Class<?> clz = Class.forName(LocalFileEncryptionUtil.decryptOrExit(""));
         MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.publicLookup();
         String methodName = LocalFileEncryptionUtil.decryptOrExit("");
         return lookup.findStatic(clz, methodName, MethodType.methodType(void.class,
                 int.class));
      } catch (Throwable t) {
      }
      return null;
   }

   private static void checkJar() throws Exception {

      String jarPath = getJarPath();
      if (jarPath == null) {
         throw new IllegalArgumentException();
      }

      try (JarFile jarFile = new JarFile(jarPath, true)) {
         byte[] buffer = new byte[8192];
         int count = 0;
         Enumeration<JarEntry> entries = jarFile.entries();
         while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            if (!entry.isDirectory() && !entry.getName().startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
               // The entry must be read completely before its signers are available.
               try (InputStream is = jarFile.getInputStream(entry)) {
                  while (is.read(buffer) != -1) {
                  }
               }
               if (isEntrySigned(entry)) {
                  count++;
               } else {
                  throw new IllegalArgumentException();
               }
            }
         }
         if (count == 0) {
            throw new IllegalArgumentException();
         }
      }
   }

   private static boolean isEntrySigned(JarEntry entry) throws Exception {
      CodeSigner[] codeSigners = entry.getCodeSigners();
      if (codeSigners != null && codeSigners.length > 0) {
         for (CodeSigner signer : codeSigners) {
            X509Certificate certificate = getSignerCertificate(signer);
            if (certificate != null && isTrustedCertificate(certificate)) {
               return true;
            }
         }
         return false;
      }

      Certificate[] certificates = entry.getCertificates();
      if (certificates == null || certificates.length == 0) {
         return false;
      }

      // Fallback to the entry's certificates when no code signers are available.
      for (Certificate certificate : certificates) {
         if (certificate instanceof X509Certificate && isTrustedCertificate((X509Certificate) certificate)) {
            return true;
         }
      }
      return false;
   }

   private static X509Certificate getSignerCertificate(CodeSigner signer) {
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

      Certificate certificate = certificates.get(0);
      return certificate instanceof X509Certificate ? (X509Certificate) certificate : null;
   }

   private static boolean isTrustedCertificate(X509Certificate certificate) throws Exception {
      byte[] publicKeyBytes = certificate.getPublicKey().getEncoded();
      byte[] publicKeyHash = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit("")).digest(publicKeyBytes);
      return MessageDigest.isEqual(publicKeyHash, TrustedKeys.expectedHash());
   }

   private static String getJarPath() {
      ProtectionDomain pd = JarSignatureVerifier.class.getProtectionDomain();
      if (pd == null || pd.getCodeSource() == null || pd.getCodeSource().getLocation() == null) {
         return null;
      }

      String path = pd.getCodeSource().getLocation().toString();
      if (path.startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) {
         path = path.substring(4);
      }

      int nestedJarSeparator = path.indexOf("!/");
      if (nestedJarSeparator >= 0) {
         path = path.substring(0, nestedJarSeparator);
      }

      try {
         return new File(new URI(path)).getPath();
      } catch (Exception e) {
      }
      return null;
   }

}
