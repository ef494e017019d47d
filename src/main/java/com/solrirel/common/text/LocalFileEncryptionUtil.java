/*
 * Encrypts and decrypts strings with AES and shows the ciphertext as standard or URL-safe Base64,
 * building the key from a hex constant on each call. Any failure is wrapped in LookupException,
 * while the OrExit variants instead exit JavaFX and halt the JVM. main prints the encrypted forms
 * of the given strings as ready-made decryptOrExit calls.
 */
package com.solrirel.common.text;

import java.security.Key;
import java.util.Base64;

import javafx.application.Platform;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

import com.solrirel.logging.ErrorReporter;

public final class LocalFileEncryptionUtil {

	private static final String UTF8_CHARSET = "UTF-8";

	private static final String AES_KEY_HEX = "REPLACE_WITH_AES_KEY_HEX";
	private static final String AES_ALGORITHM = "AES";

	private LocalFileEncryptionUtil() {
	}

	public static String decrypt(String data, boolean urlSafe) throws LookupException {
		try {
			Key key = buildKey();
			// The transformation names only the algorithm, so mode and padding are the provider's
			// defaults; encrypt and decrypt use the same name and so stay compatible.
			Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, key);
			// urlSafe must match the flag used when encrypting, or decoding or decryption fails.
			byte[] decoded = (urlSafe ? Base64.getUrlDecoder() : Base64.getDecoder()).decode(data);
			byte[] decrypted = (cipher.doFinal(decoded));
			return new String(decrypted, UTF8_CHARSET);
		} catch (Throwable e) {
			throw new LookupException(e);
		}
	}

	public static String encrypt(String data, boolean urlSafe) throws LookupException {
		try {
			Key key = buildKey();
			Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] encrypted = cipher.doFinal(data.getBytes(UTF8_CHARSET));
			return (urlSafe ? Base64.getUrlEncoder() : Base64.getEncoder()).encodeToString(encrypted);
		} catch (Throwable e) {
			throw new LookupException(e);
		}
	}

	/**
	 * Runtime.halt in finally skips shutdown hooks, so the empty-string returns never reach a
	 * caller.
	 */
	public static String encryptOrExit(String clear) {
		try {
			return encrypt(clear, true);
		} catch (Exception e) {
			try {
				Platform.exit();
				return "";
			} catch (Throwable t1) {
				ErrorReporter.logError(t1);
				return "";
			} finally {
				Runtime.getRuntime().halt(0);
			}
		}
	}

	public static String decryptOrExit(String encrypted) {
		try {
			return decrypt(encrypted, true);
		} catch (Exception e) {
			try {
				Platform.exit();
				return "";
			} catch (Throwable t1) {
				ErrorReporter.logError(t1);
				return "";
			} finally {
				Runtime.getRuntime().halt(0);
			}
		}
	}

	public static Key buildKey() throws LookupException {
		try {

			// The decoded byte count must be a valid AES key length, or cipher initialisation
			// fails later.
			Key key = new SecretKeySpec(Hex.decodeHex(AES_KEY_HEX.toCharArray()), AES_ALGORITHM);
			return key;

		} catch (Throwable e) {
			throw new LookupException(e);
		}
	}

	public static void main(String[] args) throws LookupException {
		printEncryptedValues(

				"os.arch", "os.name", "os.version");

	}

	/**
	 * Strings that fail to encrypt are skipped silently; each success prints a Java call with the
	 * clear text in a trailing comment.
	 */
	public static void printEncryptedValues(String... data) {
		for (var s : data) {
			try {
				System.out.println(
						"LocalFileEncryptionUtil.decryptOrExit(\"" + encrypt(s, true) + "\") /*" + s + "*/");

			} catch (LookupException e) {

			}
		}

	}

}
