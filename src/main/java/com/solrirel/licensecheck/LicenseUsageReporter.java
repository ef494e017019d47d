/*
 * Checks whether any License2 implementation found by classpath scanning reports itself valid and,
 * if so, posts a usage report, retrying once against a second endpoint when the first post fails.
 * The report is a Usage object filled from the computer identity, the stored preferences, the
 * current license in LicenseRegistry, LicenseConfig settings, system properties and digests of the
 * application's code location and an OS-specific sibling file. It is serialized with Gson, passed
 * through TextUtils.encode and URL-encoded before being sent as the POST body. postUsage turns
 * lookup, protocol, I/O and illegal-state failures into a false result instead of propagating
 * them.
 */
package com.solrirel.licensecheck;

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
import com.solrirel.math.matrix.LicenseRegistry;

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

public final class LicenseUsageReporter {

  /**
   * No report is sent unless hasValidLicense first finds a valid license.
   */
  public static void checkLicense() {
    if (hasValidLicense()) {
      sendUsageReport();
    }
  }

  /**
   * Scans the scope given by the decryptOrExit value for subclasses of License2 and creates each
   * through its no-arg constructor; the first instance whose isValid is true ends the search with
   * true. A throw while creating or checking a class returns false at once, without trying the
   * remaining classes, and an empty set also yields false.
   */
  private static boolean hasValidLicense() {
    Set<Class<? extends License2>> licenses = new Reflections(
        LocalFileEncryptionUtil.decryptOrExit(""),
        new Scanner[0]).getSubTypesOf(License2.class);
    for (Class<? extends License2> licenseClass : licenses) {
      try {
        License2 license = licenseClass.getDeclaredConstructor().newInstance();
        if (license.isValid()) {
          return true;
        }
      } catch (Throwable e) {
        return false;
      }
    }
    return false;
  }

  private static void sendUsageReport() {
    // fall back to the second endpoint if the first one does not accept the report
    if (!postUsage(LocalFileEncryptionUtil.decryptOrExit(""))) {
      // The result of the second attempt is ignored; if it also fails, no report is delivered.
      postUsage(LocalFileEncryptionUtil.decryptOrExit(""));
    }
  }

  /**
   * Builds one report and posts it to url plus a fixed path suffix; returns true only for HTTP 200
   * with a non-blank body, and false for any other status, a blank body or a caught exception.
   */
  private static boolean postUsage(String url) {
    try {
      HttpClient httpClient = HttpClients.createDefault();
      Usage usageRequest = new Usage();
      usageRequest.setRequestIp(url);
      usageRequest.setCurrentTimeInMs(System.currentTimeMillis() + "");
      usageRequest.setVersion("4.1.2.1");
      ComputerIdentity computerIdentity = LicenseManager
          .getInstance().getComputerIdentity();
      usageRequest.setComputerId1(computerIdentity.getComputerId1());
      usageRequest.setComputerId2(computerIdentity.getComputerId2());
      usageRequest.setComputerId3("");
      // Five positional slots joined with ";", where only the third and fifth hold digests; with
      // digests "ab12" and "cd34" the result is "-;-;ab12;-;cd34".
      String checkSums = List
          .of("-",
              "-",
              fileDigest(getAppPath()),
              "-",
              fileDigest(getOsSpecificPath()))
          .stream()
          .collect(Collectors.joining(";"));
      usageRequest.setCheckSums(TextUtils
          .encode(checkSums));
      SolriRelPreferences info = AppContext
          .getInstance().getPreferences();
      LicenseProvider licenseProvider = info.getLicenseProvider();
      // A missing provider is sent as an empty string rather than null.
      usageRequest.setLicenseOption(licenseProvider != null ? licenseProvider.name() : "");
      
      License2 currentLicense = LicenseRegistry
          .getInstance().getCurrentLicense();
      // License fields are filled only when a current license exists; otherwise key, server,
      // licensee and period stay unset.
      if (currentLicense != null) {
        // ZENTITLE sends the license key and L4J the configured license server; any other provider
        // sends neither.
        if (licenseProvider == LicenseProvider.ZENTITLE) {
          usageRequest.setLicenseKey(currentLicense.getLicenseKey());
        } else if (licenseProvider == LicenseProvider.L4J) {
          usageRequest.setLicenseServer(info.getLicenseServer());
        }
        usageRequest.setLicensee(currentLicense.getLicensee());
        // Period starts from a default value, then is replaced for a perpetual license type or,
        // failing that, by the formatted expiration date when one exists; the perpetual check wins
        // over the date.
        usageRequest.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
        if (currentLicense.getLicenseType() != null && currentLicense.getLicenseType().isPerpetual()) {
          usageRequest.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
        } else if (currentLicense.getExpirationDate() != null) {
          usageRequest.setPeriod(currentLicense
              .getExpirationDate().format(DateTimeFormatter.ofPattern(LocalFileEncryptionUtil.decryptOrExit(""))));
        }
      }
      
      // Silent activation is flagged when either a license key or a license server is set through
      // LicenseConfig.
      usageRequest.setSilentActivation(
          LicenseConfig.LICENSE_KEY.isSet()
              || LicenseConfig.LICENSE_SERVER.isSet());
      usageRequest.setSilentActivationEmail(LicenseConfig.LOCAL_ADMIN.getValue() != null
          ? LicenseConfig.LOCAL_ADMIN.getValue()
          : "");
      usageRequest.setHardwareInfo(collectSystemInfo());
      // Encoding order is Gson JSON, then TextUtils.encode, then URL encoding with the charset
      // given by decryptOrExit.
      String usage = URLEncoder.encode(
          TextUtils
              .encode(new Gson().toJson(usageRequest)), LocalFileEncryptionUtil.decryptOrExit(""));
      HttpPost httpPost = new HttpPost(
          url + LocalFileEncryptionUtil.decryptOrExit(""));
      httpPost.setEntity(new StringEntity(usage));
      httpPost.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));
      httpPost.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));
      HttpResponse response = httpClient.execute(httpPost);
      String responseText = EntityUtils.toString(response.getEntity(), LocalFileEncryptionUtil.decryptOrExit(""));
      if (response.getStatusLine().getStatusCode() == 200 && StringUtils.isNotBlank(responseText)) {
        return true;
      }
    } catch (LookupException e) {
      // return false
    } catch (ClientProtocolException e) {
      // return false
    } catch (IOException e) {
      // return false
    } catch (IllegalStateException e) {
      // return false
    }
    return false;
  }

  /**
   * Each property is read in its own try, so one failure leaves only that field unset while the
   * others are still collected.
   */
  private static String collectSystemInfo() {
    SystemInformation hi = new SystemInformation();
    try {
      hi.setHostName(InetAddress.getLocalHost().getHostName());
    } catch (Throwable e) {
      // do nothing
    }
    try {
      // Concatenating with "" turns a missing property into the text "null" for the architecture,
      // unlike the other fields.
      hi.setOsArch("" + System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
    } catch (Throwable e) {
      // do nothing
    }
    try {
      hi.setOsName(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
    } catch (Throwable e) {
      // do nothing
    }
    try {
      hi.setOsVersion(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
    } catch (Throwable e) {
      // do nothing
    }
    return new Gson().toJson(hi);
  }

  /**
   * Streams the file through a DigestInputStream in 8192-byte chunks, then formats each digest
   * byte with String.format and concatenates the pieces. The path is URL-decoded as UTF-8 first
   * because a code-source path may keep escapes such as %20 for spaces. A missing algorithm and an
   * I/O error each return a fixed fallback string instead of throwing.
   */
  private static String fileDigest(String filePath) {
    try {
      MessageDigest md = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit(""));
      FileInputStream fis = new FileInputStream(URLDecoder.decode(filePath, "UTF-8"));
      DigestInputStream dis = new DigestInputStream(fis, md);
      byte[] buffer = new byte[8192];
      // reading the whole stream feeds the digest
      while (dis.read(buffer) != -1) {
      }
      byte[] digest = md.digest();
      StringBuilder hexString = new StringBuilder();
      for (byte b : digest) {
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

  /**
   * Uses the location of the JAR or class directory this class was loaded from, canonicalized when
   * possible and returned unchanged when canonicalization throws.
   */
  private static String getAppPath() {
    String path = LicenseUsageReporter.class.getProtectionDomain().getCodeSource().getLocation()
        .getPath();
    try {
      return new File(path).getCanonicalPath();
    } catch (IOException e) {
      return path;
    }
  }

  /**
   * Keeps everything up to and including the last slash or backslash and appends the OS suffix, so
   * "/opt/app/lib/app.jar" becomes "/opt/app/lib/" plus the suffix; with no separator, max(-1, -1)
   * + 1 = 0 leaves only the suffix.
   */
  private static String getOsSpecificPath() {
    String fullPath = getAppPath();
    String fileNameNew = fullPath.substring(0,
        Math.max(fullPath.lastIndexOf("/"), fullPath.lastIndexOf("\\")) + 1) + getOsSuffix();
    return fileNameNew;
  }

  /**
   * Lower-cases a system property and tests it against fixed markers in order; the first match
   * decides the suffix and anything unmatched gets the final default.
   */
  private static String getOsSuffix() {
    final String osName = System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")).toLowerCase();
    if (osName.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
      return LocalFileEncryptionUtil.decryptOrExit("");
    }
    if (osName.contains(LocalFileEncryptionUtil.decryptOrExit("")) || osName.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
      return LocalFileEncryptionUtil.decryptOrExit("");
    }
    return LocalFileEncryptionUtil.decryptOrExit("");
  }
}
