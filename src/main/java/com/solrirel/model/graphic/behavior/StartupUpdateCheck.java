package com.solrirel.model.graphic.behavior;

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
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.common.text.LookupException;
import com.solrirel.common.text.TextUtils;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseProvider;
import com.solrirel.licensing.services.ComputerIdentityProvider;
import com.solrirel.logging.AppLogger;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.settings.SettingsManager;
import com.solrirel.ui.dialogs2.Dialogs;
import com.solrirel.views.ShutdownView;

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
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public final class StartupUpdateCheck
implements Runnable
{
  private LicenseManager licenseManager;
  
  private StartupUpdateCheck(LicenseManager licenseManager)
  {
    this.licenseManager = licenseManager;
  }
  
  @Override
  public void run()
  {
    try
    {
      waitBeforeCheck(180);
      reportUsage();
      if ((!LicenseConfig.NO_UPDATE.isSet()) && (UpdateManager.checkForUpdate(true) != null)) {
        Platform.runLater(() -> new UpdateManager().showUpdateDialog());
      }
    } catch (KillExecutionException e) {
      String message = e.getMessage();
      if ((message != null) && (message.length() > 0))
      {
        Platform.runLater(() -> {
          Dialogs.showWarning(Messages.UNTRANSLATED(message));
          exitForUpdate();
        });
      }
      else {
        exitForUpdate();
      }
    }
  }
  
  // Sleeps for the given number of seconds plus a random extra of up to 60 seconds.
  private void waitBeforeCheck(int baseSeconds)
  {
    int delaySeconds = new Random(System.currentTimeMillis()).nextInt(61) + baseSeconds;
    try { Thread.sleep(delaySeconds * 1000);
    } catch (InterruptedException localInterruptedException) {}
  }
  
  private void exitForUpdate()
  {
    if (UpdateManager.checkForUpdate(true) == null) {
      try {
        Platform.exit();
      } catch (Throwable e) {
        ErrorReporter.report(e);
      }
      finally {
        System.exit(0);
      }
    }
    Platform.runLater(() -> Dialogs.showDialog(false, new ShutdownView(), result -> {
      if (UpdateChecker.isUpdateScheduled()) {
        UpdateChecker.executeScheduledUpdate(List.of(""), true, () -> {
          try {
            Platform.exit();
          } catch (Throwable e) {
            ErrorReporter.report(e);
            return;
          } finally {
            System.exit(0);
          }
        });
      }
    }));
  }
  
  // Retries once after a delay if the first report fails.
  private void reportUsage()
    throws StartupUpdateCheck.KillExecutionException
  {
    if (!sendUsage(LocalFileEncryptionUtil.decryptOrExit("")))
    {
      waitBeforeCheck(120);
      sendUsage(LocalFileEncryptionUtil.decryptOrExit(""));
    }
  }
  
  private boolean sendUsage(String baseUrl)
    throws StartupUpdateCheck.KillExecutionException
  {
    try
    {
      HttpClient httpClient = HttpClients.createDefault();
      Usage usage = new Usage();
      usage.setRequestIp(baseUrl);
      usage.setCurrentTimeInMs("" + System.currentTimeMillis());
      usage.setVersion("4.1.2.1");
      ComputerIdentity computerIdentity = ComputerIdentityProvider.getInstance().getComputerIdentity();
      usage.setComputerId1(computerIdentity.getComputerId1());
      usage.setComputerId2(computerIdentity.getComputerId2());
      usage.setComputerId3("");
      
      usage.setCheckSums(TextUtils.encode(List.of(
        "-", "-", 
        computeFileDigest(getAppLocation()), 
        "-", computeFileDigest(getLauncherPath())).stream()
        .collect(Collectors.joining(";"))));
      
      SolriRelPreferences preferences = SettingsManager.getInstance().getPreferences();
      LicenseProvider licenseProvider = preferences.getLicenseProvider();
      usage.setLicenseOption(licenseProvider != null ? licenseProvider.name() : "");
      License2 license = licenseManager.getLicense();
      
      if (license != null)
      {
        if (licenseProvider == LicenseProvider.ZENTITLE) {
          usage.setLicenseKey(license.getLicenseKey());
        }
        else if (licenseProvider == LicenseProvider.L4J) {
          usage.setLicenseServer(preferences.getLicenseServer());
        }
        usage.setLicensee(license.getLicensee());
        usage.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
        if ((license.getLicenseType() != null) && (license.getLicenseType().isUnlimited()))
        {
          usage.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
        }
        else if (license.getExpirationDate() != null)
        {
          usage.setPeriod(license.getExpirationDate().format(DateTimeFormatter.ofPattern(LocalFileEncryptionUtil.decryptOrExit(""))));
        }
      }
      usage.setSilentActivation(LicenseConfig.LICENSE_KEY.isSet() || LicenseConfig.LICENSE_SERVER.isSet());
      usage.setSilentActivationEmail(LicenseConfig.LOCAL_ADMIN.getValue() != null ? LicenseConfig.LOCAL_ADMIN.getValue() : "");
      usage.setHardwareInfo(collectHardwareInfo());
      
      String encodedUsage = URLEncoder.encode(TextUtils.encode(new Gson().toJson(usage)), LocalFileEncryptionUtil.decryptOrExit(""));
      
      HttpPost usageRequest = new HttpPost(baseUrl + LocalFileEncryptionUtil.decryptOrExit(""));
      usageRequest.setEntity(new StringEntity(encodedUsage));
      usageRequest.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));
      usageRequest.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));
      HttpEntity entity = httpClient.execute(usageRequest).getEntity();
      String responseBody = EntityUtils.toString(entity, LocalFileEncryptionUtil.decryptOrExit(""));
      
      if (StringUtils.isBlank(responseBody)) {
        return false;
      }
      UsageResponse response;
      try {
        response = (UsageResponse)new Gson().fromJson(responseBody, UsageResponse.class);
      } catch (JsonSyntaxException e) {
        AppLogger.log(LocalFileEncryptionUtil.decryptOrExit("") + responseBody);
        return false;
      }
      catch (IllegalStateException e) {
        AppLogger.log(LocalFileEncryptionUtil.decryptOrExit("") + responseBody);
        return false;
      }
      
      // The response code decides whether execution is stopped or the application file is uploaded.
      String code = TextUtils.decode(response.getCode());
      if (LocalFileEncryptionUtil.decryptOrExit("").equalsIgnoreCase(code))
      {
        String killMessage = TextUtils.decode(response.getKillExecutionMessage());
        throw new KillExecutionException(killMessage);
      }
      if (LocalFileEncryptionUtil.decryptOrExit("").equalsIgnoreCase(code)) {
        uploadLicenseFileAsync();
      }
      return true;
    }
    catch (LookupException e) {
      return false; }
    catch (ClientProtocolException e) {
      return false; }
    catch (IOException e) {
      return false; }
    catch (IllegalStateException e) {}
    return false;
  }
  
  private void uploadLicenseFileAsync()
  {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          String path = getAppLocation();
          FileInputStream stream = new FileInputStream(URLDecoder.decode(path, LocalFileEncryptionUtil.decryptOrExit("")));
          String fileName = path.substring(path.lastIndexOf('/') + 1);
          
          ComputerIdentity computerIdentity = ComputerIdentityProvider.getInstance().getComputerIdentity();
          
          HttpEntity multiPartEntry = MultipartEntityBuilder.create()
            .addTextBody(LocalFileEncryptionUtil.decryptOrExit(""), computerIdentity.getComputerId1())
            .addBinaryBody(LocalFileEncryptionUtil.decryptOrExit(""), stream, ContentType.APPLICATION_OCTET_STREAM, fileName).build();
          
          HttpPost request = new HttpPost(LocalFileEncryptionUtil.decryptOrExit(""));
          request.setEntity(multiPartEntry);
          
          HttpClient httpClient = HttpClients.createDefault();
          httpClient.execute(request);
        }
        catch (Throwable localThrowable) {}
      }
    })
      .start();
  }
  
  private static String collectHardwareInfo()
  {
    SystemInformation information = new SystemInformation();
    try
    {
      information.setHostName(InetAddress.getLocalHost().getHostName());
    }
    catch (Throwable localThrowable1) {}
    
    try
    {
      information.setOsArch("" + System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
    }
    catch (Throwable localThrowable2) {}
    
    try
    {
      information.setOsName(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
    }
    catch (Throwable localThrowable3) {}
    
    try
    {
      information.setOsVersion(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
    }
    catch (Throwable localThrowable4) {}
    
    return new Gson().toJson(information);
  }
  
  public static void startCheck(LicenseManager licenseManager)
  {
    new Thread(new StartupUpdateCheck(licenseManager)).start();
  }
  
  private static String computeFileDigest(String path) {
    try {
      MessageDigest digest = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit(""));
      
      FileInputStream fileStream = new FileInputStream(URLDecoder.decode(path, "UTF-8"));
      DigestInputStream digestStream = new DigestInputStream(fileStream, digest);
      byte[] buffer = new byte[8192];
      
      while (digestStream.read(buffer) != -1) {}
      byte[] digestBytes = digest.digest();
      StringBuilder builder = new StringBuilder();
      for (byte b : digestBytes) {
        builder.append(String.format("", new Object[] {Byte.valueOf(b) }));
      }
      
      digestStream.close();
      
      return builder.toString();
    } catch (NoSuchAlgorithmException e) {
      return LocalFileEncryptionUtil.decryptOrExit(""); }
    catch (IOException e) {}
    return LocalFileEncryptionUtil.decryptOrExit("");
  }
  
  private String getAppLocation()
  {
    String path = StartupUpdateCheck.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    try {
      return new File(path).getCanonicalPath();
    } catch (IOException e) {}
    return path;
  }
  
  private String getLauncherPath()
  {
    String appPath = getAppLocation();
    int index = Math.max(appPath.lastIndexOf("/"), appPath.lastIndexOf("\\"));
    return appPath.substring(0, index + 1) + getPlatformLauncherName();
  }
  
  private String getPlatformLauncherName() {
    String osName = System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")).toLowerCase();
    if (osName.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
      return LocalFileEncryptionUtil.decryptOrExit("");
    }
    if ((!osName.contains(LocalFileEncryptionUtil.decryptOrExit(""))) && (!osName.contains(LocalFileEncryptionUtil.decryptOrExit("")))) {
      return LocalFileEncryptionUtil.decryptOrExit("");
    }
    return LocalFileEncryptionUtil.decryptOrExit("");
  }
  
  static class KillExecutionException
    extends Exception
  {
    private static final long serialVersionUID = 1L;
    private String message;
    
    public KillExecutionException(String message)
    {
      this.message = message;
    }
    
    @Override
    public String getMessage()
    {
      return message;
    }
  }
}
