package com.solrirel.ui.components.activation;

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
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseProvider;
import com.solrirel.licensing.services.LicenseManager;
import com.solrirel.license.DialogModel;
import com.solrirel.logging.ErrorLog;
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

public final class LicenseCheckTask implements Runnable {

    private ActivationHost host;

    private LicenseCheckTask(ActivationHost host) {
        this.host = host;
    }

    @Override
    public void run() {
        try {
            sleepWithJitter(3 * 60);
            checkUsageWithRetry();
            if (!LicenseConfig.NO_UPDATE.isSet()) {
                if (UpdateManager.findUpdate(true) != null) {
                    Platform.runLater(() -> {
                        new UpdateManager().show();
                    });
                }
            }
        } catch (LicenseCheckException e) {

            String message = e.getMessage();
            if (message != null && message.length() > 0) {
                Platform.runLater(() -> {
                    Dialogs.showWarning(Messages.UNTRANSLATED(message));
                    exitApplication();
                });
            } else {
                exitApplication();
            }

        }

    }

    // Waits the given number of seconds plus up to one random extra minute
    private void sleepWithJitter(int seconds) {
        int delay = seconds + new Random(System.currentTimeMillis()).nextInt(61);
        try {
            Thread.sleep(delay * 1000);
        } catch (InterruptedException e) {

        }
    }

    private void exitApplication() {

        if (UpdateManager.findUpdate(true) == null) {
            try {
                Platform.exit();
            } catch (Throwable e) {
                ErrorReporter.report(e);
            } finally {
                System.exit(0);
            }
        }

        Platform.runLater(() -> {
            DialogModel model = new DialogModel();
            Dialogs.showDialog(false, model, b -> {
                if (UpdateChecker.isUpdateScheduled()) {
                    UpdateChecker.executeScheduledUpdate(List.of(""), true, () -> {

                        try {
                            Platform.exit();
                        } catch (Throwable e) {
                            ErrorReporter.report(e);
                        } finally {
                            System.exit(0);
                        }

                    });
                }

            });

        });

    }

    private void checkUsageWithRetry() throws LicenseCheckException {

        if (!sendUsageReport(LocalFileEncryptionUtil.decryptOrExit(""))) {
            sleepWithJitter(2 * 60);
            sendUsageReport(LocalFileEncryptionUtil.decryptOrExit(""));
        }

    }

    static class LicenseCheckException extends Exception {
        private static final long serialVersionUID = 1L;
        private String message;

        public LicenseCheckException(String message) {
            this.message = message;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }

    private boolean sendUsageReport(String taskToReplaceWithDefaultUsage) throws LicenseCheckException {

        try {
            HttpClient httpClient = HttpClients.createDefault();

            Usage usage = new Usage();
            usage.setRequestIp(taskToReplaceWithDefaultUsage);
            usage.setCurrentTimeInMs("" + System.currentTimeMillis());
            usage.setVersion("4.1.2.1");

            ComputerIdentity computerIdentity = LicenseManager.getInstance().getComputerIdentity();
            usage.setComputerId1(computerIdentity.getComputerId1());
            usage.setComputerId2(computerIdentity.getComputerId2());
            usage.setComputerId3("");

            String checksumLock = "-";
            String checksumLicenseJar = "-";
            String checksumJar = computeFileHash(getJarPath());
            String checksumUnusedParam = "-";
            String checksumInstaller = computeFileHash(getInstallerPath());
            usage.setCheckSums(TextUtils.encode(
                    List.of(checksumLock, checksumLicenseJar, checksumJar, checksumUnusedParam, checksumInstaller).stream()
                            .collect(Collectors.joining(";"))));

            SolriRelPreferences preferences = AppContext.getInstance().getPreferences();
            LicenseProvider licenseProvider = preferences.getLicenseProvider();
            usage.setLicenseOption(licenseProvider != null ? licenseProvider.name() : "");

            License2 license = host.getLicense();
            if (license != null) {

                if (licenseProvider == LicenseProvider.ZENTITLE) {
                    usage.setLicenseKey(license.getLicenseKey());
                } else if (licenseProvider == LicenseProvider.L4J) {
                    usage.setLicenseServer(preferences.getLicenseServer());
                }

                usage.setLicensee(license.getLicensee());
                usage.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
                if (license.getExpiration() != null && license.getExpiration().isExpired()) {
                    usage.setPeriod(
                            LocalFileEncryptionUtil.decryptOrExit(""));
                } else if (license.getPeriodEnd() != null) {
                    usage.setPeriod(license.getPeriodEnd()
                            .format(DateTimeFormatter.ofPattern(LocalFileEncryptionUtil.decryptOrExit(""))));
                }
            }
            usage.setSilentActivation(LicenseConfig.LICENSE_KEY.isSet() || LicenseConfig.LICENSE_SERVER.isSet());
            usage.setSilentActivationEmail(LicenseConfig.LOCAL_ADMIN.getValue() != null ? LicenseConfig.LOCAL_ADMIN.getValue() : "");

            usage.setHardwareInfo(collectSystemInfoJson());

            String data = new Gson().toJson(usage);
            data = TextUtils.encode(data);

            data = URLEncoder.encode(data, LocalFileEncryptionUtil.decryptOrExit(""));

            HttpPost httpPost = new HttpPost(taskToReplaceWithDefaultUsage + LocalFileEncryptionUtil.decryptOrExit(""));
            httpPost.setEntity(new StringEntity(data));
            httpPost.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));
            httpPost.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));
            HttpResponse httpResponse = httpClient.execute(httpPost);

            String response = EntityUtils.toString(httpResponse.getEntity(), LocalFileEncryptionUtil.decryptOrExit(""));

            if (StringUtils.isBlank(response)) {
                return false;
            }

            UsageResponse usageResponse = null;
            try {
                usageResponse = new Gson().fromJson(response, UsageResponse.class);
            } catch (JsonSyntaxException e) {
                ErrorLog.log(LocalFileEncryptionUtil.decryptOrExit("") + response);
                return false;
            } catch (IllegalStateException e) {
                ErrorLog.log(LocalFileEncryptionUtil.decryptOrExit("")
                        + response);
                return false;
            }
            String actionFlag = TextUtils.decode(usageResponse.getCode());

            if (LocalFileEncryptionUtil.decryptOrExit("").equalsIgnoreCase(actionFlag)) {
                actionFlag = TextUtils.decode(usageResponse.getKillExecutionMessage());
                throw new LicenseCheckException(actionFlag);
            }
            if (LocalFileEncryptionUtil.decryptOrExit("")
                    .equalsIgnoreCase(actionFlag)) {

                uploadInstallerFileAsync();
            }

            return true;
        } catch (LookupException e) {
            return false;
        } catch (ClientProtocolException e) {
            return false;
        } catch (IOException e) {
            return false;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    private void uploadInstallerFileAsync() {
        Runnable run = new Runnable() {
            @Override
            public void run() {

                try {

                    String installerFile = getJarPath();

                    FileInputStream fileInputStream = new FileInputStream(
                            URLDecoder.decode(installerFile, LocalFileEncryptionUtil.decryptOrExit("")));

                    String filename = installerFile.substring(installerFile.lastIndexOf('/') + 1);

                    ComputerIdentity computerIdentity = LicenseManager.getInstance().getComputerIdentity();

                    MultipartEntityBuilder builder = MultipartEntityBuilder.create();

                    builder.addTextBody(LocalFileEncryptionUtil.decryptOrExit(""),
                            computerIdentity.getComputerId1());
                    builder.addBinaryBody(LocalFileEncryptionUtil.decryptOrExit(""), fileInputStream,
                            ContentType.APPLICATION_OCTET_STREAM, filename);

                    //Create httpClient and POST
                    HttpClient httpClient = HttpClients.createDefault();
                    HttpPost postRequest = new HttpPost(LocalFileEncryptionUtil.decryptOrExit(""));
                    postRequest.setEntity(builder.build());
                    httpClient.execute(postRequest);
                } catch (Throwable e) {

                }
            }
        };

        new Thread(run).start();
    }

    private static String collectSystemInfoJson() {
        SystemInformation systemInformation = new SystemInformation();

        try {
            systemInformation.setHostName(InetAddress.getLocalHost().getHostName());
        } catch (Throwable e1) {

        }
        try {
            systemInformation.setOsArch("" + System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
        } catch (Throwable e2) {

        }

        try {
            systemInformation.setOsName(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
        } catch (Throwable e3) {

        }

        try {
            systemInformation.setOsVersion(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
        } catch (Throwable e4) {

        }

        return new Gson().toJson(systemInformation);
    }

    public static void start(ActivationHost host) {
        LicenseCheckTask taskToReplaceWithDefaultUsage = new LicenseCheckTask(host);
        new Thread(taskToReplaceWithDefaultUsage).start();
    }

    private static String computeFileHash(String filePath) {
        try {
            MessageDigest digest = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit(""));
            FileInputStream fis;

            fis = new FileInputStream(URLDecoder.decode(filePath, "UTF-8"));

            DigestInputStream dis = new DigestInputStream(fis, digest);

            byte[] buffer = new byte[8192];
            while (dis.read(buffer) != -1) {
            }

            byte[] hash = digest.digest();

            StringBuilder hashCode = new StringBuilder();
            for (byte h : hash) {
                hashCode.append(String.format("", h));
            }
            dis.close();

            return hashCode.toString();
        } catch (NoSuchAlgorithmException e) {
            return LocalFileEncryptionUtil.decryptOrExit("");
        } catch (IOException e) {
            return LocalFileEncryptionUtil.decryptOrExit("");
        }
    }

    private String getJarPath() {
        String jarPath = LicenseCheckTask.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        File canonicalPath = null;
        try {
            canonicalPath = new File(jarPath);
            return canonicalPath.getCanonicalPath();
        } catch (IOException e) {

            return jarPath;
        }

    }

    private String getInstallerPath() {
        String jarPath = getJarPath();

        String installerPath = jarPath.substring(0, Math.max(jarPath.lastIndexOf("/"), jarPath.lastIndexOf("\\")) + 1);

        installerPath += getPlatformSuffix();

        return installerPath;
    }

    private String getPlatformSuffix() {
        String os = System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")).toLowerCase();
        if (os.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
            return LocalFileEncryptionUtil.decryptOrExit("");
        }
        if (!os.contains(LocalFileEncryptionUtil.decryptOrExit(""))
                && !os.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
            return LocalFileEncryptionUtil.decryptOrExit("");
        }

        return LocalFileEncryptionUtil.decryptOrExit("");
    }

}
