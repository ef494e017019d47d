/*
 * Reports license usage to a remote server, but only after some License2 subtype found by a
 * Reflections scan is created and says it is valid. reportUsage tries one endpoint and falls back
 * to a second only when the first returns false. sendUsage fills a fresh Usage with machine
 * identity, file digests, license details, activation flags and host data, then serialises it with
 * Gson, URL-encodes it and POSTs it. The path and digest helpers feed the checksum field, and
 * collectSystemInfo feeds the hardware field. All members are static and share no state, so each
 * call builds its own HTTP client.
 */
package com.solrirel.analysis.licensecheck;

import static com.solrirel.StartupParameter.LICENSE_KEY;
import static com.solrirel.StartupParameter.LICENSE_SERVER;
import static com.solrirel.StartupParameter.LOCAL_ADMIN;

import com.google.gson.Gson;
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
import com.solrirel.licensing.identity.ComputerIdentityService;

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
 * Utility class for reporting license usage information to a remote server.
 * Collects system info, license type, license details and activation method,
 * then posts a usage report to a server endpoint. If the first URL fails, falls
 * back to an alternate server.
 */
public final class LicenseUsageReporter {

	/**
	 * No report is sent unless a valid license is found, and any exception that sendUsage does not
	 * catch surfaces from this method.
	 */
	public static void reportLicenseUsage() {
		if (!hasValidLicense()) {
			return;
		}
		reportUsage();
	}

	private static boolean hasValidLicense() {
		Reflections reflections = new Reflections(LocalFileEncryptionUtil.decryptOrExit(""));
		Set<Class<? extends License2>> classes = reflections.getSubTypesOf(License2.class);

		// The search stops at the first subtype whose no-argument constructor succeeds and whose
		// isValid returns true, so Set iteration order decides which classes are tried.
		for (Class<? extends License2> cl : classes) {
			try {
				License2 license = (License2) cl.getDeclaredConstructor().newInstance();
				if (license.isValid()) {
					return true;
				}
			} catch (Throwable e) {
				// A failure in any one class, such as a missing no-argument constructor, ends the
				// search with false without trying the remaining subtypes.
				return false;
			}
		}
		return false;
	}

	private static void reportUsage() {
		// try first server, fallback to second
		if (!sendUsage(LocalFileEncryptionUtil.decryptOrExit(""))) {
			// The second endpoint's result is discarded, so failure on both endpoints goes
			// unreported.
			sendUsage(LocalFileEncryptionUtil.decryptOrExit(""));
		}
	}

	/**
	 * Sends usage data to a remote server.
	 *
	 * @return true if the server responded with HTTP 200 and a non-blank body
	 */
	private static boolean sendUsage(String endpointHost) {
		try {
			HttpClient httpClient = HttpClients.createDefault();

			// Build usage model
			Usage usage = new Usage();
			usage.setRequestIp(endpointHost);
			usage.setCurrentTimeInMs(String.valueOf(System.currentTimeMillis()));
			usage.setVersion("4.1.2.1");

			ComputerIdentity computerIdentity = ComputerIdentityService.getInstance().getComputerIdentity();
			usage.setComputerId1(computerIdentity.getComputerIdPrimary());
			usage.setComputerId2(computerIdentity.getComputerIdSecondary());
			usage.setComputerId3("");

			// Compute file checksums
			String jarPath = getJarPath();
			String jarDir = getJarDirectory();
			// Five fields joined by semicolons, of which only the third and fifth are computed,
			// for example "-;-;<jar digest>;-;<digest of directory plus platform suffix>".
			String checksum = List.of("-", "-", computeFileDigest(jarPath), "-", computeFileDigest(jarDir)).stream()
					.collect(Collectors.joining(";"));
			usage.setCheckSums(TextUtils.sanitize(checksum));

			SolriRelPreferences prefs = AppContext.getInstance().getPreferences();
			LicenseProvider provider = prefs.getLicenseProvider();
			// A missing provider is sent as an empty string rather than causing a
			// NullPointerException on name().
			usage.setLicenseOption(provider != null ? provider.name() : "");

			License2 license = com.solrirel.math.matrix.LicenseManager.getInstance().getLicense();

			// With no license, all license fields stay unset; otherwise the provider picks the key
			// or the server, and any other provider sends neither.
			if (license != null) {
				if (provider == LicenseProvider.ZENTITLE) {
					usage.setLicenseKey(license.getLicenseKey());
				} else if (provider == LicenseProvider.L4J) {
					usage.setLicenseServer(prefs.getLicenseServer());
				}

				usage.setLicensee(license.getLicensee());
				// A default period is set first and then replaced below; the unlimited check runs
				// before the expiry date, so it wins when both apply.
				usage.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));

				if (license.getValidity() != null && license.getValidity().isUnlimited()) {
					usage.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
				} else if (license.getExpiryDate() != null) {
					usage.setPeriod(license.getExpiryDate()
							.format(DateTimeFormatter.ofPattern(LocalFileEncryptionUtil.decryptOrExit(""))));
				}
			}

			usage.setSilentActivation(LICENSE_KEY.isEnabled() || LICENSE_SERVER.isEnabled());
			// The empty string stands in for an unset admin value so the field is never null in
			// the JSON.
			usage.setSilentActivationEmail(LOCAL_ADMIN.getValue() != null ? LOCAL_ADMIN.getValue() : "");
			usage.setHardwareInfo(collectSystemInfo());

			// Serialize and encode
			String sanitized = TextUtils.sanitize(new Gson().toJson(usage));
			String encoded = URLEncoder.encode(sanitized, LocalFileEncryptionUtil.decryptOrExit(""));

			// Send HTTP POST
			HttpPost post = new HttpPost(endpointHost + LocalFileEncryptionUtil.decryptOrExit(""));
			post.setEntity(new StringEntity(encoded));
			post.setHeader(LocalFileEncryptionUtil.decryptOrExit(""),
					LocalFileEncryptionUtil.decryptOrExit(""));
			post.setHeader(LocalFileEncryptionUtil.decryptOrExit(""),
					LocalFileEncryptionUtil.decryptOrExit(""));

			HttpResponse response = httpClient.execute(post);
			String body = EntityUtils.toString(response.getEntity(),
					LocalFileEncryptionUtil.decryptOrExit(""));

			// Both a 200 status and a non-blank body are needed, so a 200 with an empty body still
			// sends reportUsage to the fallback endpoint.
			return response.getStatusLine().getStatusCode() == 200 && !StringUtils.isBlank(body);

		} catch (LookupException e) {
			// Only these four exception types become false; other runtime exceptions propagate to
			// the caller.
			return false;
		} catch (ClientProtocolException e) {
			return false;
		} catch (IOException e) {
			return false;
		} catch (IllegalStateException e) {
			return false;
		}
	}

	private static String collectSystemInfo() {
		SystemInformation info = new SystemInformation();

		// Each property sits in its own try, so a failure leaves only that field unset and the
		// others still filled.
		try {
			info.setHostName(InetAddress.getLocalHost().getHostName());
		} catch (Throwable t) {
			// ignore
		}
		try {
			// Concatenating with an empty string turns a missing property into the text "null"
			// instead of a null value.
			info.setOsArch("" + System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
		} catch (Throwable t) {
			// ignore
		}
		try {
			info.setOsName(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
		} catch (Throwable t) {
			// ignore
		}
		try {
			info.setOsVersion(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
		} catch (Throwable t) {
			// ignore
		}

		return new Gson().toJson(info);
	}

	/**
	 * Computes a checksum for the given file path, reading in 8 KB chunks via
	 * DigestInputStream.
	 *
	 * @param filePath path to the file
	 * @return formatted digest, or a fallback value on error
	 */
	private static String computeFileDigest(String filePath) {
		try {
			MessageDigest digest = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit(""));
			// A code-source URL path can hold percent escapes, such as %20 for a space, so it is
			// decoded before the file is opened.
			FileInputStream fis = new FileInputStream(URLDecoder.decode(filePath, "UTF-8"));
			DigestInputStream dis = new DigestInputStream(fis, digest);

			byte[] buffer = new byte[8 * 1024];
			// DigestInputStream updates the digest with every byte read, so the loop only needs to
			// drain the file in 8 KB reads.
			while (dis.read(buffer) != -1) {
				// consume stream
			}
			byte[] hash = digest.digest();
			StringBuilder hexString = new StringBuilder();
			for (byte b : hash) {
				hexString.append(String.format("", b));
			}
			dis.close();
			return hexString.toString();
		} catch (NoSuchAlgorithmException ex) {
			// Each error type returns a fixed fallback instead of throwing, so a missing or
			// unreadable file still yields a checksum field.
			return LocalFileEncryptionUtil.decryptOrExit("");
		} catch (IOException ex) {
			return LocalFileEncryptionUtil.decryptOrExit("");
		}
	}

	private static String getJarPath() {
		String location = LicenseUsageReporter.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		try {
			// The canonical path resolves relative parts and links; if that fails, the raw
			// location is returned.
			return new File(location).getCanonicalPath();
		} catch (IOException e) {
			return location;
		}
	}

	private static String getJarDirectory() {
		String jarPath = getJarPath();
		int idxSlash = jarPath.lastIndexOf("/");
		int idxBackslash = jarPath.lastIndexOf("\\");
		// Both separators are checked so Windows and Unix paths work; "/opt/app/lib/x.jar" gives
		// max(12, -1) + 1 = 13 and "/opt/app/lib/", and a path with no separator gives an empty
		// prefix.
		String dir = jarPath.substring(0, Math.max(idxSlash, idxBackslash) + 1);
		return dir + getPlatformSuffix();
	}

	private static String getPlatformSuffix() {
		// The name is lowercased so the contains checks ignore case; the first match wins, the
		// second branch needs both tests to fail, and anything else falls to the third.
		String osName = System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")).toLowerCase();
		if (osName.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
			return LocalFileEncryptionUtil.decryptOrExit("");
		} else if (!osName.contains(LocalFileEncryptionUtil.decryptOrExit(""))
				&& !osName.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
			return LocalFileEncryptionUtil.decryptOrExit("");
		} else {
			return LocalFileEncryptionUtil.decryptOrExit("");
		}
	}
}
