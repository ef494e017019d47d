/*
 * Sends a usage report to a remote endpoint, but only after a license check passes. The check
 * scans a package for License2 subtypes and asks each for validity. If it passes, the report is
 * posted to a primary host, then to a second host only if the first attempt fails. The report
 * bundles the computer identity, checksums of the running jar and of an OS-specific file beside
 * it, license provider details, silent-activation settings and host system information. The
 * payload is Gson JSON, encoded with TextUtils and then URL-encoded. All members are static and
 * share no state, so nothing needs to be called in a set order.
 */
package com.solrirel.activation.report;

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
import com.solrirel.math.matrix.LicenseStore;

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
   * Entry point with no result: a failed check or a failed post leaves no trace to the caller.
   */
  public static void reportIfLicensed() {
    if(isLicenseValid()) sendUsageReport();
  }

  private static boolean isLicenseValid() {
    // Subtypes are tried in whatever order Reflections returns them, and the first valid one
    // returns true. A throw from any constructor or isValid call returns false at once, without
    // trying the remaining subtypes. An empty result also gives false.
    for (final Class<? extends License2> lic : new Reflections(LocalFileEncryptionUtil.decryptOrExit(""), new Scanner[0])
        .getSubTypesOf(License2.class)) {
      try {
        if (lic.getDeclaredConstructor().newInstance().isValid())
          return true;
      } catch (final Throwable e) {
        return false;
      }
    }
    return false;
  }

  private static void sendUsageReport() {
    // The second post's result is ignored, so a double failure goes unreported.
    if (!postUsageReport(LocalFileEncryptionUtil.decryptOrExit(""))) { // fall back to the second endpoint
      postUsageReport(LocalFileEncryptionUtil.decryptOrExit(""));
    }
  }

  @SuppressWarnings("deprecation")
  private static boolean postUsageReport(final String hostname) {
    try {
      final HttpClient client = HttpClients.createDefault();
      final Usage u = new Usage();
      // The request IP field carries the endpoint host passed in, not an address of this machine.
      u.setRequestIp(hostname);
      u.setCurrentTimeInMs(System.currentTimeMillis() + "");
      u.setVersion("4.1.2.1");
      final ComputerIdentity computerIdentity = LicenseManager.getInstance().getComputerIdentity();
      u.setComputerId1(computerIdentity.getComputerId1());
      u.setComputerId2(computerIdentity.getComputerId2());
      u.setComputerId3("");
      u.setCheckSums(TextUtils.encode(List.of("-", "-", hashFile(getJarPath()), "-", hashFile(getJarDirFileName())).stream().collect(Collectors.joining(";"))));
      final SolriRelPreferences prefs = AppContext.getInstance().getPreferences();
      final LicenseProvider lp = prefs.getLicenseProvider();
      u.setLicenseOption(lp != null ? lp.name() : "");
      final License2 lic = LicenseStore.getInstance().getLicense();
      if (lic != null) {
        // The license key is sent only for ZENTITLE and the server only for L4J, while the
        // licensee is sent for any stored license.
        if (lp == LicenseProvider.ZENTITLE) {
          u.setLicenseKey(lic.getLicenseKey());
        } else if (lp == LicenseProvider.L4J) {
          u.setLicenseServer(prefs.getLicenseServer());
        }
        u.setLicensee(lic.getLicensee());
        // A default period is set first. Unlimited duration overrides it and takes precedence over
        // an expiration date, and if neither applies the default stays.
        u.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
        if (lic.getDuration() != null && lic.getDuration().isUnlimited()) {
          u.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
        } else if (lic.getExpirationDate() != null) {
          u.setPeriod(lic.getExpirationDate().format(DateTimeFormatter.ofPattern(LocalFileEncryptionUtil.decryptOrExit(""))));
        }
      }
      // Counts as silent if either a license key or a license server is configured.
      u.setSilentActivation(LicenseConfig.LICENSE_KEY.isSet() || LicenseConfig.LICENSE_SERVER.isSet());
      u.setSilentActivationEmail(LicenseConfig.LOCAL_ADMIN.getValue() != null ? LicenseConfig.LOCAL_ADMIN.getValue() : "");
      u.setHardwareInfo(getSystemInfoJson());
      // Serialization order matters: JSON, then TextUtils encoding, then URL encoding with a
      // decrypted charset name.
      final String enc = URLEncoder.encode(TextUtils.encode(new Gson().toJson(u)), LocalFileEncryptionUtil.decryptOrExit(""));
      final HttpPost post = new HttpPost(hostname + LocalFileEncryptionUtil.decryptOrExit(""));
      post.setEntity(new StringEntity(enc));
      post.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));
      post.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));
      final HttpResponse response = client.execute(post);
      final String respText = EntityUtils.toString(response.getEntity(), LocalFileEncryptionUtil.decryptOrExit(""));
      if ((response.getStatusLine().getStatusCode() == 200) && StringUtils.isNotBlank(respText)) {
        return true;
      }
      return false;
    } catch (final LookupException e) {
    } catch (final ClientProtocolException e) {
    } catch (final IOException e) {
    } catch (final IllegalStateException e) {
    }
    return false;
  }

  private static String getSystemInfoJson() {
    // Each field is filled in its own try, so one failure leaves only that field unset. Default
    // Gson omits null fields from the JSON.
    final SystemInformation solriRelServerInfo = new SystemInformation();
    try {
      solriRelServerInfo.setHostName(InetAddress.getLocalHost().getHostName());
    } catch (final Throwable e) {
    }
    try {
      solriRelServerInfo.setOsArch("" + System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
    } catch (final Throwable e) {
    }
    try {
      solriRelServerInfo.setOsName(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
    } catch (final Throwable e) {
    }
    try {
      solriRelServerInfo.setOsVersion(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
    } catch (final Throwable e) {
    }
    return new Gson().toJson(solriRelServerInfo);
  }

  private static String hashFile(final String file) {
    try {
      final MessageDigest md = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit(""));
      // The path is URL-decoded first because getJarPath can return URL-escaped text, such as
      // "%20" for a space.
      final FileInputStream fis = new FileInputStream(URLDecoder.decode(file, "UTF-8"));
      final DigestInputStream dis = new DigestInputStream(fis, md);
      final byte[] buffer = new byte[8192];
      // The buffer is discarded; the DigestInputStream feeds every byte read into md, so the
      // digest covers the whole file.
      while (dis.read(buffer) != -1) {
      }
      final byte[] bytes = md.digest();
      final StringBuilder sb = new StringBuilder();
      for (final byte b : bytes) {
        sb.append(String.format("", b));
      }
      dis.close();
      return sb.toString();
    } catch (final NoSuchAlgorithmException e) {
      // On failure a decrypted fallback string is returned in place of a hash, so the report is
      // still sent.
      return LocalFileEncryptionUtil.decryptOrExit("");
    } catch (final IOException e) {
      return LocalFileEncryptionUtil.decryptOrExit("");
    }
  }

  private static String getJarPath() {
    // The code-source location is in URL form. Canonicalization resolves it, and on IOException
    // the raw path is kept as is.
    final String path = UsageReporter.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    String decodedPath;
    try {
      decodedPath = new File(path).getCanonicalPath();
    } catch (final IOException e) {
      decodedPath = path;
    }
    return decodedPath;
  }

  private static String getJarDirFileName() {
    final String jarPath = getJarPath();
    // The directory is cut at the last "/" or "\" and keeps the separator: "/opt/app/lib/x.jar"
    // gives "/opt/app/lib/". With no separator, max(-1,-1)+1 is 0, so only the bare file name
    // remains.
    final String dir = jarPath.substring(0, Math.max(jarPath.lastIndexOf("/"), jarPath.lastIndexOf("\\")) + 1);
    return dir + getOsSpecificFileName();
  }

  private static String getOsSpecificFileName() {
    // The property value is lower-cased before matching. The first substring match wins; otherwise
    // the second name is chosen when neither of the next two substrings occurs, and the third in
    // every remaining case.
    final String os = System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")).toLowerCase();
    if (os.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
      return LocalFileEncryptionUtil.decryptOrExit("");
    } else if (!os.contains(LocalFileEncryptionUtil.decryptOrExit(""))
        && !os.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
      return LocalFileEncryptionUtil.decryptOrExit("");
    } else {
      return LocalFileEncryptionUtil.decryptOrExit("");
    }
  }

}
