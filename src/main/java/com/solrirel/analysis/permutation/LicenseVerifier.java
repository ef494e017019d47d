/*
 * Checks for a usable license and, only when one is found, posts a usage report, using static
 * methods with no shared state. hasValidLicense scans the package named by
 * StringDecryptor.decryptOrExit with Reflections, instantiates each License2 subtype through its
 * no-argument constructor and stops at the first whose isValid is true. sendUsageReport fills a
 * Usage object with computer identifiers, digests of the running jar and of a platform-specific
 * file beside it, license details, startup-option flags and host facts, then serialises it with
 * Gson, encodes it and posts it. Only status 200 with a non-blank body counts as delivered, which
 * decides whether reportUsage tries its second URL.
 */
package com.solrirel.analysis.permutation;

import com.google.gson.Gson;
import com.solrirel.api.server.ComputerIdentity;
import com.solrirel.api.server.SystemInformation;
import com.solrirel.api.server.Usage;
import com.solrirel.app.AppContext;
import com.solrirel.api.preferences.SolriRelPreferences;
import com.solrirel.common.text.LookupException;
import com.solrirel.common.text.StringDecryptor;
import com.solrirel.common.text.TextUtils;
import com.solrirel.StartupOption;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseProvider;
import com.solrirel.licensing.services.LicenseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.CodeSource;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.format.DateTimeFormatter;
import java.util.List;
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

public final class LicenseVerifier {

  /**
   * Nothing is returned: an invalid license just skips the report, and a failed report is not
   * signalled, though exceptions other than the four types caught in sendUsageReport reach the
   * caller.
   */
  public static void checkLicense() {
    if (hasValidLicense()) {
      reportUsage();
    }
  }

  private static boolean hasValidLicense() {
    Reflections reflections = new Reflections(StringDecryptor.decryptOrExit(""), new Scanner[0]);
    for (Class<? extends License2> cls : reflections.getSubTypesOf(License2.class)) {
      // Any failure while creating or checking one class ends the search with false at once, so
      // License2 subtypes not yet visited are never tried.
      try {
        License2 license = cls.getDeclaredConstructor().newInstance();
        if (license.isValid()) {
          return true;
        }
      } catch (Throwable e) {
        return false;
      }
    }
    // Reached when no subtype is found or none reports itself valid.
    return false;
  }

  // the second server is only tried when the first request fails
  private static void reportUsage() {
    if (!sendUsageReport(StringDecryptor.decryptOrExit(""))) {
      sendUsageReport(StringDecryptor.decryptOrExit(""));
    }
  }

  private static boolean sendUsageReport(String url) {
    try {
      HttpClient client = HttpClients.createDefault();
      Usage usage = new Usage();
      // The request IP field is filled with the target URL itself, not a resolved address.
      usage.setRequestIp(url);
      usage.setCurrentTimeInMs("" + System.currentTimeMillis());
      usage.setVersion("4.1.2.1");
      ComputerIdentity computerIdentity = LicenseManager.getInstance().getComputerIdentity();
      usage.setComputerId1(computerIdentity.getFirstId());
      usage.setComputerId2(computerIdentity.getSecondId());
      usage.setComputerId3("");
      // Five fields joined by ';', with '-' in slots one, two and four, e.g. '-;-;<jar
      // digest>;-;<platform file digest>', and TextUtils.encode is applied to the joined string.
      usage.setCheckSums(TextUtils.encode(List.of("-", "-", computeFileChecksum(getJarPath()), "-",
          computeFileChecksum(getPlatformFilePath())).stream().collect(Collectors.joining(";"))));
      SolriRelPreferences preferences = AppContext.getInstance().getPreferences();
      LicenseProvider licenseProvider = preferences.getLicenseProvider();
      // A missing provider is sent as an empty string rather than null.
      usage.setLicenseOption(licenseProvider != null ? licenseProvider.name() : "");
      // This license comes from a different LicenseManager class than the one that supplied the
      // computer identity; when it is null, key, server, licensee and period all stay unset.
      License2 license = com.solrirel.math.matrix.LicenseManager.getInstance().getLicense();
      if (license != null) {
        // Only ZENTITLE sends the license key and only L4J sends the configured license server;
        // any other provider sends neither.
        if (licenseProvider == LicenseProvider.ZENTITLE) {
          usage.setLicenseKey(license.getLicenseKey());
        } else if (licenseProvider == LicenseProvider.L4J) {
          usage.setLicenseServer(preferences.getLicenseServer());
        }
        usage.setLicensee(license.getLicensee());
        // A default period is set first and then replaced, so an unlimited period takes precedence
        // over an expiry date and the default remains only when neither applies.
        usage.setPeriod(StringDecryptor.decryptOrExit(""));
        if (license.getPeriod() != null && license.getPeriod().isUnlimited()) {
          usage.setPeriod(StringDecryptor.decryptOrExit(""));
        } else if (license.getExpiryDate() != null) {
          usage.setPeriod(
              license.getExpiryDate().format(DateTimeFormatter.ofPattern(StringDecryptor.decryptOrExit(""))));
        }
      }
      // True when either a license key or a license server was given as a startup option.
      usage.setSilentActivation(
          StartupOption.LICENSE_KEY.isSet() || StartupOption.LICENSE_SERVER.isSet());
      // A null LOCAL_ADMIN value becomes an empty string.
      usage.setSilentActivationEmail(
          StartupOption.LOCAL_ADMIN.getValue() != null ? StartupOption.LOCAL_ADMIN.getValue() : "");
      usage.setHardwareInfo(collectHostInfo());

      Gson gson = new Gson();
      // The Gson JSON goes through TextUtils.encode and then URL encoding, so the posted body is
      // the URL-encoded form of the encoded text.
      String raw = TextUtils.encode(gson.toJson(usage));
      String content = URLEncoder.encode(raw, StringDecryptor.decryptOrExit(""));
      HttpPost httpPost = new HttpPost(url + StringDecryptor.decryptOrExit(""));
      httpPost.setEntity(new StringEntity(content));
      httpPost.setHeader(StringDecryptor.decryptOrExit(""),
          StringDecryptor.decryptOrExit(""));
      httpPost.setHeader(StringDecryptor.decryptOrExit(""),
          StringDecryptor.decryptOrExit(""));
      HttpResponse response = client.execute(httpPost);

      // The body is read regardless of status, and a 200 reply with a blank body still counts as a
      // failure, which makes reportUsage try the other URL.
      String responseString = EntityUtils.toString(response.getEntity(), StringDecryptor.decryptOrExit(""));
      boolean success = response.getStatusLine().getStatusCode() == 200;
      if (success && !StringUtils.isBlank(responseString)) {
        return true;
      }
    } catch (final LookupException e) {
    } catch (final ClientProtocolException e) {
    } catch (final IOException e) {
    } catch (final IllegalStateException e) {
    }
    return false;
  }

  /**
   * Each value is read in its own try block, so a failure to resolve the host name or read one
   * property leaves just that field unset, and a JSON string is still returned.
   */
  private static String collectHostInfo() {
    SystemInformation info = new SystemInformation();
    try {
      info.setHostName(InetAddress.getLocalHost().getHostName());
    } catch (Throwable e) {
    }
    try {
      // Concatenating with "" turns a missing property into the text "null", whereas osName and
      // osVersion stay null.
      info.setOsArch("" + System.getProperty(StringDecryptor.decryptOrExit("")));
    } catch (Throwable e) {
    }
    try {
      info.setOsName(System.getProperty(StringDecryptor.decryptOrExit("")));
    } catch (Throwable e) {
    }
    try {
      info.setOsVersion(System.getProperty(StringDecryptor.decryptOrExit("")));
    } catch (Throwable e) {
    }

    return new Gson().toJson(info);
  }

  private static String computeFileChecksum(String pathStr) {
    try {
      MessageDigest md = MessageDigest.getInstance(StringDecryptor.decryptOrExit(""));
      // The CodeSource location path is URL-encoded, so sequences such as %20 are decoded back to
      // spaces before the file is opened.
      FileInputStream fis = new FileInputStream(URLDecoder.decode(pathStr, "UTF-8"));
      DigestInputStream dis = new DigestInputStream(fis, md);

      // reading the whole stream feeds the digest
      byte[] buffer = new byte[8192];
      while ((dis.read(buffer)) != -1) {
      }

      // digest() must come after the read loop, since only then has the whole file passed through
      // the DigestInputStream.
      byte[] digest = md.digest();
      StringBuilder result = new StringBuilder();
      for (byte b : digest) {
        result.append(String.format("", b));
      }
      dis.close();
      return result.toString();

    } catch (NoSuchAlgorithmException e) {
      return StringDecryptor.decryptOrExit("");
    } catch (IOException e) {
      return StringDecryptor.decryptOrExit("");
    }
  }

  /**
   * The path is where this class was loaded from; canonicalisation resolves relative segments and
   * links, and on failure the raw URL path is kept.
   */
  private static String getJarPath() {
    CodeSource codeSource = LicenseVerifier.class.getProtectionDomain().getCodeSource();
    String path = codeSource.getLocation().getPath();
    try {
      path = new File(path).getCanonicalPath();
    } catch (IOException e) {
    }
    return path;
  }

  private static String getPlatformFilePath() {
    String jarPath = getJarPath();
    // Keeps everything up to and including the last separator of either kind, e.g.
    // '/opt/app/lib/x.jar' gives '/opt/app/lib/'; with no separator the max is -1, so the prefix
    // is empty.
    String dir = jarPath.substring(0, Math.max(jarPath.lastIndexOf("/"), jarPath.lastIndexOf("\\")) + 1);
    return dir + getPlatformSuffix();
  }

  /**
   * Picks one of three suffixes from a lower-cased system property: the first substring match
   * wins, then a second value when neither of two other substrings occurs, and otherwise a third.
   */
  private static String getPlatformSuffix() {
    String os = System.getProperty(StringDecryptor.decryptOrExit("")).toLowerCase();
    if (os.contains(StringDecryptor.decryptOrExit(""))) {
      return StringDecryptor.decryptOrExit("");
    }
    if (!os.contains(StringDecryptor.decryptOrExit("")) && !os.contains(StringDecryptor.decryptOrExit(""))) {
      return StringDecryptor.decryptOrExit("");
    }
    return StringDecryptor.decryptOrExit("");
  }
}
