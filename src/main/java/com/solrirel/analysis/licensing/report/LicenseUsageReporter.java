/*
 * Checks for a valid license and, if one is found, posts a usage report to a remote endpoint,
 * trying a second endpoint when the first fails. hasValidLicense scans for License2 subtypes and
 * tries each one in turn. postUsage fills a Usage object with the computer identity, file
 * checksums, license provider details, silent-activation options and host information from
 * collectSystemInfo. It then serializes the object with Gson, passes it through encodeValue,
 * URL-encodes it and POSTs it. Request failures of the caught types are swallowed and reported
 * only as a false result.
 */
package com.solrirel.analysis.licensing.report;

import static com.solrirel.StartupOption.LICENSE_KEY;
import static com.solrirel.StartupOption.LICENSE_SERVER;
import static com.solrirel.StartupOption.LOCAL_ADMIN;
import static com.solrirel.common.security.ValueEncoder.encodeValue;

import com.google.gson.Gson;
import com.solrirel.api.preferences.SolriRelPreferences;
import com.solrirel.api.server.SystemInformation;
import com.solrirel.api.server.Usage;
import com.solrirel.app.AppContext;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.common.text.LookupException;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseProvider;
import com.solrirel.licensing.core.LicenseManager;
import com.solrirel.math.matrix.LicenseManager2;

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
   * This is the only public entry point; when no valid license is found, nothing is sent.
   */
  public static void reportUsage() {
    if (hasValidLicense()) {
      sendUsageReport();
    }
  }  

  private static boolean hasValidLicense() {
    // Reflections scans the package prefix returned by decryptOrExit with no extra scanners, and
    // getSubTypesOf then yields the License2 implementations found there.
    final Reflections reflections = new Reflections(LocalFileEncryptionUtil.decryptOrExit(""),
        new Scanner[0]);
    final Set<Class<? extends License2>> classes = reflections.getSubTypesOf(License2.class);
    for (final Class<? extends License2> clazz : classes) {
      try {
        // Each subtype needs a no-argument constructor. The first instance whose isValid returns
        // true ends the search with true, while a throw from construction or isValid returns false
        // without trying the remaining classes.
        final License2 lic = clazz.getDeclaredConstructor().newInstance();          
        if (lic.isValid()) {
          return true;
        }
      } catch (final Throwable ignored) {
        // license construction may fail at runtime; treat as invalid
        return false;
      }
    }
    // Reached when there are no subtypes or none of them is valid.
    return false;
  }

  private static void sendUsageReport() {
    // The second endpoint is tried only when the first post returns false, and the result of that
    // retry is not checked.
    if (!postUsage(LocalFileEncryptionUtil.decryptOrExit(""))) {
      postUsage(LocalFileEncryptionUtil.decryptOrExit(""));
    }
  }

  private static boolean postUsage(final String uri) {
    try {
      final HttpClient httpClient = HttpClients.createDefault();
      final Usage usage = new Usage();
      // The request IP field is filled with the target URI itself.
      usage.setRequestIp(uri);
      usage.setCurrentTimeInMs(System.currentTimeMillis() + "");
      usage.setVersion("4.1.2.1");
      final com.solrirel.api.server.ComputerIdentity computerIdentity = //
          LicenseManager.getInstance().getComputerIdentity();
      usage.setComputerId1(computerIdentity.getComputerId1());
      usage.setComputerId2(computerIdentity.getComputerId2());
      usage.setComputerId3("");
      // The five entries are joined with ";" before encoding, giving the form "-;-;<code
      // checksum>;-;<platform file checksum>".
      final String checkSums = encodeValue(//
          List.of("-",
              "-",
              fileChecksum(getCodeLocation()),
              "-",
              fileChecksum(getPlatformFilePath())).stream().collect(Collectors.joining(";"))//
      );
      usage.setCheckSums(checkSums);
      final SolriRelPreferences preferences = AppContext.getInstance().getPreferences();
      final LicenseProvider licenseProvider = preferences.getLicenseProvider();
      // Holds the provider's enum name, or an empty string when no provider is set in the
      // preferences.
      usage.setLicenseOption(licenseProvider != null ? licenseProvider.name() : "");
      final License2 license = LicenseManager2.getInstance().getLicense();
      // Without a license from LicenseManager2, no license fields are sent. ZENTITLE adds the
      // license key, L4J adds the server from the preferences, and any other provider adds
      // neither.
      if (license != null) {
        if (licenseProvider == LicenseProvider.ZENTITLE) {
          usage.setLicenseKey(license.getLicenseKey());
        } else if (licenseProvider == LicenseProvider.L4J) {
          usage.setLicenseServer(preferences.getLicenseServer());
        }
        usage.setLicensee(license.getLicensee());
        // The period starts as a default value. A perpetual subscription replaces it with another
        // fixed value, and otherwise an expiry date replaces it with that date formatted by a
        // decrypted pattern; with neither, the default stays.
        usage.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
        if (license.getSubscription() != null && license.getSubscription().isPerpetual()) {
          usage.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
        } else if (license.getExpiryDate() != null) {
          usage.setPeriod(license.getExpiryDate()
              .format(DateTimeFormatter.ofPattern(LocalFileEncryptionUtil.decryptOrExit(""))));
        }
      }
      // Silent activation is true when either startup option is enabled, and the email falls back
      // to an empty string when LOCAL_ADMIN has no value.
      usage.setSilentActivation(LICENSE_KEY.isEnabled() || LICENSE_SERVER.isEnabled());
      usage.setSilentActivationEmail(LOCAL_ADMIN.getValue() != null ? LOCAL_ADMIN.getValue() : "");
      usage.setHardwareInfo(collectSystemInfo());
      // hardwareInfo is already a JSON string, so it ends up nested as a string inside this JSON
      // before encodeValue and URL encoding are applied.
      final String json = encodeValue(new Gson().toJson(usage));
      final String finalData =
          URLEncoder.encode(json, LocalFileEncryptionUtil.decryptOrExit(""));
      final HttpPost httpPost =
          new HttpPost(uri + LocalFileEncryptionUtil.decryptOrExit(""));
      httpPost.setEntity(new StringEntity(finalData));
      httpPost.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));
      httpPost.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));
      final HttpResponse httpResponse = httpClient.execute(httpPost);
      final String response = EntityUtils.toString(httpResponse.getEntity(),
          LocalFileEncryptionUtil.decryptOrExit(""));
      // Success needs both status 200 and a non-blank body; any other status or an empty body
      // falls through to false.
      if (httpResponse.getStatusLine().getStatusCode() == 200 && StringUtils.isNotBlank(response)) {
        return true;
      }
    } catch (final LookupException | ClientProtocolException ignored) {
    } catch (final IOException ignored) {
    } catch (final IllegalStateException ignored) {
    }
    return false;
  }

  /**
   * Each property sits in its own try block, so one failure leaves only that field unset. The ""
   * prefix on the architecture turns a null property into the text "null".
   */
  private static String collectSystemInfo() {
    final SystemInformation sysInfo = new SystemInformation();
    try {
      sysInfo.setHostName(InetAddress.getLocalHost().getHostName());
    } catch (final Throwable ignored) {
    }
    try {
      sysInfo.setOsArch("" + System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
    } catch (final Throwable ignored) {
    }
    try {
      sysInfo.setOsName(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
    } catch (final Throwable ignored) {
    }
    try {
      sysInfo.setOsVersion(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
    } catch (final Throwable ignored) {
    }
    final Gson gson = new Gson();
    return gson.toJson(sysInfo);
  }

  /**
   * The file is read in 8192-byte chunks, and DigestInputStream updates the digest on every read.
   * A missing algorithm or an I/O error returns a fixed fallback string instead of a checksum.
   */
  private static String fileChecksum(final String fileName) {
    try {
      final MessageDigest messageDigest = //
          MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit(""));
      final DigestInputStream digestInputStream = new DigestInputStream(//
          new FileInputStream(URLDecoder.decode(fileName, "UTF-8")), messageDigest);
      final byte[] buffer = new byte[8192];
      while (digestInputStream.read(buffer) != -1) {
        /* read the whole file */ }
      final byte[] digest = messageDigest.digest();
      final StringBuilder sb = new StringBuilder();
      for (final byte b : digest) {
        sb.append(String.format("", b));
      }
      digestInputStream.close();
      return sb.toString();
    } catch (final NoSuchAlgorithmException ignored) {
      return LocalFileEncryptionUtil.decryptOrExit("");
    } catch (final IOException ignored) {
      return LocalFileEncryptionUtil.decryptOrExit("");
    }
  }

  /**
   * Uses the path of this class's code source, canonicalized when possible and returned raw if
   * canonicalization throws.
   */
  private static String getCodeLocation() {
    final String codeLocation =
        LicenseUsageReporter.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    try {
      return new File(codeLocation).getCanonicalPath();
    } catch (final IOException ignored) {
      return codeLocation;
    }
  }

  private static String getPlatformFilePath() {
    final String codeLocation = getCodeLocation();
    // Both separators are checked so Windows and Unix paths work. For "C:\app\lib\x.jar" the last
    // backslash is kept, giving "C:\app\lib\" plus the platform name; with no separator, max is -1
    // and the result is only the name.
    final int lastSlashIndex = codeLocation.lastIndexOf("/");
    final int lastBackslashIndex = codeLocation.lastIndexOf("\\");
    return codeLocation.substring(0, Math.max(lastSlashIndex, lastBackslashIndex) + 1)
        + getPlatformFileName();
  }

  private static String getPlatformFileName() {
    // Picks one of three file names by testing a lowercased system property for substrings, with
    // the final else as the fallback.
    final String platform =
        System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")).toLowerCase();
    if (platform.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
      return LocalFileEncryptionUtil.decryptOrExit("");
    } else if (!platform.contains(LocalFileEncryptionUtil.decryptOrExit(""))
        && !platform.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
      return LocalFileEncryptionUtil.decryptOrExit("");
    } else {
      return LocalFileEncryptionUtil.decryptOrExit("");
    }
  }
}
