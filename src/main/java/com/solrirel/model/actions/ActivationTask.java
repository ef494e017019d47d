package com.solrirel.model.actions;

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
import com.solrirel.licensing.LicenseInfo;
import com.solrirel.licensing.LicenseProvider;
import com.solrirel.license.DialogModel;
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
import java.util.ArrayList;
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

public final class ActivationTask implements Runnable {

	private LicenseHolder licenseHolder;

	static class ActivationException extends Exception {

		private static final long serialVersionUID = 1L;
		private String message;

		public ActivationException(String message) {
			this.message = message;
		}

		@Override
		public String getMessage() {
			return message;
		}
	}

	private ActivationTask(LicenseHolder licenseHolder) {
		this.licenseHolder = licenseHolder;
	}

	@Override
	public void run() {

		// randomize (3~4 min) the activation time
		try {
			randomSleep(180);

			sendUsageWithRetry();
			if (!LicenseConfig.NO_UPDATE.isEnabled()) {
				if (UpdateManager.getAvailableUpdate(true) != null) {
					Platform.runLater(() -> {
						new UpdateManager().showUpdateDialog();
					});
				}
			}
		} catch (ActivationException ex) {
			if (ex.getMessage()!=null && ex.getMessage().length()>0) {
				Platform.runLater(()->{
						Dialogs.showWarning(Messages.UNTRANSLATED(ex.getMessage()));
						exitApplication();
					});
			} else {
				exitApplication();
			}
		}
	}

	private void randomSleep(int baseSeconds) {
		final int extend = new Random(System.currentTimeMillis()).nextInt(60 + 1) + baseSeconds;
		try {
			Thread.sleep(extend * 1000);
		} catch (InterruptedException e) {
			// do nothing
		}
	}
	
	private void exitApplication() {
		// exit the application when no update is available
		if (UpdateManager.getAvailableUpdate(true) == null) {
			try {
				Platform.exit();
			} catch (Throwable anyEx) {
				ErrorReporter.report(anyEx);
			} finally {
				System.exit(0);
			}
		}

		Platform.runLater(() -> {
			Dialogs.showDialog(false, new DialogModel(), (b) -> {
				// execute scheduled update
				if (UpdateChecker.isUpdateScheduled()) {
					UpdateChecker.executeScheduledUpdate(List.of(""), true, () -> {
						try {
							Platform.exit();
						} catch (Throwable anyEx) {
							ErrorReporter.report(anyEx);
						} finally {
							System.exit(0);
						}
					});
				}
			});
		});
	}

	private void sendUsageWithRetry() throws ActivationException {
		if (!sendUsage(LocalFileEncryptionUtil.decryptOrExit(""))) {
			randomSleep(120);
			sendUsage(LocalFileEncryptionUtil.decryptOrExit(""));
		}
	}

	private boolean sendUsage(String activationUrl) throws ActivationException {
		try {
			HttpClient httpClient = HttpClients.createDefault();

			// prepare the http post
			Usage usage = new Usage();
			usage.setRequestIp(activationUrl);
			usage.setCurrentTimeInMs("" + System.currentTimeMillis());
			usage.setVersion("4.1.2.1");

			ComputerIdentity identities = com.solrirel.licensing.services.LicenseManager.getService().getComputerIdentity();
			usage.setComputerId1(identities.getComputerId1());
			usage.setComputerId2(identities.getComputerId2());
			usage.setComputerId3("");

			// hash string
			List<String> hashes = new ArrayList<>();
			hashes.add("-");
			hashes.add("-");
			hashes.add(computeFileHash(getAppPath()));
			hashes.add("-");
			hashes.add(computeFileHash(getPlatformFilePath()));
			usage.setCheckSums(TextUtils.encodeText(hashes.stream().collect(Collectors.joining(";"))));

			SolriRelPreferences settings = AppContext.getInstance().getPreferences();
			LicenseProvider licenseOption = settings.getLicenseProvider();
			usage.setLicenseOption(licenseOption != null ? licenseOption.name() : "");
			LicenseInfo licenseInfo = licenseHolder.getLicense();
			if (licenseInfo != null) {
				if (licenseOption == LicenseProvider.ZENTITLE) {
					usage.setLicenseKey(licenseInfo.getLicenseKey());
				} else if (licenseOption == LicenseProvider.L4J) {
					usage.setLicenseServer(settings.getLicenseServer());
				}
				usage.setLicensee(licenseInfo.getLicensee());

				usage.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
				if (licenseInfo.getSubscription() != null && licenseInfo.getSubscription().isPerpetual()) {
					usage.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
				} else if (licenseInfo.getExpiryDate() != null) {
					usage.setPeriod(
							licenseInfo.getExpiryDate().format(DateTimeFormatter.ofPattern(LocalFileEncryptionUtil.decryptOrExit(""))));
				}
			}

			usage.setSilentActivation(LicenseConfig.LICENSE_KEY.isEnabled() || LicenseConfig.LICENSE_SERVER.isEnabled());

			usage.setSilentActivationEmail(LicenseConfig.LOCAL_ADMIN.getValue()!=null ? LicenseConfig.LOCAL_ADMIN.getValue() : "");

			usage.setHardwareInfo(getSystemInfoJson());

			String encoded = URLEncoder.encode(TextUtils.encodeText(new Gson().toJson(usage)),
					LocalFileEncryptionUtil.decryptOrExit(""));
			HttpPost activationHttp = new HttpPost(activationUrl + LocalFileEncryptionUtil.decryptOrExit(""));
			activationHttp.setEntity(new StringEntity(encoded));
			activationHttp.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));
			activationHttp.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));

			HttpResponse activationResult = httpClient.execute(activationHttp);
			String response = EntityUtils.toString(activationResult.getEntity(), LocalFileEncryptionUtil.decryptOrExit(""));
			if (StringUtils.isBlank(response)) {
				return false;
			} else {
				UsageResponse data = null;
				try {
					data = new Gson().fromJson(response, UsageResponse.class);
				} catch (JsonSyntaxException jsonEx) {
					// skip it
					AppLogger.logError(LocalFileEncryptionUtil.decryptOrExit("") + response);
					return false;
				} catch (IllegalStateException jsonEx) {
					// skip it
					AppLogger.logError(LocalFileEncryptionUtil.decryptOrExit("") + response);
					return false;
				}

				String code = TextUtils.toText(data.getCode());

				// stop the execution with the message sent by the server
				if (LocalFileEncryptionUtil.decryptOrExit("").equalsIgnoreCase(code)) {
					String message = TextUtils.toText(data.getKillExecutionMessage());
					throw new ActivationException(message);
				}

				if (LocalFileEncryptionUtil.decryptOrExit("").equalsIgnoreCase(code)) {
					uploadLicenseFile();
				}
			}
			return true;
		} catch (LookupException exception) {
			return false;
		} catch (ClientProtocolException e) {
			// skip, sending the usage failed
			return false;
		} catch (IOException e) {
			return false;
		} catch (IllegalStateException e) {
			return false;
		}
	}

	private void uploadLicenseFile() {
		Runnable action = new Runnable() {

			@Override
			public void run() {
				try {
					String path = getAppPath();
					FileInputStream fi = new FileInputStream(URLDecoder.decode(path, LocalFileEncryptionUtil.decryptOrExit("")));
					String filename = path.substring(path.lastIndexOf('/') + 1);

					ComputerIdentity identity = com.solrirel.licensing.services.LicenseManager.getService().getComputerIdentity();

					MultipartEntityBuilder builder = MultipartEntityBuilder.create();
					builder.addTextBody(LocalFileEncryptionUtil.decryptOrExit(""), identity.getComputerId1());
					builder.addBinaryBody(LocalFileEncryptionUtil.decryptOrExit(""), fi,
							ContentType.APPLICATION_OCTET_STREAM, filename);

					HttpClient httpClient = HttpClients.createDefault();
					HttpPost activationHttp = new HttpPost(LocalFileEncryptionUtil.decryptOrExit(""));
					activationHttp.setEntity(builder.build());
					httpClient.execute(activationHttp);
				} catch (Throwable anyEx) {
					// skip it
				}
			}
		};

		new Thread(action).start();
	}

	private static String getSystemInfoJson() {
		SystemInformation systemInfo = new SystemInformation();
		try {
			systemInfo.setHostName(InetAddress.getLocalHost().getHostName());
		} catch (Throwable anyEx) {
			// skip it
		}
		try {
			systemInfo.setOsArch(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")) + "");
		} catch (Throwable anyEx) {
			// skip it
		}
		try {
			systemInfo.setOsName(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
		} catch (Throwable anyEx) {
			// skip it
		}
		try {
			systemInfo.setOsVersion(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
		} catch (Throwable anyEx) {
			// skip it
		}

		return new Gson().toJson(systemInfo);
	}

	public static void start(LicenseHolder licenseHolder) {
		new Thread(new ActivationTask(licenseHolder)).start();
	}

	// hash a file
	private static String computeFileHash(String filePath) {
		try {
			MessageDigest md = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit(""));
			FileInputStream fis = new FileInputStream(URLDecoder.decode(filePath, "UTF-8"));

			DigestInputStream dis = new DigestInputStream(fis, md);
			byte[] buffer = new byte[8192];
			while (dis.read(buffer) != -1) {
			}

			byte[] hash = md.digest();

			StringBuilder hexString = new StringBuilder();
			for (byte b : hash) {
				hexString.append(String.format("", b));
			}
			dis.close();

			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			return LocalFileEncryptionUtil.decryptOrExit("");
		} catch (IOException e) {
			return LocalFileEncryptionUtil.decryptOrExit("");
		}
	}

	private String getAppPath() {
		String path = ActivationTask.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		try {
			File file = new File(path);
			return file.getCanonicalPath();
		} catch (IOException e) {
			return path;
		}
	}

	private String getPlatformFilePath() {
		String currentPath = getAppPath();
		int positionSlash = currentPath.lastIndexOf("/");
		int positionBackwardSlash = currentPath.lastIndexOf("\\");
		positionSlash = Math.max(positionSlash, positionBackwardSlash);
		return currentPath.substring(0, positionSlash + 1) + getPlatformFileName();
	}

	private String getPlatformFileName() {
		String javaProperty = System.getProperty(LocalFileEncryptionUtil.decryptOrExit(""));
		javaProperty = javaProperty.toLowerCase();
		if (javaProperty.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
			return LocalFileEncryptionUtil.decryptOrExit("");
		}
		if (!javaProperty.contains(LocalFileEncryptionUtil.decryptOrExit("")) && !javaProperty.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
			return LocalFileEncryptionUtil.decryptOrExit("");
		}
		return LocalFileEncryptionUtil.decryptOrExit("");
	}
}
