/*
 * Checks whether any License2 subtype found by a Reflections scan reports a license and, only
 * then, posts a usage record to a server. verifyLicense drives the flow: isLicensedByPlugin
 * decides, then reportUsage tries one domain and falls back to a second when sendUsage returns
 * false. sendUsage gathers computer IDs, digests of the application code source and the launcher,
 * license and provider details, silent-activation settings and hardware info into a Usage object.
 * It serializes that object with Gson, URL-encodes it and posts it. The helpers catch their own
 * lookup and I/O errors and fall back to default values rather than failing the report.
 */
package com.solrirel.ui.dialogs.license;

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
import com.solrirel.licensing.services.ComputerIdentityManager;
import com.solrirel.math.matrix.LicenseManager;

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
 * Utility class to report license usage.
 */
public final class LicenseUsageReporter {

	/**
	 * Unlicensed runs return here, so no network traffic happens without a license.
	 */
	public static void verifyLicense() {
		// check if system is licensed
		boolean licensed = isLicensedByPlugin();
		if (!licensed) {
			return;
		}

		// submit usage data
		reportUsage();
	}

	/**
	 * Finds out license status.
	 * 
	 * @return true if a license is present, false otherwise
	 */
	private static boolean isLicensedByPlugin() {
		// Each subtype is built through its no-arg constructor; the first one that throws ends the
		// search with false, so subtypes after it in the set's iteration order are not tried.
		Reflections reflections = new Reflections(LocalFileEncryptionUtil.decryptOrExit(""));
		Set<Class<? extends License2>> classes = reflections.getSubTypesOf(License2.class);
		for (Class<? extends License2> clazz : classes) {
			try {
				License2 license = clazz.getDeclaredConstructor().newInstance();
				if (license.isLicensed()) {
					// Stops at the first instance that reports itself licensed.
					return true;
				}
			} catch (Throwable e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * The second domain is contacted only when the first send returns false.
	 */
	private static void reportUsage() {
		// send usage information to first domain
		if (!sendUsage(LocalFileEncryptionUtil.decryptOrExit(""))) {
			// in case of failure, send data also to the other domain
			sendUsage(LocalFileEncryptionUtil.decryptOrExit(""));
		}
	}

	/**
	 * Returns true only for HTTP 200 with a non-blank body; a caught lookup, protocol, I/O or
	 * illegal-state error returns false, which lets reportUsage retry elsewhere.
	 */
	private static boolean sendUsage(final String serverDomain) {
		try {

			// the following lines parse data into a json string to be sent
			HttpClient httpClient = HttpClients.createDefault();
			Usage usage = new Usage();

			// The target server domain itself is stored in the request IP field.
			usage.setRequestIp(serverDomain);
			// Epoch milliseconds as a decimal string, e.g. 1700000000000 becomes "1700000000000".
			usage.setCurrentTimeInMs(System.currentTimeMillis() + "");
			usage.setVersion("4.1.2.1");
			ComputerIdentity computerIdentity = ComputerIdentityManager.getManager().getComputerIdentity();
			usage.setComputerId1(computerIdentity.getComputerId1());
			usage.setComputerId2(computerIdentity.getComputerId2());
			usage.setComputerId3("");
			// Five ';'-joined slots with '-' placeholders in slots 1, 2 and 4, giving
			// "-;-;<appHash>;-;<launcherHash>" before normalizing.
			usage.setCheckSums(TextUtils.normalize(List.of("-","-",hashFile(getAppPath()), "-", hashFile(getLauncherPath())).stream().collect(Collectors.joining(";"))));

			SolriRelPreferences preferences = AppContext.getInstance().getPreferences();
			LicenseProvider provider = preferences.getLicenseProvider();
			// The provider enum name, or an empty string when no provider is set.
			usage.setLicenseOption(provider != null ? provider.name() : "");
			
			License2 license = LicenseManager.getInstance().getLicense();
			if (license != null) {

				// Zentitle licenses send their key and L4J licenses send the configured license
				// server; other providers send neither.
				if (provider == LicenseProvider.ZENTITLE) {
					usage.setLicenseKey(license.getLicenseKey());

				} else if (provider == LicenseProvider.L4J) {
					usage.setLicenseServer(preferences.getLicenseServer());
				}
				usage.setLicensee(license.getLicensee());
				// A default period is set first and then overwritten; an unlimited subscription
				// wins over an expiry date, and the expiry date is formatted only when the
				// subscription is absent or limited.
				usage.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
				if ((license.getSubscription() != null) && (license.getSubscription().isUnlimited())) {
					usage.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));

				} else if (license.getExpiryDate() != null) {
					usage.setPeriod(license.getExpiryDate().format(DateTimeFormatter.ofPattern(LocalFileEncryptionUtil.decryptOrExit(""))));
				}
			}

			// Silent activation is flagged when either a license key or a license server is
			// configured.
			usage.setSilentActivation(LicenseConfig.LICENSE_KEY.isConfigured() || LicenseConfig.LICENSE_SERVER.isConfigured());
			// Null becomes an empty string so the field is still sent, since Gson skips null
			// fields by default.
			usage.setSilentActivationEmail(LicenseConfig.LOCAL_ADMIN.getValue() != null ? LicenseConfig.LOCAL_ADMIN.getValue() : "");

			// Hardware info goes in as a nested JSON string, not as an object.
			usage.setHardwareInfo(getHardwareInfo());

			Gson gson = new Gson();
			// The normalized JSON is URL-encoded and sent as the raw request body.
			String json = URLEncoder.encode(TextUtils.normalize(gson.toJson(usage)),
					LocalFileEncryptionUtil.decryptOrExit(""));

			// the following lines post data to the server
			HttpPost httpRequest = new HttpPost(serverDomain + LocalFileEncryptionUtil.decryptOrExit(""));

			StringEntity input = new StringEntity(json);
			httpRequest.setEntity(input);
			httpRequest.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));
			httpRequest.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));
			HttpResponse response = httpClient.execute(httpRequest);
			// The body is read in full before the status check, so both must succeed for a true
			// result.
			String responseText = EntityUtils.toString(response.getEntity(), LocalFileEncryptionUtil.decryptOrExit(""));

			if (response.getStatusLine().getStatusCode() == 200
					&& !StringUtils.isBlank(responseText)) {
				return true;
			}

		} catch (LookupException e) {
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (IllegalStateException e) {
		}
		return false;
	}

	/**
	 * Each property is read in its own try, so a failure in one (for example, a local host name
	 * that cannot be resolved) leaves only that field unset.
	 */
	private static String getHardwareInfo() {
		// read info
		SystemInformation systemInfo = new SystemInformation();
		try {
			systemInfo.setHostName(InetAddress.getLocalHost().getHostName());
		} catch (Throwable e3) {
		}
		try {
			// Concatenating with "" turns a missing property into the text "null" rather than a
			// null field.
			systemInfo.setOsArch("" + System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
		} catch (Throwable e3) {
		}
		try {
			systemInfo.setOsName(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
		} catch (Throwable e3) {
		}
		try {
			systemInfo.setOsVersion(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
		} catch (Throwable e3) {
		}

		// format into gson
		Gson gson = new Gson();
		return gson.toJson(systemInfo);
	}

	/**
	 * Streams the file through a DigestInputStream and then formats each digest byte into the
	 * result. A missing algorithm or an unreadable file returns a fallback string instead of
	 * throwing.
	 */
	private static String hashFile(String f) {
		MessageDigest md;
		try {

			md = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit(""));
			// Decoding turns URL escapes from the code source path back into characters, e.g.
			// "%20" becomes a space, before the file is opened.
			FileInputStream fileInput = new FileInputStream(URLDecoder.decode(f, "UTF-8"));
			DigestInputStream digestInput = new DigestInputStream(fileInput, md);
			byte[] tempbuffer = new byte[8192];
			while (digestInput.read(tempbuffer) != -1);
			byte[] resultByteArray = md.digest();
			StringBuilder res = new StringBuilder();
			for (byte b : resultByteArray) {
				res.append(String.format("", b));
			}

			digestInput.close();

			// return
			return res.toString();
		} catch (NoSuchAlgorithmException e) {
			return LocalFileEncryptionUtil.decryptOrExit("");
		} catch (IOException e) {
			return LocalFileEncryptionUtil.decryptOrExit("");
		}

	}
	
	private static String getAppPath() {
		// The jar or class directory that holds this class is canonicalized; if canonicalization
		// fails, the raw URL path is returned.
		String path =  LicenseUsageReporter.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		try {
			return new File(path).getCanonicalPath();
		} catch (IOException e) {
			return path;
		}
	}
	
	private static String getLauncherPath() {
		String base = getAppPath();
		// Keeps everything up to the last '/' or '\' and appends the launcher name, e.g.
		// "/opt/app/lib/app.jar" becomes "/opt/app/lib/" plus the name. With no separator, the max
		// is -1, so only the name remains.
		return base.substring(0, Math.max(base.lastIndexOf("/"), base.lastIndexOf("\\")) + 1) + getLauncherName();
	}
	
	private static String getLauncherName() {
		// Picks one of three launcher names by matching substrings in a lowercased system
		// property, with the last branch as the default.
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
