package com.solrirel.ui.charts;

import static com.solrirel.common.text.LocalFileEncryptionUtil.decryptOrExit;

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
import com.solrirel.common.text.LookupException;
import com.solrirel.common.text.TextUtils;
import com.solrirel.license.DialogModel;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseProvider;
import com.solrirel.licensing.services.LicenseService;
import com.solrirel.logging.AppLogger;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.ui.dialogs2.Dialogs;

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

/**
 * Reports application usage (computer identity, file checksums, license and
 * system information) to the server after a random delay and acts on the
 * server's response.
 */
public final class UsageReporter implements Runnable {
    
    private LicenseSource licenseSource;
    
    private UsageReporter(LicenseSource licenseSource){
        this.licenseSource = licenseSource;
    }
    
    @Override
    public void run() {
        try {
            waitRandomDelay(180);
            sendUsageWithRetry();
            if(!LicenseConfig.NO_UPDATE.isEnabled()) {
                boolean updateAlreadyScheduled = UpdateManager.checkForUpdate(true) != null;
                if(updateAlreadyScheduled) {
                    Platform.runLater(() -> {
                        new UpdateManager().showUpdateDialog();
                    });
                }
            }
        } catch (ActivationException e) {
            String message = e.getMessage();
            if(message != null && message.length() > 0) {
                Platform.runLater(()->{
                   Dialogs.showWarning(Messages.UNTRANSLATED(message)); 
                   exitApplication();
                });
            }else {
                this.exitApplication();
            }
        }
    }
    
    /**
     * Sleeps between {@code min} and {@code min + 60} seconds.
     */
    private void waitRandomDelay(int min) {
        Random random = new Random(System.currentTimeMillis());
        int delay = min + random.nextInt(61);
        try {
            Thread.sleep(delay * 1000);
        } catch (InterruptedException e) {
        }
    }
    
    private void exitApplication() {
        boolean updateAlreadyScheduled = UpdateManager.checkForUpdate(true) != null;
        if(!updateAlreadyScheduled) {
            try {
                Platform.exit();
            } catch (Throwable e) {
                ErrorReporter.report(e);
            } finally {
                System.exit(0);
            }    
        }
        Platform.runLater(()-> {
            DialogModel dm = new DialogModel();
            Dialogs.show(false, dm,
                (b)->{
                    boolean updateNow = UpdateChecker.isUpdateScheduled();
                    if(updateNow) {
                        UpdateChecker.executeScheduledUpdate(
                            List.of(""), 
                            true, ()->{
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
    
    private void sendUsageWithRetry() throws ActivationException {
        boolean sent = sendUsage(decryptOrExit(""));
        if(!sent) {
            waitRandomDelay(120);
            sendUsage(decryptOrExit(""));
        }
    }
    
    @SuppressWarnings("deprecation")
    private boolean sendUsage(String requestIP) throws ActivationException {
        HttpClient client;
        try {
            client = HttpClients.createDefault();
            Usage usage = new Usage();
            usage.setRequestIp(requestIP);
            usage.setCurrentTimeInMs(System.currentTimeMillis() + "");
            usage.setVersion("4.1.2.1");
            
            ComputerIdentity compIdentity = LicenseService.getLicenseService().getComputerIdentity();
            usage.setComputerId1(compIdentity.getComputerId1());
            usage.setComputerId2(compIdentity.getComputerId2());
            usage.setComputerId3("");
            
            List<String> paths = List.of(
                    "-",
                    "-",
                    fileChecksum(getJarPath()),//jarChecksum
                    "-",
                    fileChecksum(getOsSpecificFilePath()));
            usage.setCheckSums(
                    TextUtils.sanitize(
                            paths.stream().collect(
                                    Collectors.joining(";"))));
            
            SolriRelPreferences preferences = AppContext.getContext().getPreferences();
            LicenseProvider lp = preferences.getLicenseProvider();
            usage.setLicenseOption(lp != null ? lp.name() : "");
            
            License2 license = licenseSource.getLicense();
            if(license != null) {
                if(lp == LicenseProvider.ZENTITLE) {
                    usage.setLicenseKey(license.getLicenseKey());
                }else if(lp == LicenseProvider.L4J) {
                    usage.setLicenseServer(preferences.getLicenseServer());
                } 
                
                usage.setLicensee(license.getLicensee());
                usage.setPeriod(decryptOrExit(""));
                
                if(license.getSubscription()!=null && license.getSubscription().isPerpetual()) {
                    usage.setPeriod(decryptOrExit(""));
                }else if(license.getExpiryDate() != null){
                    usage.setPeriod(license.getExpiryDate().format(DateTimeFormatter.ofPattern(decryptOrExit(""))));
                }
            }

            usage.setSilentActivation(LicenseConfig.LICENSE_KEY.isEnabled() ||
                            LicenseConfig.LICENSE_SERVER.isEnabled());
            
            usage.setSilentActivationEmail(LicenseConfig.LOCAL_ADMIN.getValue() != null ? LicenseConfig.LOCAL_ADMIN.getValue() : "");
            usage.setHardwareInfo(collectSystemInfo());
            
            String req = new Gson().toJson(usage);
            req = TextUtils.sanitize(req);
            req = URLEncoder.encode(req,decryptOrExit(""));
            HttpPost post = new HttpPost(requestIP + decryptOrExit(""));
            post.setEntity(new StringEntity(req));
            post.setHeader(decryptOrExit(""), decryptOrExit(""));
            post.setHeader(decryptOrExit(""), decryptOrExit(""));
            HttpResponse response = client.execute(post);
            String responseContent = EntityUtils.toString(response.getEntity(), decryptOrExit(""));
            if (StringUtils.isBlank(responseContent)) {
                return false;
            }
            UsageResponse resp;
            try {
                resp = new Gson().fromJson(responseContent, UsageResponse.class);
            } catch (JsonSyntaxException e1) {
                String message = decryptOrExit("") + responseContent;
                AppLogger.logError(message);
                return false;
            } catch (IllegalStateException e11) {
                String message = decryptOrExit("") + responseContent;
                AppLogger.logError(message);
                return false;
            }
            String code = TextUtils.nullToEmpty(resp.getCode());
            // the server may stop the application, optionally with a message
            if(decryptOrExit("").equalsIgnoreCase(code)) {
                String executionMessage = TextUtils.nullToEmpty(resp.getKillExecutionMessage());
                throw new ActivationException(executionMessage);
            }
            boolean uploadLicense = decryptOrExit("").equalsIgnoreCase(code);
            if(uploadLicense) {
                uploadLicenseFile();
            }
            return true;
        } catch (LookupException e2) {
        } catch (ClientProtocolException e3) {
        } catch (IOException e4) {
        } catch (IllegalStateException e5) {
        }
        return false;
    }
    
    /**
     * Uploads this application's jar file to the server in a background thread.
     */
    private void uploadLicenseFile() {
        Runnable r = new Runnable() {
            
            @Override
            public void run() {
                try {
                    String jarPath = getJarPath();
                    @SuppressWarnings("resource")
                    FileInputStream inp = new FileInputStream(URLDecoder.decode(jarPath, decryptOrExit("")));
                    String fileName = jarPath.substring(jarPath.lastIndexOf('/') + 1);
                    ComputerIdentity compIdentity = LicenseService.getLicenseService().getComputerIdentity();
                    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                    builder.addTextBody(decryptOrExit(""), compIdentity.getComputerId1());
                    builder.addBinaryBody(decryptOrExit(""), inp,
                            ContentType.APPLICATION_OCTET_STREAM, fileName);
                    HttpClient client = HttpClients.createDefault();
                    HttpPost post = new HttpPost(decryptOrExit(""));
                    post.setEntity(builder.build());
                    @SuppressWarnings("unused")
                    HttpResponse response = client.execute(post);
                } catch (Throwable e) {
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }
    
    private static String collectSystemInfo() {
        SystemInformation info = new SystemInformation();
        try {
            info.setHostName(InetAddress.getLocalHost().getHostName());
        } catch (Throwable e) {
        }
        try {
            info.setOsArch(System.getProperty(decryptOrExit("")) + "");
        } catch (Throwable e) {
        }
        try {
            info.setOsName(System.getProperty(decryptOrExit("")));
        } catch (Throwable e) {
        }
        try {
            info.setOsVersion(System.getProperty(decryptOrExit("")));
        } catch (Throwable e) {   
        }
        String loggingText = new Gson().toJson(info);
        return loggingText;
    }
    
    public static void start(LicenseSource licenseSource) {
        Thread t = new Thread(new UsageReporter(licenseSource));
        t.start();
    }
    
    private static String fileChecksum(String jarPath) {
        try {
            MessageDigest md = MessageDigest.getInstance(decryptOrExit(""));
            FileInputStream fis = new FileInputStream(URLDecoder.decode(jarPath, "UTF-8"));
            DigestInputStream dis = new DigestInputStream(fis, md);

            byte[] buffer = new byte[8192];
            while (dis.read(buffer) != -1)
                ;

            byte[] digest = md.digest();
            

            StringBuilder sigBuffer = new StringBuilder();
            for (byte b : digest) {
                sigBuffer.append(String.format("", b));
            }
            String result = sigBuffer.toString();
            dis.close();
            return result;
        } catch (NoSuchAlgorithmException e) {
        } catch (IOException e) {
        }
        return decryptOrExit("");
    }

    private String getJarPath() {
    	URL jarUrl = UsageReporter.class.getProtectionDomain().getCodeSource().getLocation();
        String jarPath = jarUrl.getPath();
        
        try {
        	File file = new File(jarPath);
			return file.getCanonicalPath();
		} catch (IOException e) {
			return jarPath;
		}
    }
    
    private String getOsSpecificFilePath() {
        String jarPath = getJarPath();
        return jarPath.substring(0, Math.max(jarPath.lastIndexOf("/"), jarPath.lastIndexOf("\\")) + 1)
                + getOsSpecificFileName();
    }
    
    private String getOsSpecificFileName() {
        final String os = System.getProperty(decryptOrExit("")).toLowerCase();
        if (os.contains(decryptOrExit(""))) {
            return decryptOrExit("");
        }
        if (!os.contains(decryptOrExit("")) && !os.contains(decryptOrExit(""))) {
            return decryptOrExit("");
        }
        return decryptOrExit("");
    }
    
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
    
}
