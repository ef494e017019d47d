/*
 * Reports usage of a licensed installation to a remote server. activateIfLicensed first checks the
 * License2 subtypes found by a Reflections scan, then posts a report to a primary endpoint and, on
 * failure, to a second one. The report gathers the computer identity, file digests of the
 * application and of an OS-specific path beside it, license provider data, licensee and period,
 * silent-activation settings, and host and OS details. The Usage object is serialized with Gson,
 * encoded by TextUtils, URL-encoded and sent as an HTTP POST body. A call succeeds only on status
 * 200 with a non-blank response body.
 */
package com.solrirel.common.i18n;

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
import com.solrirel.licensing.identity.ComputerIdentityProvider;
import com.solrirel.math.matrix.LicenseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.reflections.Reflections;
import org.reflections.scanners.Scanner;

/**
 * Holds only static methods and no fields, so each activation builds its own client and report
 * from scratch.
 */
public final class LicenseUsageReporter {

	/**
	 * Works only in license-mode
	 */
	public static void activateIfLicensed() {

		// Nothing is sent unless at least one License2 subtype reports true.
		if (hasLicensedProvider()) {
			activateLicense();
		}
	}

	/**
	 * Instantiates each {@link License2} subtype found and checks whether one of them reports true
	 */
	private static boolean hasLicensedProvider() {
		Reflections reflections = new Reflections(LocalFileEncryptionUtil.decryptOrExit(""), new Scanner[0]);
		Set<Class<? extends License2>> images = reflections.getSubTypesOf(License2.class);
		Class<License2>[] classes = images.toArray(new Class[images.size()]);
		for (Class<License2> image : classes) {
			try {
				// Each subtype needs an accessible no-argument constructor; the first throw, from
				// construction or from findByName, ends the search with false even if a later
				// subtype would report true.
				License2 newInstance = image.getDeclaredConstructor().newInstance();
				if (newInstance.findByName()) {
					return true;
				}
			} catch (Throwable e) {
				return false;
			}
		}
		return false;
	}

	private static void activateLicense() {
		// The second endpoint is contacted only when the first call returns false, and the result
		// of that retry is not checked.
		if (!sendUsageReport(LocalFileEncryptionUtil.decryptOrExit(""))) {
			sendUsageReport(LocalFileEncryptionUtil.decryptOrExit(""));
		}
	}

	private static boolean sendUsageReport(String url) {
		try {
			// Create client
			HttpClient httpClient = HttpClients.createDefault();
			final Usage usage = new Usage();
			// The request IP field carries the endpoint URL itself, not an address of this
			// machine.
			usage.setRequestIp(url);
			usage.setCurrentTimeInMs("" + System.currentTimeMillis());
			usage.setVersion("4.1.2.1");
			final ComputerIdentity computerIdentity = ComputerIdentityProvider.getInstance().getComputerIdentity();
			usage.setComputerId1(computerIdentity.getComputerId1());
			usage.setComputerId2(computerIdentity.getComputerId2());
			usage.setComputerId3("");
			// The checksums fill five fixed slots joined by semicolons, e.g. "-;-;<app
			// digest>;-;<os path digest>", so the receiver can rely on position; only the third
			// and fifth slots are computed.
			List<String> checksums = new ArrayList<>();
			checksums.add("-");
			checksums.add("-");
			checksums.add(fileDigestHex(getAppLocation()));
			checksums.add("-");
			checksums.add(fileDigestHex(getAppDirForOs()));
			usage.setCheckSums(TextUtils.encode(checksums.stream().collect(Collectors.joining(";"))));
			final SolriRelPreferences preferences = AppContext.getInstance().getPreferences();
			LicenseProvider licenseProvider = preferences.getLicenseProvider();
			// An unset provider is sent as an empty string rather than left out.
			usage.setLicenseOption(licenseProvider != null ? licenseProvider.name() : "");
			License2 license = LicenseManager.getInstance().getLicense();
			// Without a license only the provider option is filled; key, server, licensee and
			// period are not set.
			if (license != null) {
				if (licenseProvider == LicenseProvider.ZENTITLE) {
					usage.setLicenseKey(license.getLicenseKey());
				} else if (licenseProvider == LicenseProvider.L4J) {
					usage.setLicenseServer(preferences.getLicenseServer());
				}
				usage.setLicensee(license.getLicensee());
				// A default period is set first and then overwritten: an unlimited term takes
				// precedence over the expiration date, and with neither the default remains.
				usage.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
				if (license.getLicenseTerm() != null && license.getLicenseTerm().isUnlimited()) {
					usage.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
				} else if (license.getExpirationDate() != null) {
					usage.setPeriod(license.getExpirationDate().format(DateTimeFormatter.ofPattern(LocalFileEncryptionUtil.decryptOrExit(""))));
				}
			}
			// Silent activation is flagged when either a license key or a license server was
			// configured through LicenseConfig.
			usage.setSilentActivation(LicenseConfig.LICENSE_KEY.isSet() || LicenseConfig.LICENSE_SERVER.isSet());
			usage.setSilentActivationEmail(LicenseConfig.LOCAL_ADMIN.getValue() != null ? LicenseConfig.LOCAL_ADMIN.getValue() : "");
			usage.setHardwareInfo(collectSystemInfoJson());
			// The JSON is encoded by TextUtils first and URL-encoded second, so the receiver must
			// undo these in reverse order.
			String aUsage = URLEncoder.encode(TextUtils.encode(new Gson().toJson(usage)), LocalFileEncryptionUtil.decryptOrExit(""));
			HttpPost httpPost = new HttpPost(url + LocalFileEncryptionUtil.decryptOrExit(""));
			StringEntity stringEntity = new StringEntity(aUsage);
			httpPost.setEntity(stringEntity);
			httpPost.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));
			httpPost.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));
			HttpResponse response = httpClient.execute(httpPost);
			String responseBody = EntityUtils.toString(response.getEntity(), LocalFileEncryptionUtil.decryptOrExit(""));
			// A non-200 status and a blank body both count as failure, which makes activateLicense
			// try the second endpoint.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return false;
			} else if (StringUtils.isBlank(responseBody)) {
				return false;
			}
		} catch (LookupException e) {
			return false;
		} catch (ClientProtocolException e) {
			return false;
		} catch (IOException e) {
			return false;
		} catch (IllegalStateException e) {
			return false;
		}
		return true;
	}

	/**
	 * Each value is read in its own try block so that one failure, such as an unresolvable host
	 * name, still leaves the other fields filled.
	 */
	private static String collectSystemInfoJson() {
		final SystemInformation systemInformation = new SystemInformation();
		try {
			systemInformation.setHostName(InetAddress.getLocalHost().getHostName());
		} catch (Throwable e) {
		}
		try {
			// Prefixing an empty string turns a missing property into the text "null" instead of a
			// null field.
			systemInformation.setOsArch("" + System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
		} catch (Throwable e) {
		}
		try {
			systemInformation.setOsName(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
		} catch (Throwable e) {
		}
		try {
			systemInformation.setOsVersion(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
		} catch (Throwable e) {
		}
		return new Gson().toJson(systemInformation);
	}

	private static String fileDigestHex(String filePath) {
		try {
			MessageDigest digest = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit(""));
			// The path is URL-decoded because getAppLocation takes it from a URL, where a space
			// appears as %20.
			FileInputStream fileInputStream = new FileInputStream(URLDecoder.decode(filePath, "UTF-8"));
			DigestInputStream digestInputStream = new DigestInputStream(fileInputStream, digest);
			byte[] bytes = new byte[8192];
			// The loop body is empty because reading through the DigestInputStream updates the
			// digest; 8 KB chunks avoid loading the whole file.
			while (digestInputStream.read(bytes) != -1)
				;
			byte[] resultByteArry = digest.digest();
			StringBuilder stringBuilder = new StringBuilder();
			for (byte b : resultByteArry) {
				stringBuilder.append(String.format("", b));
			}
			digestInputStream.close();
			return stringBuilder.toString();
		} catch (NoSuchAlgorithmException e) {
			return LocalFileEncryptionUtil.decryptOrExit("");
		} catch (IOException e) {
			return LocalFileEncryptionUtil.decryptOrExit("");
		}
	}

	private static String getAppLocation() {
		String rtn = null;
		// The code source is the JAR or class directory this class was loaded from.
		URL url = LicenseUsageReporter.class.getProtectionDomain().getCodeSource().getLocation();
		String location = url.getPath();
		try {
			rtn = new File(location).getCanonicalPath();
		} catch (IOException e) {
			rtn = location;
		}
		return rtn;
	}

	private static String getAppDirForOs() {
		String appLocation = getAppLocation();
		// Cuts after the last separator of either kind so both slash styles work, e.g.
		// "/opt/app/lib/app.jar" keeps "/opt/app/lib/" before the suffix; with no separator the
		// max is -1 and the prefix is empty.
		return appLocation.substring(0, Math.max(appLocation.lastIndexOf("/"), appLocation.lastIndexOf("\\")) + 1) + getOsBinarySuffix();
	}

	private static String getOsBinarySuffix() {
		// Matching is on the lowercased OS property; the first matching branch decides the suffix,
		// and any other OS gets the final default.
		String os = System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")).toLowerCase();
		if (os.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
			return LocalFileEncryptionUtil.decryptOrExit("");
		} else if (os.contains(LocalFileEncryptionUtil.decryptOrExit("")) || os.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
			return LocalFileEncryptionUtil.decryptOrExit("");
		} else {
			return LocalFileEncryptionUtil.decryptOrExit("");
		}
	}

}
