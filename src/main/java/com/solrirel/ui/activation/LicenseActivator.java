/*
 * Checks whether any License2 implementation on the classpath reports a valid license and, if one
 * does, posts a usage report to a licensing server. The report gathers machine identifiers,
 * digests of the running jar and of a file beside it, license details from the preferences and
 * registry, and host information. It serializes all of this with Gson, then encrypts and
 * URL-encodes it as the POST body. A second server is tried only when the first returns false, and
 * network and file errors become false or a left-out field.
 */
package com.solrirel.ui.activation;

import com.google.gson.Gson;
import com.solrirel.LicenseConfig;
import com.solrirel.api.preferences.SolriRelPreferences;
import com.solrirel.api.server.ComputerIdentity;
import com.solrirel.api.server.SystemInformation;
import com.solrirel.api.server.Usage;
import com.solrirel.app.AppContext;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.common.text.LookupException;
import com.solrirel.common.text.TextUtils;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseProvider;
import com.solrirel.licensing.core.LicenseManager;
import com.solrirel.math.matrix.LicenseRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.reflections.Reflections;

/**
 * Holds no state; every member is static, so the constructor is never needed to use it.
 */
@SuppressWarnings("unused")
public final class LicenseActivator {

	public LicenseActivator() {
	}

	/**
	 * The boolean result of the report is ignored, so a failed report on both servers leaves the
	 * caller unaware.
	 */
	public static void checkLicense() {
		if (hasValidLicense()) {
			activateOnline();
		}
	}

	// Instantiates every License2 implementation found on the classpath; any failure aborts the search.
	private static boolean hasValidLicense() {
		// Reflections limits its scan to types under the decrypted argument, so License2
		// implementations outside it are never found.
		Reflections reflections = new Reflections(LocalFileEncryptionUtil.decryptOrExit(""));
		Set<Class<? extends License2>> classes = reflections.getSubTypesOf(License2.class);
		for (@SuppressWarnings("rawtypes")
		Class c : classes) {
			try {

				// Each implementation needs an accessible no-argument constructor. The first one
				// whose isValid returns true ends the loop, and the Set's iteration order decides
				// which classes are tried first.
				License2 l2 = (License2) c.getDeclaredConstructor().newInstance();
				if (l2.isValid()) {
					return true;
				}

			} catch (Throwable t) {
				return false;
			}
		}
		return false;
	}

	// Tries the primary server first and falls back to the second one.
	private static void activateOnline() {
		if (!sendUsageReport(LocalFileEncryptionUtil.decryptOrExit("")))
				sendUsageReport(LocalFileEncryptionUtil.decryptOrExit(""));
	}

	/**
	 * Returns true only for HTTP 200 with a non-blank body. Any other status, or a caught
	 * exception, gives false so the caller can try the fallback server.
	 */
	private static boolean sendUsageReport(String server) {
		try {
			HttpClient httpclient = HttpClients.createDefault();
			Usage usage = new Usage();
			// The request IP field carries the target server address, not this machine's address.
			usage.setRequestIp(server);
			usage.setCurrentTimeInMs("" + System.currentTimeMillis());
			usage.setVersion("4.1.2.1");

			ComputerIdentity ci = LicenseManager.getInstance().getComputerIdentity();
			usage.setComputerId1(ci.getComputerId1());
			usage.setComputerId2(ci.getComputerId2());
			usage.setComputerId3("");

			// Builds five semicolon-separated slots where only the third and fifth hold digests,
			// e.g. "-;-;<jar digest>;-;<sibling digest>", and encrypts the joined string.
			usage.setCheckSums(
					TextUtils
							.encrypt(
									List.of("-", "-", fileChecksum(getJarPath()), "-", fileChecksum(getSiblingFilePath())).stream()
											.collect(Collectors.joining(";"))));

			SolriRelPreferences pref = AppContext.getInstance().getPreferences();
			LicenseProvider lp = pref.getLicenseProvider();
			// A missing provider is sent as an empty string rather than null.
			usage.setLicenseOption(lp != null ? lp.name() : "");
			License2 current = LicenseRegistry.getInstance().getCurrentLicense();
			if (current != null) {
				// Only one provider sends the license key and only the other sends the server; the
				// licensee is sent whenever a current license exists.
				if (lp == LicenseProvider.ZENTITLE) {
					usage.setLicenseKey(current.getLicenseKey());
				}
				else if (lp == LicenseProvider.L4J) {
					usage.setLicenseServer(pref.getLicenseServer());
				}
				usage.setLicensee(current.getLicensee());

				// A default period is set first and then overwritten for perpetual or dated
				// licenses, so a license with neither keeps the default.
				usage.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
				if (current.getLicenseType() != null && current.getLicenseType().isPerpetual()) {
					usage.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
				}
				else if (current.getExpirationDate() != null) {
					usage.setPeriod(current.getExpirationDate().format(DateTimeFormatter.ofPattern(LocalFileEncryptionUtil.decryptOrExit(""))));
				}
			}
			// Silent activation is true when either the key or the server setting is present.
			usage.setSilentActivation(
					LicenseConfig.LICENSE_KEY.isSet() || LicenseConfig.LICENSE_SERVER.isSet());
			usage.setSilentActivationEmail(LicenseConfig.LOCAL_ADMIN.getValue() != null ? LicenseConfig.LOCAL_ADMIN.getValue() : "");
			usage.setHardwareInfo(collectSystemInfo());

			String usageStr = new Gson().toJson(usage);
			// The ciphertext is URL-encoded so it can travel as a plain string entity.
			String encrypted = URLEncoder.encode(TextUtils.encrypt(usageStr), LocalFileEncryptionUtil.decryptOrExit(""));
			HttpPost httppost = new HttpPost(server + LocalFileEncryptionUtil.decryptOrExit(""));
			httppost.setEntity(new StringEntity(encrypted));
			httppost.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));
			httppost.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));
			HttpResponse httpResponse = httpclient.execute(httppost);
			String resp = EntityUtils.toString(httpResponse.getEntity(), LocalFileEncryptionUtil.decryptOrExit(""));
			// A 200 response whose body is only whitespace still counts as failure.
			return (httpResponse.getStatusLine().getStatusCode() == 200 && !StringUtils.isBlank(resp));
		} catch (LookupException e) {
			return false;
		} catch (ClientProtocolException e) {
			return false;
		} catch (IOException e) {
			return false;
		} catch (IllegalStateException ise) {
			return false;
		}
	}

	/**
	 * Each property sits in its own try, so one failure leaves only that field unset. The result
	 * is a JSON string nested as a single field inside the outer report.
	 */
	private static String collectSystemInfo() {
		SystemInformation hardwareInfo = new SystemInformation();
		try {
			hardwareInfo.setHostName(InetAddress.getLocalHost().getHostName());
		} catch (Throwable ex) {
		}
		try {
			// Concatenating with "" turns a null property into the text "null", unlike the name
			// and version fields, which stay null.
			hardwareInfo.setOsArch("" + System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
		} catch (Throwable ex) {
		}
		try {
			hardwareInfo.setOsName(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
		} catch (Throwable ex) {
		}
		try {
			hardwareInfo.setOsVersion(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
		} catch (Throwable ex) {
		}

		return new Gson().toJson(hardwareInfo);
	}

	/**
	 * Reads the whole file in 8 KB chunks. The path is URL-decoded first because code-source paths
	 * keep percent escapes such as %20.
	 */
	private static String fileChecksum(String file) {
		try {
			MessageDigest md = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit(""));
			FileInputStream fis = new FileInputStream(URLDecoder.decode(file, "UTF-8"));
			DigestInputStream dis = new DigestInputStream(fis, md);
			byte[] bytes = new byte[8192];
			// Reading through the stream feeds the digest.
			while (dis.read(bytes) != -1) {
			}
			bytes = md.digest();
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("", b));
			}
			dis.close();
			return sb.toString();

		} catch (NoSuchAlgorithmException e) {
			return LocalFileEncryptionUtil.decryptOrExit("");
		} catch (IOException e) {
			return LocalFileEncryptionUtil.decryptOrExit("");
		}
	}

	private static String getJarPath() {
		// getPath returns the percent-encoded location. The canonical form is preferred, and the
		// raw path is kept when canonicalization fails.
		String jarPath = LicenseActivator.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		try {
			File file = new File(jarPath);
			return file.getCanonicalPath();
		} catch (IOException e) {
			return jarPath;
		}
	}

	// Path of an OS-specific file located in the same directory as the jar.
	private static String getSiblingFilePath() {
		String jarPath = getJarPath();
		// Taking the larger index handles both separators. With none found, -1 + 1 = 0 yields the
		// bare file name, resolved against the working directory.
		int lastSlashIndex = Math.max(jarPath.lastIndexOf("/"), jarPath.lastIndexOf("\\"));
		return jarPath.substring(0, lastSlashIndex + 1) + getOsSpecificFileName();
	}

	private static String getOsSpecificFileName() {
		// Three outcomes: the first marker wins, the second branch applies when neither of two
		// other markers appears, and everything else falls to the last branch.
		String osName = System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")).toLowerCase();
		if (osName.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
			return LocalFileEncryptionUtil.decryptOrExit("");
		} else if (!osName.contains(LocalFileEncryptionUtil.decryptOrExit("")) && !osName.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
			return LocalFileEncryptionUtil.decryptOrExit("");
		} else {
			return LocalFileEncryptionUtil.decryptOrExit("");
		}
	}

}
