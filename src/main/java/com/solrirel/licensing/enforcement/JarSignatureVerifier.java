package com.solrirel.licensing.enforcement;

import static com.solrirel.common.crypto.StringDecryptor.decryptOrExit;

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

/**
 * JAR signature verification utility that ensures application authenticity.
 */
class JarSignatureVerifier {

	public static void warmUp() {
	}

	/**
	 * @return handle of a public static void method without parameters; null if not found
	 */
	private static MethodHandle findVoidNoArgHandle() {
		try {
			//try to find class
			Class<?> c = Class.forName(decryptOrExit(""));
			MethodHandle mh = MethodHandles.publicLookup().findStatic(c, decryptOrExit(""), MethodType.methodType(void.class));
			return mh;
		}
		catch (Throwable e) {			
			//not available
		}
		return null;
	}

	/**
	 * @return handle of a public static void method taking an int; null if not found
	 */
	private static MethodHandle findVoidIntHandle() {
		try {
			//try to find class
			Class<?> c = Class.forName(decryptOrExit(""));
			MethodHandle mh = MethodHandles.publicLookup().findStatic(c, decryptOrExit(""), MethodType.methodType(void.class, int.class));
			return mh;
		}
		catch (Throwable e) {			
			//not available
		}
		return null;
	}

	/**
	 * Checks whether this executable JAR file has been manipulated by anyone and ensures authenticity.
	 * <p>
	 * The public key of the code signing certificate must match the digest provided by {@link PinnedDigest}.
	 * 
	 * @throws Exception if the JAR seems to have been modified
	 */
	private static void verifyJarSignatures() throws Exception {
		//get JAR path
		String appJarPath = locateJarPath();
		if(appJarPath == null) {
			throw new IllegalArgumentException();
		}
		
		//open JAR and verify all relevant entries
		int counter = 0;
		try (JarFile jarFile = new JarFile(appJarPath, true)) {
			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> entries = jarFile.entries();
			
			//loop all entries
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				String name = entry.getName();

				//skip directories and excluded entries
				if(entry.isDirectory() || name.startsWith(decryptOrExit(""))) {
					continue;
				}

				//read the entry completely so its signature gets verified
				try (InputStream is = jarFile.getInputStream(entry)) {
					for(;;){
		                int result = is.read(buffer);
						
		                if(result == -1){
		                    break;
						}
		            }
				}

				//check signature
				if (!isEntrySigned(entry)) {
					throw new IllegalArgumentException();
				}
				counter++;
			}
		}

		//no verified entries
		if(counter == 0) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * @param entry
	 * @return true if this entry is signed by a trusted actor
	 * @throws Exception
	 */
	private static boolean isEntrySigned(JarEntry entry) throws Exception {
		CodeSigner[] signer = entry.getCodeSigners();
		
		//code signers available
		if (signer != null && signer.length > 0) {
			//try any of these code signers
			for (CodeSigner cs : signer) {
				X509Certificate x509Cert = certificateOf(cs);
				if(x509Cert != null) {
					//digest pinning
					if(isTrustedCertificate(x509Cert)) {
						return true;
					}
				}
			}
			
			//no trusted signer
			return false;
		}

		//fall back to certificates
		Certificate[] certs = entry.getCertificates();
		if (certs == null || certs.length == 0) {
			return false;
		}

		//try any of these certificates
		for (Certificate c : certs) {
			if (c instanceof X509Certificate && isTrustedCertificate((X509Certificate) c)) {
				return true;
			}
		}
		
		//all failed
		return false;
	}
	
	/**
	 * @param signer
	 * @return code signing certificate or null if not applicable.
	 */
	private static X509Certificate certificateOf(CodeSigner signer) {
		if(signer == null) {
			return null;
		}
		CertPath type = signer.getSignerCertPath();
		if(type == null) {
			return null;
		}
		List<? extends Certificate> certs = type.getCertificates();
		if(certs == null || certs.isEmpty()) {
			return null;
		}
		//the first is the leaf certificate
		Certificate c = certs.get(0);
		return (c instanceof X509Certificate) ? (X509Certificate)c : null;
	}
	
	/**
	 * Compares the digest of the certificate's public key with the pinned digest.
	 * @param cert
	 * @return true if certificate is trusted
	 * @throws Exception
	 */
	private static boolean isTrustedCertificate(X509Certificate cert) throws Exception {
		//calculate digest
		byte[] publicKey = cert.getPublicKey().getEncoded();
		byte[] certDigest = MessageDigest.getInstance(decryptOrExit("")).digest(publicKey);
		
		//compare
		return MessageDigest.isEqual(certDigest, PinnedDigest.expectedDigest());
	}

	/**
	 * @return path of running JAR; null if it cannot be determined.
	 */
	private static String locateJarPath() {
		//Get JAR file the executing class is contained in.
		ProtectionDomain pd = JarSignatureVerifier.class.getProtectionDomain();
		if (pd == null || pd.getCodeSource() == null || pd.getCodeSource().getLocation() == null) {
			return null;
		}

		String url = pd.getCodeSource().getLocation().toString();
		
		//extract file path
		String filePath = url.startsWith(decryptOrExit("")) ? url.substring(4) : url;
		int idx = filePath.indexOf("!/");
		if (idx >= 0) { //inner JAR
			filePath = filePath.substring(0, idx);
		}
		
		//parse properly
		try {
			return new File(new URI(filePath)).getPath();
		} catch (Exception e) {
			return null;
		}
	}
}
