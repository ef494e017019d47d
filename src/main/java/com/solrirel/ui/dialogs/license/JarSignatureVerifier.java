package com.solrirel.ui.dialogs.license;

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

import com.solrirel.common.text.LocalFileEncryptionUtil;

/**
 * Checks that the application's jar file is signed with
 * a trusted key.
 */
@SuppressWarnings("unused")
class JarSignatureVerifier {

	/**
	 * Digest of the public key allowed to sign the jar file,
	 * stored as two arrays. Use {@link #combinedKeyMask()}
	 * to combine the two parts.
	 */
	private final static byte[] keyMaskA = new byte[] {};
	
	private final static byte[] keyMaskB = new byte[] {};

	/**
	 * @return digest of the public key allowed to sign the
	 *    jar file, the XOR of both stored parts
	 */
	public static byte[] combinedKeyMask() {
		byte[] target = new byte[keyMaskA.length];
		for (int i = 0; i < target.length; i++) {
			target[i] = (byte) (keyMaskA[i] ^ keyMaskB[i]);
		}
		return target;
	}
	
	public static void init() {
		// intentionally empty
	}
	
	/**
	 * Verifies the signatures of the jar file this class was loaded from.
	 * @throws IllegalArgumentException if the jar file can't be found, an entry
	 *    isn't signed with the trusted key or no entry was verified
	 */
	private static void verifyJar() throws Exception {
		String jarPath = getJarPath();
		if (jarPath == null) {
			throw new IllegalArgumentException();
		}
		// open with verification enabled
		try(JarFile jar = new JarFile(jarPath, true)) {
			byte[] buffer = new byte[8192];
			int signatureEntries = 0;
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				
				// skip directories
				if (entry.isDirectory()) {
					continue;
				}
				if (entry.getName().startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) { 
					continue;
				}
				// entry has to be read fully in order to load the signatures first
				try (InputStream in = jar.getInputStream(entry)) {
					while (in.read(buffer) != -1) {
						// Read the full stream to load the signatures
					}
				}
				if (!verifyEntry(entry)) {
					throw new IllegalArgumentException();
				}
				// verification was successful
				signatureEntries++;
			}
			if (signatureEntries == 0) {
				// no verified entries found
				throw new IllegalArgumentException();
			}
		}
	}
	
	/**
	 * Verifies that the content is signed with a trusted certificate.
	 * 
	 * @param entry the fully read jar entry
	 * @return true if the signature is valid
	 */
	private static boolean verifyEntry(JarEntry entry) throws Exception {
		CodeSigner[] codeSigners = entry.getCodeSigners();
		if (codeSigners != null && codeSigners.length > 0) {
			// check the code signers first
			for (CodeSigner signer : codeSigners) {
				X509Certificate cert = getSignerCertificate(signer);
				if (cert != null && isTrustedCertificate(cert)) {
					return true;
				}
			}
			return false;
		}

		// fallback to the certificates list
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
	
	/**
	 * @return the first certificate of the signer's certificate path,
	 *   null if there is none or it is not an X.509 certificate
	 */
	private static X509Certificate getSignerCertificate(CodeSigner signer) {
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
		Certificate cert = certs.get(0);
		return cert instanceof X509Certificate ? (X509Certificate) cert : null;
	}
	
	/**
	 * @return true if the digest of the public key of the certificate
	 *   matches the stored digest
	 */
	private static boolean isTrustedCertificate(X509Certificate cert) throws Exception {
		byte[] publicKey = cert.getPublicKey().getEncoded();
		byte[] calculated = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit("")).digest(publicKey); 
		return MessageDigest.isEqual(calculated, combinedKeyMask());
	}
	
	/**
	 * @return the path of the code source this class was loaded from,
	 *   null if it can't be determined
	 */
	private static String getJarPath() {
		ProtectionDomain protectionDomain = JarSignatureVerifier.class.getProtectionDomain();
		if (protectionDomain == null || protectionDomain.getCodeSource() == null
				|| protectionDomain.getCodeSource().getLocation() == null) {
			return null;
		}
		// remove the leading prefix
		String jarUri = protectionDomain.getCodeSource().getLocation().toString();
		if (jarUri.startsWith(LocalFileEncryptionUtil.decryptOrExit(""))) { 
			jarUri = jarUri.substring(4);
		}
		
		// remove the path to the file inside the jar
		int idx = jarUri.indexOf("!/"); 
		if (idx >= 0) {
			jarUri = jarUri.substring(0, idx);
		}
		
		try {
			File codeSource = new File(new URI(jarUri));
			return codeSource.getPath();
		} catch (Exception e) {
			// ignore any exception
		}
		return null;
	}
}
