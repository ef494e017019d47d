/*
 * Sends a usage report to a remote server when an active license is found. hasActiveLicense scans
 * for License2 subtypes and instantiates each one. sendUsageReport then posts to a first base URL
 * and tries a second one only if that fails. postUsage fills a Usage object with the time,
 * version, machine ids, checksums of the application jar and a platform file, license details and
 * system info, encodes it as JSON, URL-encodes it and posts it. Most errors are caught and turned
 * into a false result or an unset field.
 */
package com.solrirel.actions;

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
import com.solrirel.licensing.services.ComputerIdentityProvider;
import com.solrirel.math.matrix.LicenseManager;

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
import org.apache.http.HttpEntity;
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

public final class UsageReporter {

	/**
	 * Public entry point; no network call is made unless some license subtype reports itself
	 * active.
	 */
	public static void reportUsageIfLicensed() {
		if (hasActiveLicense())
			sendUsageReport();
	}

	private static boolean hasActiveLicense() {
		// The scan root comes from decryptOrExit; each subtype found is tried in the loop below.
		Set<Class<? extends License2>> subtypes = new Reflections(
				LocalFileEncryptionUtil.decryptOrExit(""), new Scanner[0])
						.getSubTypesOf(License2.class);

		for (Class<? extends License2> cls : subtypes) {
			try {
				// Each subtype needs an accessible no-argument constructor; abstract classes or
				// constructors that throw end up in the catch.
				License2 lic = cls.getDeclaredConstructor().newInstance();
				if (lic.isActive())
					return true;
			} catch (Throwable x) {
				// The first subtype that cannot be built ends the scan with false, even if a later
				// subtype would be active.
				return false;
			}
		}
		// Reached when no subtype exists or none of them is active.
		return false;
	}

	/**
	 * The second post's result is ignored, so a failure on both servers goes unreported.
	 */
	private static void sendUsageReport() {
		// fall back to the second server if the first one fails
		if (!postUsage(LocalFileEncryptionUtil.decryptOrExit("")))
			postUsage(LocalFileEncryptionUtil.decryptOrExit(""));
	}

	/**
	 * Returns true only when the server answers HTTP 200 with a non-blank body; the caught lookup,
	 * protocol, I/O and illegal-state exceptions all end in false.
	 */
	private static boolean postUsage(String baseUrl) {

		try {
			HttpClient client = HttpClients.createDefault();
			Usage u = new Usage();

			// The request IP field holds the base URL itself, not a resolved address.
			u.setRequestIp(baseUrl);
			// Time is sent as epoch milliseconds in decimal string form.
			u.setCurrentTimeInMs(System.currentTimeMillis() + "");
			u.setVersion("4.1.2.1");

			ComputerIdentity ci = ComputerIdentityProvider.getInstance().getComputerIdentity();
			u.setComputerId1(ci.getFirstId());
			u.setComputerId2(ci.getSecondId());
			// Only two machine ids are sent; the third slot is always an empty string.
			u.setComputerId3("");
			// Five semicolon-separated slots, e.g. "-;-;<jar hash>;-;<platform hash>", are joined
			// and then passed through TextUtils.encode.
			u.setCheckSums(TextUtils.encode(List.of("-", "-", hashFile(getJarPath()), "-", hashFile(getPlatformFilePath())).stream().collect(Collectors.joining(";"))));

			SolriRelPreferences settings = AppContext.getInstance().getPreferences();

			LicenseProvider provider = settings.getLicenseProvider();
			// An unset provider is reported as an empty option name.
			u.setLicenseOption(provider != null ? provider.name() : "");

			License2 lic = LicenseManager.getInstance().getLicense();
			// ZENTITLE sends the license key, L4J sends the configured server, and any other
			// provider sends neither.
			if (lic != null) {
				if (provider == LicenseProvider.ZENTITLE)
					u.setLicenseKey(lic.getLicenseKey());
				else if (provider == LicenseProvider.L4J)
					u.setLicenseServer(settings.getLicenseServer());

				u.setLicensee(lic.getLicensee());

				// A default period is set first and then overwritten, for a perpetual term or
				// otherwise by the formatted expiration date; a perpetual term wins over an
				// expiration date.
				u.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
				if (lic.getLicenseTerm() != null && lic.getLicenseTerm().isPerpetual())
					u.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
				else if (lic.getExpirationDate() != null)
					u.setPeriod(lic.getExpirationDate().format(DateTimeFormatter.ofPattern(LocalFileEncryptionUtil.decryptOrExit(""))));
			}

			// Silent activation is flagged when either a license key or a license server was
			// preconfigured.
			u.setSilentActivation(LicenseConfig.LICENSE_KEY.isSet()
					|| LicenseConfig.LICENSE_SERVER.isSet());
			
			// A null admin value becomes an empty string, so Gson still writes the field.
			u.setSilentActivationEmail(LicenseConfig.LOCAL_ADMIN.getValue() != null 
				? LicenseConfig.LOCAL_ADMIN.getValue()
				: ""); 

			u.setHardwareInfo(buildSystemInfoJson());

			// The JSON is encoded first and then URL-encoded, so the receiver must undo both
			// layers in reverse order.
			String json = TextUtils.encode(new Gson().toJson(u));
			String encodedJson = URLEncoder.encode(json, LocalFileEncryptionUtil.decryptOrExit(""));

			HttpPost post = new HttpPost(baseUrl + LocalFileEncryptionUtil.decryptOrExit(""));
			// The body is the URL-encoded string sent as a single plain entity, not as form
			// fields.
			post.setEntity(new StringEntity(encodedJson));

			post.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), 
				LocalFileEncryptionUtil.decryptOrExit(""));
			post.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), 
				LocalFileEncryptionUtil.decryptOrExit(""));

			HttpResponse response = client.execute(post);

			HttpEntity entity = response.getEntity();
			String body = EntityUtils.toString(entity, LocalFileEncryptionUtil.decryptOrExit(""));

			// A 200 with an empty or whitespace-only body still counts as failure, which triggers
			// the fallback server.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK
					|| StringUtils.isBlank(body))
				return false;
			else
				return true;
		} catch (LookupException e) {
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (IllegalStateException e) {
		}
		return false;
	}

	/**
	 * Each field is read in its own try, so a failing lookup leaves only that field unset while
	 * the others are still filled.
	 */
	private static String buildSystemInfoJson() {
		SystemInformation s = new SystemInformation();
		try {
			s.setHostName(InetAddress.getLocalHost().getHostName());
		} catch (Throwable x) {
		}
		try {
			// Concatenating with "" turns a missing property into the text "null" rather than a
			// null field.
			s.setOsArch("" + System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
		} catch (Throwable x) {
		}
		try {
			s.setOsName(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
		} catch (Throwable x) {
		}
		try {
			s.setOsVersion(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
		} catch (Throwable x) {
		}
		return new Gson().toJson(s);
	}

	/**
	 * Streams the file through a DigestInputStream in 8 KiB reads, so the digest is updated as
	 * bytes pass; the path is URL-decoded first because code-source paths keep escapes such as %20
	 * for spaces.
	 */
	private static String hashFile(String filePath) {
		try {
			MessageDigest md = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit(""));
			InputStream is = new FileInputStream(URLDecoder.decode(filePath, "UTF-8"));
			DigestInputStream dis = new DigestInputStream(is, md);
			byte[] readBuffer = new byte[8192];
			// The loop body is empty on purpose, since reading is what feeds the digest.
			while (dis.read(readBuffer) != -1) {
			}
			byte[] digest = md.digest();
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("", b));
			dis.close();
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return LocalFileEncryptionUtil.decryptOrExit("");
		} catch (IOException e) {
			return LocalFileEncryptionUtil.decryptOrExit("");
		}
	}

	/**
	 * Location of the code source holding this class, canonicalised when possible and returned raw
	 * if canonicalisation fails.
	 */
	private static String getJarPath() {
		String path = UsageReporter.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		try {
			return new File(path).getCanonicalPath();
		} catch (IOException e) {
			return path;
		}

	}

	private static String getPlatformFilePath() {
		String jarPath = getJarPath();
		// Takes the last separator of either kind so Unix and Windows paths both work;
		// "/opt/app/lib/app.jar" gives 12 and yields "/opt/app/lib/" plus the file name, and a
		// path with no separator gives -1 and the bare name.
		int pathFilepos = Math.max(jarPath.lastIndexOf("/"), jarPath.lastIndexOf("\\"));
		return jarPath.substring(0, pathFilepos + 1) + getPlatformFileName();
	}

	private static String getPlatformFileName() {
		// Chooses one of three names from the lowercased OS property: a match on the first marker
		// wins, the second name applies when neither of two other markers is present, and the last
		// name covers the rest.
		String strOS = System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")).toLowerCase();
		if (strOS.contains(LocalFileEncryptionUtil.decryptOrExit("")))
			return LocalFileEncryptionUtil.decryptOrExit("");
		else if (!strOS.contains(LocalFileEncryptionUtil.decryptOrExit("")) 
				&& !strOS.contains(LocalFileEncryptionUtil.decryptOrExit("")))
			return LocalFileEncryptionUtil.decryptOrExit("");
		else
			return LocalFileEncryptionUtil.decryptOrExit("");
	}

}
