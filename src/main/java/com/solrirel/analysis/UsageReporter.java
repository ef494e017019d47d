/*
 * Sends one usage record to a server, but only when a License2 implementation found by classpath
 * scanning reports valid. The record joins computer identity, digests of the application jar and
 * of a platform-specific file beside it, license provider details, silent-activation flags and a
 * JSON of host and OS properties. It is turned into JSON with Gson, encoded with TextUtils.encode,
 * URL-encoded and sent by POST. A send succeeds only on status 200 with a non-blank body; on
 * failure one second URL is tried, and its outcome is ignored.
 */
package com.solrirel.analysis;

import static com.solrirel.LaunchOption.LICENSE_KEY;
import static com.solrirel.LaunchOption.LICENSE_SERVER;
import static com.solrirel.LaunchOption.LOCAL_ADMIN;
import static com.solrirel.common.util.StringDecryptor.decryptOrExit;

import com.google.gson.Gson;
import com.solrirel.api.preferences.SolriRelPreferences;
import com.solrirel.api.server.ComputerIdentity;
import com.solrirel.api.server.SystemInformation;
import com.solrirel.api.server.Usage;
import com.solrirel.common.text.LookupException;
import com.solrirel.common.text.TextUtils;
import com.solrirel.context.AppContext;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseProvider;
import com.solrirel.licensing.core.LicenseManager;
import com.solrirel.math.matrix.LicenseHolder;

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
import org.reflections.scanners.Scanner;

public final class UsageReporter {
   
  /**
   * Does nothing at all when no valid license implementation is found.
   */
  public static void reportUsage() {
     if(hasLicenseImplementation()) {
       reportUsageWithRetry();
     }
  }
  
  /**
   * Scans the package named by the decrypted string and creates each subtype through its
   * no-argument constructor; the first valid one returns true, and any Throwable while creating or
   * checking one ends the search with false, so later classes are not tried.
   */
  private static boolean hasLicenseImplementation() { 
    Reflections reflections = new Reflections(decryptOrExit(""), new Scanner[0]);
    Set<Class<? extends License2>> licenseImplementations = reflections.getSubTypesOf(License2.class);
    for (Class<? extends License2> clazz : licenseImplementations) {
      try {
        License2 license = clazz.getDeclaredConstructor().newInstance();
        if(license.isValid()) {
          return true;
        }
      } catch (Throwable e) {
        return false;
      }
    }
    return false;
    	
  }
  
  /**
   * The second URL is tried only when the first send returns false.
   */
  private static void reportUsageWithRetry() {
    if (!sendUsage(decryptOrExit(""))) {
      sendUsage( decryptOrExit(""));
    }
       
  }
   
  private static boolean sendUsage(String serverUrl) {
    
    try {

        HttpClient httpClient = HttpClients.createDefault();
        
        Usage usage = new Usage();
        
        // The request-ip field is filled with the server URL.
        usage.setRequestIp(serverUrl);
        usage.setCurrentTimeInMs("" + System.currentTimeMillis());
        usage.setVersion("4.1.2.1");
        ComputerIdentity computerIdentity = LicenseManager.getInstance().getComputerIdentity();
        usage.setComputerId1(computerIdentity.getComputerId1());
        usage.setComputerId2(computerIdentity.getComputerId2());
        usage.setComputerId3("");
        // Five slots, of which only the third and fifth are computed, joined with ";" as in
        // "-;-;<app digest>;-;<platform digest>".
        List<String> checksums = List.of("-", "-", computeFileDigest(getApplicationPath()), "-", computeFileDigest(getPlatformPath()));
        usage.setCheckSums(TextUtils.encode(checksums.stream().collect(Collectors.joining(";"))));
        
        SolriRelPreferences preferences = AppContext.getInstance().getPreferences();
        LicenseProvider licenseProvider = preferences.getLicenseProvider();
        // An unset provider is sent as an empty option name.
        usage.setLicenseOption(licenseProvider != null ? licenseProvider.name() : "");
        License2 license = LicenseHolder.getInstance().getLicense();
        if(license != null) {
          // ZENTITLE sends the license key, L4J sends the configured license server, and any other
          // provider sends neither.
          if(licenseProvider == LicenseProvider.ZENTITLE) {
            usage.setLicenseKey(license.getLicenseKey());
          } else if(licenseProvider == LicenseProvider.L4J) {
            usage.setLicenseServer(preferences.getLicenseServer());
          }
          usage.setLicensee(license.getLicensee());
          // A default period is set first and kept unless the license is perpetual or has an
          // expiration date, which overwrite it.
          usage.setPeriod(decryptOrExit(""));
          if (license.getValidity() != null && license.getValidity().isPerpetual()) {
            usage.setPeriod(decryptOrExit(""));
          } else {
            if (license.getExpirationDate() != null) {
              usage.setPeriod(license.getExpirationDate().format(
            		  DateTimeFormatter.ofPattern(decryptOrExit(""))));
            }
          }
        }
        // Silent activation is reported when either the license-key or the license-server launch
        // option is set.
        usage.setSilentActivation(LICENSE_KEY.isSet() || LICENSE_SERVER.isSet());
        usage.setSilentActivationEmail(LOCAL_ADMIN.getValue() != null ? LOCAL_ADMIN.getValue() : "");
        usage.setHardwareInfo(collectSystemInfoJson());
        
        String encodedFields = TextUtils.encode(new Gson().toJson(usage));
        // An unsupported charset name throws UnsupportedEncodingException, an IOException, so it
        // ends in false through the catch below.
        encodedFields = URLEncoder.encode(encodedFields, decryptOrExit(""));

        HttpPost httpPost = new HttpPost(serverUrl + decryptOrExit(""));
        httpPost.setEntity(new StringEntity(encodedFields));
        httpPost.setHeader(decryptOrExit(""), decryptOrExit(""));
        httpPost.setHeader(decryptOrExit(""), decryptOrExit(""));

        HttpResponse response = httpClient.execute(httpPost);
        String body = EntityUtils.toString(response.getEntity(), decryptOrExit(""));
        // A 200 status with an empty or whitespace-only body still counts as a failure.
        if (response.getStatusLine().getStatusCode() != 200 || StringUtils.isBlank(body)) {
          return false;
        } else {
          return true;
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
  }
  
  /**
   * Each property is filled independently, so one failing lookup leaves only its own field unset.
   */
  private static String collectSystemInfoJson() {
    SystemInformation systemInformation = new SystemInformation();
    
    try {
      systemInformation.setHostName(InetAddress.getLocalHost().getHostName());
    } catch (Throwable e) {
      // ignore
    }
    try {
      // The "" + prefix turns a missing property into the text "null" for the architecture, while
      // name and version stay null.
      systemInformation.setOsArch("" + System.getProperty(decryptOrExit("")));
    } catch (Throwable e) {
      // ignore
    }
    try {
      systemInformation.setOsName(System.getProperty(decryptOrExit("")));
    } catch (Throwable e) {
      // ignore
    }
    try {
      systemInformation.setOsVersion(System.getProperty(decryptOrExit("")));
    } catch (Throwable e) {
      // ignore
    }
    return new Gson().toJson(systemInformation);
  }
    
  /**
   * The path is URL-decoded first because a code-source URL path keeps percent escapes such as
   * %20; the whole file is read through the digest stream before the digest is taken.
   */
  private static String computeFileDigest(String path) {
    try {
      MessageDigest md = MessageDigest.getInstance(decryptOrExit(""));
      FileInputStream fis = new FileInputStream(URLDecoder.decode(path, "UTF-8"));
      DigestInputStream digestInputStream = new DigestInputStream(fis, md);
      byte[] dataBytes = new byte[1024 * 8];
      while (digestInputStream.read(dataBytes) != -1) {}
      byte[] digest = md.digest();

      StringBuilder sb = new StringBuilder();
      for (byte b : digest) {
        // Each digest byte is appended as formatted by String.format.
        sb.append(String.format("", b));
      }
      digestInputStream.close();
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      // A missing algorithm or an unreadable file returns a decrypted fallback string instead of a
      // digest.
      return decryptOrExit("");
    } catch (IOException e) {
      return decryptOrExit("");
    }
  }

  /**
   * The canonical form is returned when possible; on IOException the raw URL path is returned
   * unchanged.
   */
  private static String getApplicationPath() {
    String path =
        UsageReporter.class
            .getProtectionDomain()
            .getCodeSource()
            .getLocation()
            .getPath();
    try {
      return new File(path).getCanonicalPath();
    } catch (IOException e) {
      return path;
    }
  }

  private static String getPlatformPath() {
    String jarFile = getApplicationPath();
    // Either separator counts; with none, -1 + 1 gives 0, the directory part is "" and the result
    // is the suffix alone, while "/opt/app/x.jar" gives "/opt/app/" plus the suffix.
    int lastSlashIndex = Math.max(jarFile.lastIndexOf("/"), jarFile.lastIndexOf("\\"));
    String parentDirectory = jarFile.substring(0, lastSlashIndex + 1);
    return parentDirectory + getPlatformSuffix();
  }

  private static String getPlatformSuffix() {
    // The lowercased OS name is tested against decrypted substrings and picks one of three
    // decrypted suffixes.
    String os = System.getProperty(decryptOrExit("")).toLowerCase();
    if (os.contains(decryptOrExit(""))) {
      return decryptOrExit("");
    } else if (!os.contains(decryptOrExit(""))
        && !os.contains(decryptOrExit(""))) {
      return decryptOrExit("");
    } else {
      return decryptOrExit("");
    }
  }
   
}
