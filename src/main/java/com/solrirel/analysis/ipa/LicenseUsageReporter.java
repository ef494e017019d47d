/*
 * Decides whether any License2 implementation found on the classpath reports itself valid and, if
 * so, posts a usage report over HTTP. runLicenseCheck drives the flow: anyLicenseValid scans for
 * subtypes and instantiates each one, then sendUsageReport calls postUsage with one address and,
 * if that returns false, with a second. postUsage fills a Usage object from the license manager's
 * computer identity, checksums of the running code location and a sibling file chosen by OS, the
 * app preferences, the license holder, license configuration and hardware info. It then serializes
 * the object with Gson, encodes it and posts it. No state is kept between calls.
 */
package com.solrirel.analysis.ipa;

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
import com.solrirel.licensing.services.LicenseManager;
import com.solrirel.math.matrix.LicenseHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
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

public final class LicenseUsageReporter {

	/**
	 * Sends a usage report when a valid license is found.
	 */
	public static void runLicenseCheck() {
		// Nothing is posted unless at least one scanned license type reports itself valid.
		if (anyLicenseValid()) {
			sendUsageReport();
		}
	}

	/**
	 * Checks the available license implementations.
	 *
	 * @return true if a valid license was found, false otherwise
	 */
	private static boolean anyLicenseValid() {
		// Find all license implementations by scanning the package
		Reflections reflections = new Reflections(LocalFileEncryptionUtil.decryptOrExit(""));
		// The package name to scan is decrypted at run time, and each subtype found there is a
		// candidate.
		Set<Class<? extends License2>> licenses = reflections.getSubTypesOf(License2.class);
		for (Class<? extends License2> item : licenses) {
			try {
				// Each candidate needs a no-argument constructor, and the loop stops at the first
				// valid instance.
				License2 eachLicense = item.getDeclaredConstructor().newInstance();
				if (eachLicense.isValid()) {
					return true;
				}
			} catch (Throwable ex) {
				// Any failure while creating or checking one candidate ends the search with false,
				// so later candidates are not tried even if one would be valid.
				return false;
			}
		}
		// Also reached when the scan finds no subtypes at all.
		return false;
	}

	/**
	 * Tries to send the usage report; if that fails, it tries a second endpoint.
	 */
	private static void sendUsageReport() {
		// The fallback address is tried only when the first post returns false; an unchecked
		// exception other than IllegalStateException escapes postUsage and skips it.
		if (!postUsage(LocalFileEncryptionUtil.decryptOrExit(""))) {
			postUsage(LocalFileEncryptionUtil.decryptOrExit(""));
		}
	}

	/**
	 * Sends usage info to the given Url
	 *
	 * @param url to post at
	 * @return connection success as boolean
	 */
	private static boolean postUsage(final String url) {
		try {
			// create http request
			final HttpClient client = HttpClients.createDefault();
			final Usage usage = new Usage();
			// The target address is stored in the request IP field.
			usage.setRequestIp(url);
			// The time is sent as decimal epoch milliseconds in string form.
			usage.setCurrentTimeInMs(System.currentTimeMillis() + "");

			usage.setVersion("4.1.2.1");

			// Set computer ids
			ComputerIdentity computerIdentity = LicenseManager.getInstance().getComputerIdentity();
			usage.setComputerId1(computerIdentity.getFirstId());
			usage.setComputerId2(computerIdentity.getSecondId());
			// The third computer id is always sent empty.
			usage.setComputerId3("");

			// checksums

			String checksum = List
				.of("-", "-", fileChecksum(appLocation()), "-", fileChecksum(appPathWithSuffix())).stream()
				.collect(Collectors.joining(";"));
			// The five fields are joined with semicolons, and only the third (running code
			// location) and fifth (platform sibling file) are computed, giving "-;-;sum1;-;sum2"
			// before TextUtils encodes it.
			usage.setCheckSums(TextUtils.encode(checksum));

			// Set license info
			SolriRelPreferences _preferences = AppContext.getInstance().getPreferences();
			LicenseProvider licenseProvider = _preferences.getLicenseProvider();
			// A missing provider is sent as an empty string rather than null.
			usage.setLicenseOption(null != licenseProvider ? licenseProvider.name() : "");
			License2 _license = LicenseHolder.getInstance().getLicense();
			if (null != _license) {
				// The license key is sent only for ZENTITLE and the server only for L4J, so other
				// providers send neither.
				if(LicenseProvider.ZENTITLE == licenseProvider) {
					usage.setLicenseKey(_license.getLicenseKey());
				} else  if(LicenseProvider.L4J == licenseProvider) {
					usage.setLicenseServer(_preferences.getLicenseServer());
				}
				usage.setLicensee(_license.getLicensee());
				// A default period is set first and overwritten for permanent licenses or dated
				// ones; if neither applies, the default stays.
				usage.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
				if (null != _license.getValidity() && _license.getValidity().isPermanent()) {
					usage.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
				} else if (null != _license.getEndDate()) {
					usage.setPeriod(_license.getEndDate().format(DateTimeFormatter.ofPattern(LocalFileEncryptionUtil.decryptOrExit(""))));
				}
			}

			// Silent activation
			usage.setSilentActivation(LicenseConfig.LICENSE_KEY.isSet() || LicenseConfig.LICENSE_SERVER.isSet());
			// A null admin value is sent as an empty string.
			usage.setSilentActivationEmail(LicenseConfig.LOCAL_ADMIN.getValue() != null ?
				LicenseConfig.LOCAL_ADMIN.getValue() : "");

			// Write hardware info in JSON format
			usage.setHardwareInfo(hardwareInfoJson());

			// encode the information for post
			String gsonString = TextUtils.encode(new Gson().toJson(usage));
			// The payload is encoded twice: TextUtils on the JSON, then URL-encoding with a
			// decrypted charset name.
			String encodedString = URLEncoder.encode(gsonString, LocalFileEncryptionUtil.decryptOrExit(""));

			// create request
			final HttpPost request = new HttpPost(url + LocalFileEncryptionUtil.decryptOrExit(""));
			final StringEntity jsonEntity = new StringEntity(encodedString);
			request.setEntity(jsonEntity);
			request.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));
			request.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));

			// send request
			final HttpResponse response = client.execute(request);

			// read response body
			String responseString = EntityUtils.toString(response.getEntity(), LocalFileEncryptionUtil.decryptOrExit(""));

			// check response
			if (response.getStatusLine().getStatusCode() != 200 || StringUtils.isBlank(responseString)) {
				// A non-200 status or a blank body counts as failure even though the request
				// completed.
				return false;
			}

		} catch (LookupException ex) {
			// Each caught exception type maps to false, so sendUsageReport can fall back to the
			// second address.
			return false;
		} catch (ClientProtocolException e) {
			// http protocol exception
			return false;
		} catch (IOException e) {
			// IO exception or HttpResponseException
			return false;
		} catch (IllegalStateException e) {
			return false;
		}

		// Reached only after a 200 status with a non-blank body.
		return true;
	}

	private static String hardwareInfoJson() {
		SystemInformation info = new SystemInformation();
		try {
			// Each value is read in its own try, so one failure leaves just that field unset while
			// the others still fill.
			info.setHostName(InetAddress.getLocalHost().getHostName());
		} catch (Throwable ex) {} // NOOP
		try {
			// Appending "" turns a null property into the text "null".
			info.setOsArch(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")) + "");
		} catch (Throwable ex) {} // NOOP
		try {
			info.setOsName(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
		} catch (Throwable ex) {} // NOOP
		try {
			info.setOsVersion(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
		} catch (Throwable ex) {} // NOOP
		return new Gson().toJson(info);
	}

	/**
	 * Reading through a DigestInputStream updates the digest as bytes pass, so the read loop can
	 * discard the data.
	 */
	private static String fileChecksum(String filePath) {
		try {
			MessageDigest md = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit(""));
			// The path is URL-decoded first, because a code-source path can hold escapes such as
			// %20.
			String decodedPath = URLDecoder.decode(filePath, "UTF-8");
			InputStream fis = new FileInputStream(decodedPath);
			InputStream dis = new DigestInputStream(fis, md);
			byte[] buffer = new byte[8192];
			while ((dis.read(buffer) != -1));

			byte[] digest = md.digest();

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				sb.append(String.format("", digest[i]));
			}

			((DigestInputStream) dis).close();

			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// A missing algorithm or unreadable file yields a decrypted fallback string instead of
			// an exception.
			return LocalFileEncryptionUtil.decryptOrExit("");
		} catch (IOException e) {
			return LocalFileEncryptionUtil.decryptOrExit("");
		}
	}

	private static String appLocation() {
		// Path of the jar or class directory this class was loaded from.
		String location = LicenseUsageReporter.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		try {
			return new File(location).getCanonicalPath();
		} catch (IOException ioex) {
			// Falls back to the raw path when canonicalization fails.
			return location;
		}
	}

	private static String appPathWithSuffix() {
		String appLocation = appLocation();
		// Both separators are checked, so "C:\app\lib\x.jar" keeps "C:\app\lib\"; with no
		// separator, -1 + 1 = 0 leaves an empty prefix and only the suffix is returned.
		int rightmostSlashPosition = Math.max(appLocation.lastIndexOf("/"), appLocation.lastIndexOf("\\"));
		appLocation = appLocation.substring(0, rightmostSlashPosition + 1);
		String fileName = platformSuffix();
		return appLocation + fileName;
	}

	private static String platformSuffix() {
		final String pathSuffix;
		// The OS property is lowercased before the substring checks; the first match wins,
		// otherwise the last branch applies.
		String os = System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")).toLowerCase();
		if (os.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
			pathSuffix = LocalFileEncryptionUtil.decryptOrExit("");
		} else if (os.contains(LocalFileEncryptionUtil.decryptOrExit("")) || os.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
			pathSuffix = LocalFileEncryptionUtil.decryptOrExit("");
		} else {
			pathSuffix = LocalFileEncryptionUtil.decryptOrExit("");
		}
		return pathSuffix;
	}
}
