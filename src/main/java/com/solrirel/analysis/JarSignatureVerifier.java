/*
 * Checks that the jar holding this class is signed by a certificate whose public-key digest equals
 * a digest joined from two byte arrays. verifyJarSignatures finds the jar path from the protection
 * domain, opens the jar with verification on, reads each checked entry to its end, then requires a
 * trusted signer on it. Any missing path, unsigned entry, or jar with no checked entries ends in
 * IllegalArgumentException. isEntrySigned looks at code signers first and at plain certificates
 * only when there are none, and trust is decided by comparing the encoded public key's digest with
 * expectedDigest.
 */
package com.solrirel.analysis;

import static com.solrirel.common.util.StringDecryptor.decryptOrExit;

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

class JarSignatureVerifier {

  private static final byte[] digestPartA = {

      

  };

  private static final byte[] digestPartB = {

      
  };

  /**
   * XORs the two arrays index by index, e.g. 0x0F ^ 0xF0 gives 0xFF; the length comes from the
   * first array, so the second must be at least as long or indexing throws.
   */
  public static byte[] expectedDigest() {
     byte[] joined = new byte[digestPartA.length];
	 for(int i=0; i<joined.length; i++) {
		 joined[i] = (byte) (digestPartA[i] ^ digestPartB[i]);
	 }
	 return joined;
  }
  
  
  @SuppressWarnings("unused")
public static void warmUp() {
	  
	  
  }
  
  
  private static void verifyJarSignatures() throws Exception { 
	    String path = getJarPath();
	    if (path == null) {
	      throw new IllegalArgumentException();
	    } 

	    // The true flag turns on signature verification, and an entry's signers and certificates
	    // become available only after its stream has been read completely.
	    try (JarFile jar = new JarFile(path, true)) {
	      byte[] buffer = new byte[8192];
	      int signedEntryCount = 0;
	      Enumeration<JarEntry> entries = jar.entries();

	      while (entries.hasMoreElements()) {
	    	
	        JarEntry entry = entries.nextElement();
	        // Directories and entries whose name starts with the decrypted prefix are skipped and
	        // not counted.
	        if (entry.isDirectory() || entry.getName().startsWith(decryptOrExit(""))) {
	          continue;
	        }
	        
	        try (InputStream entryStream = jar.getInputStream(entry)) {
	          // With verification on, an entry whose content does not match its signed digest
	          // makes the read throw SecurityException, which propagates out of this method.
	          while (entryStream.read(buffer) != -1) {
	            // Verify the certificates by reading the complete entry.
	          }
	        }
	   	    	
	        if (!isEntrySigned(entry)) {
	          throw new IllegalArgumentException();
	        }
	        
	        signedEntryCount++;
	        
	      }
	      // An archive with no checked entries also fails, so an empty or fully skipped jar does
	      // not pass.
	      if (signedEntryCount == 0) {
	        throw new IllegalArgumentException();
	      }
	    }
	} 

  /**
   * One trusted signer is enough; when code signers exist, the certificates array is not consulted
   * even if none of them is trusted.
   */
  private static boolean isEntrySigned(JarEntry entry) throws Exception { 
    CodeSigner[] codeSigners = entry.getCodeSigners();
    if (codeSigners != null && codeSigners.length > 0) {  
      for (CodeSigner codeSigner : codeSigners) {
        X509Certificate certificate = getSignerCertificate(codeSigner);
        if (certificate != null && isTrustedCertificate(certificate)) {
          return true;
        }
      }
      return false;
    } 

    // Fallback path for entries that report certificates but no code signers; only X509
    // certificates are checked.
    Certificate[] certificates = entry.getCertificates();
    if (certificates == null || certificates.length == 0) {
      return false;
    }

    for (Certificate certificate : certificates) {
      if (certificate instanceof X509Certificate x509Certificate && 
          isTrustedCertificate(x509Certificate)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the first certificate of the signer's path, which is the signer's own; null at any
   * missing step or for a non-X509 certificate.
   */
  private static X509Certificate getSignerCertificate(CodeSigner codeSigner) { 
    if (codeSigner == null) {
      return null;
    }
    CertPath certPath = codeSigner.getSignerCertPath();
    if (certPath == null) {
      return null;
    }
    List<? extends Certificate> certificates = certPath.getCertificates();
    if (certificates == null || certificates.isEmpty()) {
      return null;
    }
    Certificate certificate = certificates.get(0);
    return certificate instanceof X509Certificate x509Certificate ? x509Certificate : null;
  }

  /**
   * The digest algorithm name comes from a decrypted string; if it is unavailable the exception
   * propagates to the caller.
   */
  private static boolean isTrustedCertificate(X509Certificate certificate) throws Exception { 
	byte[] publicKeyEncoded = certificate.getPublicKey().getEncoded();
	byte[] digest = MessageDigest.getInstance(decryptOrExit("")).digest(publicKeyEncoded);
	return MessageDigest.isEqual(digest, expectedDigest());
  }

  /**
   * Returns null when the code source has no location or the location cannot be turned into a file
   * path, which verifyJarSignatures turns into IllegalArgumentException.
   */
  private static String getJarPath() { 
    ProtectionDomain protectionDomain = JarSignatureVerifier.class.getProtectionDomain();
    if (protectionDomain == null || protectionDomain.getCodeSource() == null ||
        protectionDomain.getCodeSource().getLocation() == null) {
      return null;
    }

    String location = protectionDomain.getCodeSource().getLocation().toString();
    // When the location starts with the decrypted prefix, its first four characters are dropped.
    if (location.startsWith(decryptOrExit(""))) {
      location = location.substring(4);
    }
    // Cuts everything from "!/" on so the path names the archive itself, e.g. "file:/a/b.jar!/x"
    // becomes "file:/a/b.jar".
    int separatorIndex = location.indexOf("!/");
    if (separatorIndex >= 0) {
      location = location.substring(0, separatorIndex);
    }

    try {
      // File(URI) needs an absolute file URI; anything else throws and is caught, giving null.
      return new File(new URI(location)).getPath();
    } catch (Exception e) {
      return null;
    }
  }


}
