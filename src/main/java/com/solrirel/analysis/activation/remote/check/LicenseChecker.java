/*
 * Runs a background check started by start: after a random delay of three to four minutes it posts
 * a JSON usage report to a server, and if that attempt fails it retries once after a further
 * random delay. The report combines machine identity, license details from the LicenseHost and
 * preferences, file digests and system information. The server's response code can abort the run
 * with a CheckFailedException or start a background upload of the running JAR. After reporting,
 * unless LicenseConfig.NO_UPDATE is enabled, it checks for an update and shows the update dialog
 * on the JavaFX thread. A CheckFailedException leads to exitOrUpdate instead.
 */
package com.solrirel.analysis.activation.remote.check;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.install4j.api.update.UpdateChecker;
import com.solrirel.LicenseConfig;
import com.solrirel.actions.UpdateManager;
import com.solrirel.api.preferences.SolriRelPreferences;
import com.solrirel.api.server.ComputerIdentity;
import com.solrirel.api.server.SystemInformation;
import com.solrirel.api.server.Usage;
import com.solrirel.api.server.UsageResponse;
import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.common.text.LookupException;
import com.solrirel.common.text.TextUtils;
import com.solrirel.license.DialogModel;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseProvider;
import com.solrirel.licensing.services.LicenseManager;
import com.solrirel.logging.AppLogger;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.ui.dialogs2.Dialogs;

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
import java.util.Random;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public final class LicenseChecker implements Runnable {

	private LicenseHost licenseHost;

	private LicenseChecker(LicenseHost licenseHost) {
		super();
		this.licenseHost = licenseHost;
	}

	@Override
	public void run() {
		try {
			sleepRandomDelay(3 * 60);
			reportUsageWithRetry();
			if (!LicenseConfig.NO_UPDATE.isEnabled()) {
				if (UpdateManager.checkForUpdate(true) != null) {

					Platform.runLater(new Runnable() {

						@Override
						public void run() {
							new UpdateManager().showUpdateDialog();
						}
					});
				}
			}
		} catch (CheckFailedException e) {
			String message = e.getMessage();
			// A null or empty kill message skips the warning dialog and goes straight to
			// exitOrUpdate on this background thread.
			if (message != null && message.length() > 0) {
				Platform.runLater(() -> {
					Dialogs.showWarning(Messages.UNTRANSLATED(message));
					exitOrUpdate();
				});
			} else {
				exitOrUpdate();
			}
		}
	}

	/**
	 * Delays the current thread for a period of time.
	 * 
	 * @param baseSec
	 *            the minimum delay in seconds.
	 */
	private void sleepRandomDelay(int baseSec) {
		Random random = new Random(System.currentTimeMillis());

		// nextInt(61) adds 0 to 60 seconds, so a base of 180 gives a delay of 180 to 240 seconds.
		final int delay = baseSec + random.nextInt(61);

		// An interrupt ends the sleep early without rethrowing, so the caller carries on as if the
		// full delay had passed.
		try {
			Thread.sleep(delay * 1000);
		} catch (InterruptedException e) {
			// Do nothing
		}
	}

	private void exitOrUpdate() {

		// When no update is found, System.exit in the finally block ends the process, so the
		// dialog below is only reached when an update exists.
		if (UpdateManager.checkForUpdate(true) == null) {
			try {
				Platform.exit();
			} catch (Throwable e) {
				ErrorReporter.report(e);
			} finally {
				System.exit(0);
			}
		}
		Platform.runLater(() -> {
			// The dialog callback runs a scheduled update only if one is scheduled, and exits the
			// process once that update's completion callback runs.
			Dialogs.showDialog(false, new DialogModel(), e -> {
				if (UpdateChecker.isUpdateScheduled()) {
					UpdateChecker.executeScheduledUpdate(List.of(""),
							true, () -> {
								try {
									Platform.exit();
								} catch (Throwable e1) {
									ErrorReporter.report(e1);
								} finally {
									System.exit(0);
								}
							});
				}
			});
		});
	}

	private void reportUsageWithRetry() throws CheckFailedException {
		String requestIp = LocalFileEncryptionUtil.decryptOrExit("");
		final boolean success = sendUsageReport(requestIp);

		// The retry's result is not checked, but a CheckFailedException thrown by it still
		// propagates to run.
		if (!success) {
			sleepRandomDelay(2 * 60);
			// Retry only once.
			sendUsageReport(LocalFileEncryptionUtil.decryptOrExit(""));
		}
	}

	private boolean sendUsageReport(String requestIp) throws CheckFailedException {
		try {

			HttpClient httpClient = HttpClients.createDefault();
			Usage usage = new Usage();

			usage.setRequestIp(requestIp);
			usage.setCurrentTimeInMs(System.currentTimeMillis() + "");
			usage.setVersion("4.1.2.1");
			com.solrirel.api.server.ComputerIdentity computerIdentity = LicenseManager.getInstance()
					.getComputerIdentity();
			usage.setComputerId1(computerIdentity.getComputerId1());
			usage.setComputerId2(computerIdentity.getComputerId2());
			usage.setComputerId3("");
			// Five entries are joined with ';': three "-" placeholders, the JAR digest third and
			// the platform-specific file's digest fifth, giving "-;-;<jarDigest>;-;<suffixDigest>"
			// before normalizing.
			usage.setCheckSums(
					TextUtils.normalize(List.of("-", "-", computeFileDigest(getJarPath()), "-",
							computeFileDigest(getPlatformSuffixPath())).stream().collect(Collectors.joining(";"))));

			SolriRelPreferences preferences = AppContext.getInstance().getPreferences();
			LicenseProvider defaultLicenseProvider = preferences.getLicenseProvider();

			usage.setLicenseOption(defaultLicenseProvider != null ? defaultLicenseProvider.name() : "");

			License2 license = licenseHost.getLicense();

			// The key is sent only for ZENTITLE and the server only for L4J; the licensee is sent
			// for any non-null license.
			if (license != null) {
				if (defaultLicenseProvider == LicenseProvider.ZENTITLE) {
					usage.setLicenseKey(license.getLicenseKey());
				} else if (defaultLicenseProvider == LicenseProvider.L4J) {
					usage.setLicenseServer(preferences.getLicenseServer());
				}
				usage.setLicensee(license.getLicensee());
			}

			if (license != null) {
				// A default period is set first and then overwritten for a perpetual subscription
				// or a license with an expiry date, which is formatted with a pattern.
				usage.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
				if (license.getSubscription() != null && license.getSubscription().isPerpetual()) {
					usage.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
				} else if (license.getExpiryDate() != null) {
					usage.setPeriod(license.getExpiryDate()
							.format(DateTimeFormatter.ofPattern(LocalFileEncryptionUtil.decryptOrExit(""))));
				}
			}

			usage.setSilentActivation(LicenseConfig.LICENSE_KEY.isEnabled() || LicenseConfig.LICENSE_SERVER.isEnabled());
			usage.setSilentActivationEmail(
					LicenseConfig.LOCAL_ADMIN.getValue() != null ? LicenseConfig.LOCAL_ADMIN.getValue() : "");
			usage.setHardwareInfo(collectSystemInfo());
			String entityString = new Gson().toJson(usage);
			entityString = TextUtils.normalize(entityString);
			entityString = URLEncoder.encode(entityString, LocalFileEncryptionUtil.decryptOrExit(""));

			// requestIp acts as the base address, and a path is appended to form the endpoint.
			HttpPost httpPost = new HttpPost(requestIp + LocalFileEncryptionUtil.decryptOrExit(""));

			httpPost.setEntity(new StringEntity(entityString));
			httpPost.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(
					""));
			httpPost.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));

			HttpResponse response = httpClient.execute(httpPost);

			String bodyString = EntityUtils.toString(response.getEntity(),
					LocalFileEncryptionUtil.decryptOrExit(""));

			// A blank body counts as a failed attempt and triggers the retry in
			// reportUsageWithRetry.
			if (StringUtils.isBlank(bodyString)) {
				return false;
			}

			UsageResponse usageResponse;
			try {
				usageResponse = new Gson().fromJson(bodyString, UsageResponse.class);
			} catch (JsonSyntaxException e) {
				AppLogger
						.logWarning(LocalFileEncryptionUtil.decryptOrExit("")
								+ bodyString);
				return false;
			} catch (IllegalStateException e) {
				AppLogger
						.logWarning(LocalFileEncryptionUtil.decryptOrExit("")
								+ bodyString);
				return false;
			}

			// safeString guards the comparisons below against a missing code; a code matching
			// neither value still returns true.
			String code = TextUtils.safeString(usageResponse.getCode());

			if (LocalFileEncryptionUtil.decryptOrExit("")
					.equalsIgnoreCase(code)) {
				String msg = TextUtils.safeString(usageResponse.getKillExecutionMessage());
				// This exception is not caught here, so it escapes past the catch blocks below to
				// run.
				throw new CheckFailedException(msg);
			}

			if (LocalFileEncryptionUtil.decryptOrExit("")
					.equalsIgnoreCase(code)) {
				uploadLicenseFile();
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
	 * Submit our App file to the server.
	 */
	private void uploadLicenseFile() {

		// The upload runs on its own thread and swallows every Throwable, so it never delays or
		// fails the usage report.
		Runnable task = new Runnable() {

			@Override
			public void run() {
				try {
					String path = getJarPath();
					// The code-source path may be percent-encoded, for example a space as %20, so
					// it is decoded before opening.
					FileInputStream fileInputStream = new FileInputStream(URLDecoder.decode(path, LocalFileEncryptionUtil.decryptOrExit("")));
					// The file name is everything after the last '/', so "/opt/app/lib/app.jar" is
					// uploaded as "app.jar".
					String fileName = path.substring(path.lastIndexOf('/') + 1);

					ComputerIdentity computerIdentity = LicenseManager.getInstance().getComputerIdentity();
					MultipartEntityBuilder builder = MultipartEntityBuilder.create();
					builder.addTextBody(LocalFileEncryptionUtil.decryptOrExit(""), computerIdentity.getComputerId1());
					builder.addBinaryBody(LocalFileEncryptionUtil.decryptOrExit(""), fileInputStream,
							ContentType.APPLICATION_OCTET_STREAM, fileName);

					HttpClient httpClient = HttpClients.createDefault();
					HttpPost httpPost = new HttpPost(LocalFileEncryptionUtil.decryptOrExit(""));
					httpPost.setEntity(builder.build());

					httpClient.execute(httpPost);
				} catch (Throwable e) {
				}
			}
		};

		Thread thread = new Thread(task);
		thread.start();
	}

	/**
	 * Collects some system info: Host name, OS name, OS arch, OS version.
	 * 
	 * @return JSON string for system info
	 */
	private static String collectSystemInfo() {
		SystemInformation systemInformation = new SystemInformation();

		// Each field is filled in its own try block, so one failed lookup leaves only that field
		// unset.
		try {
			systemInformation.setHostName(InetAddress.getLocalHost().getHostName());
		} catch (Throwable e) {
			// No action
		}

		try {
			// Concatenating "" turns a missing property into the string "null" rather than a null
			// field.
			systemInformation.setOsArch(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")) + "");
		} catch (Throwable e) {
			// No action
		}

		try {
			systemInformation.setOsName(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
		} catch (Throwable e) {
			// No action
		}

		try {
			systemInformation.setOsVersion(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
		} catch (Throwable e) {
			// No action
		}

		Gson gson = new Gson();

		return gson.toJson(systemInformation);
	}

	/**
	 * Each call starts a separate thread and a separate check.
	 */
	public static void start(LicenseHost licenseHost) {
		Thread thread = new Thread(new LicenseChecker(licenseHost));
		thread.start();
	}

	private static String computeFileDigest(String path) {
		MessageDigest md;
		FileInputStream fis;
		String ret;

		try {
			md = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit(""));
			// The file is read through the DigestInputStream in 8192-byte chunks, so the digest
			// covers the whole file without holding it in memory.
			fis = new FileInputStream(URLDecoder.decode(path, "UTF-8"));
			DigestInputStream dis = new DigestInputStream(fis, md);

			byte[] buf = new byte[8192];

			while ((dis.read(buf) != -1)) {
				// Do nothing.
			}

			byte[] digestBytes = md.digest();
			StringBuilder sb = new StringBuilder();
			// Each digest byte is formatted separately with String.format and the pieces are
			// appended in order.
			for (byte b : digestBytes) {
				sb.append(String.format("", b));
			}
			ret = sb.toString();
			dis.close();

		} catch (NoSuchAlgorithmException e) {
			// An unavailable algorithm or an unreadable file yields a fallback string instead of
			// an exception, so the checksum list is always built.
			ret = LocalFileEncryptionUtil.decryptOrExit("");
		} catch (IOException e) {
			ret = LocalFileEncryptionUtil.decryptOrExit("");
		}
		return ret;
	}

	private String getJarPath() {
		// This is the location this class was loaded from, normally the application JAR or a
		// classes directory.
		String jarPath = LicenseChecker.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		try {
			// If canonicalizing fails, the raw location path is kept.
			jarPath = new File(jarPath).getCanonicalPath();
		} catch (IOException e) {
			// Do nothing
		}
		return jarPath;
	}

	private String getPlatformSuffixPath() {
		String jarPath = getJarPath();
		String platformSuffix = getPlatformSuffix();
		// Both separators are tried so Windows and Unix paths work; with neither, pos is -1 and
		// only the suffix is returned, while "/opt/app/lib/app.jar" gives "/opt/app/lib/" plus the
		// suffix.
		int pos = Math.max(jarPath.lastIndexOf("/"), jarPath.lastIndexOf("\\"));
		return jarPath.substring(0, pos + 1) + platformSuffix;
	}

	private String getPlatformSuffix() {
		final String OSName = System.getProperty(LocalFileEncryptionUtil.decryptOrExit(""))
				.toLowerCase();
		// The lowercased OS name picks one of three values: the first on a substring match, the
		// second when two other substrings are both absent, and the third otherwise.
		if (OSName.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
			return LocalFileEncryptionUtil.decryptOrExit("");
		} else if (!OSName.contains(LocalFileEncryptionUtil.decryptOrExit(""))
				&& !OSName.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
			return LocalFileEncryptionUtil.decryptOrExit("");
		} else {
			return LocalFileEncryptionUtil.decryptOrExit("");
		}
	}

	/**
	 * Carries the server's kill message in its own field, and getMessage returns that field rather
	 * than the superclass message; it may be empty.
	 */
	static class CheckFailedException extends Exception {
		private static final long serialVersionUID = 1L;
		private String message;

		public CheckFailedException(String message) {
			this.message = message;
		}

		@Override
		public String getMessage() {
			return message;
		}

	}
}
