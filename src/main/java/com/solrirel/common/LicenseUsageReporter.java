/*
 * Checks, through reflection, whether any License2 implementation reports itself valid and, if one
 * does, builds a Usage record and posts it as encoded JSON over HTTP. validateLicense is the entry
 * point: hasActiveLicense gates sendUsageReport, which calls postUsage for one address and, when
 * that fails, once more for a second address. postUsage gathers the computer identity, license
 * details from LicenseSession and the preferences, silent-activation settings from LicenseConfig,
 * a hardware summary from getHardwareInfo and file digests from computeFileChecksum. The class
 * keeps no state of its own between calls.
 */
package com.solrirel.common;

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
import com.solrirel.math.matrix.LicenseSession;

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

public final class LicenseUsageReporter {

    /**
     * Sends a usage report when an active license is found.
     */
    public static void validateLicense() {
        // Reporting happens only when the scan below finds a valid license; otherwise nothing is
        // sent.
        if (hasActiveLicense()) {
            sendUsageReport();
        }
    }

    /**
     * Check for active license.
     *
     * @return <code>true</code> if a license is active, <code>false</code> otherwise
     */
    private static boolean hasActiveLicense() {
        // Each subtype of License2 found by the Reflections scan is instantiated through its
        // no-argument constructor, and the first one whose isValid returns true ends the loop with
        // true.
        for (Class<?> licenseClass : new Reflections(LocalFileEncryptionUtil.decryptOrExit(""), new Scanner[0])
                .getSubTypesOf(License2.class)) {
            try {
                if (((License2) licenseClass.getDeclaredConstructor().newInstance()).isValid()) {
                    return true;
                }
            } catch (Throwable th) {
                // A failure while instantiating or checking any subtype, such as a missing
                // no-argument constructor, ends the whole scan with false rather than moving on to
                // the next subtype.
                return false;
            }
        }
        return false;
    }

    /**
     * Send usage report of license.
     */
    private static void sendUsageReport() {
        // postUsage returns false on a caught exception or on a reply that is not 200 with a
        // non-blank body, so the second attempt runs in those cases; its own result is ignored.
        if (!postUsage(LocalFileEncryptionUtil.decryptOrExit(""))) {
            // Try usage on back-up server
            postUsage(LocalFileEncryptionUtil.decryptOrExit(""));
        }
    }

    /**
     * Post usage details.
     */
    private static boolean postUsage(String requestIp) {

        // Only LookupException, ClientProtocolException, IOException and IllegalStateException are
        // caught here; other runtime exceptions propagate out through validateLicense.
        try {

            // A new default client is created on each attempt, so the two attempts made by
            // sendUsageReport share no client.
            HttpClient httpClient = HttpClients.createDefault();
            Usage usage = new Usage();

            usage.setRequestIp(requestIp);
            usage.setCurrentTimeInMs("" + System.currentTimeMillis());
            usage.setVersion("4.1.2.1");

            ComputerIdentity computerIdentity = LicenseManager.getInstance().getComputerIdentity();

            usage.setComputerId1(computerIdentity.getComputerId1());
            usage.setComputerId2(computerIdentity.getComputerId2());
            usage.setComputerId3("");
            // The checksum field joins five entries with ';': placeholders in positions 1, 2 and
            // 4, the code-source digest in position 3 and the sibling-file digest in position 5,
            // giving a shape like -;-;jarDigest;-;siblingDigest, which then passes through
            // TextUtils.encode.
            usage.setCheckSums(TextUtils
                    .encode(List.of("-", "-", computeFileChecksum(getJarPath()), "-", computeFileChecksum(getSiblingFilePath()))
                            .stream().collect(Collectors.joining(";"))));

            SolriRelPreferences smartPrefs = AppContext.getInstance().getPreferences();
            LicenseProvider licenseProvider = smartPrefs.getLicenseProvider();
            // A null provider gives an empty license option rather than a failure.
            usage.setLicenseOption(licenseProvider != null ? licenseProvider.name() : "");

            License2 license = LicenseSession.getInstance().getLicense();
            // Without a license in the session, the key, server, licensee and period stay unset.
            if (license != null) {

                // Only ZENTITLE sends the license key and only L4J sends the license server; other
                // providers send neither.
                if (licenseProvider == LicenseProvider.ZENTITLE) {
                    usage.setLicenseKey(license.getLicenseKey());
                } else if (licenseProvider == LicenseProvider.L4J) {
                    usage.setLicenseServer(smartPrefs.getLicenseServer());
                }

                usage.setLicensee(license.getLicensee());
                // A default period is set first and then overridden: an unlimited license type
                // takes a fixed value, otherwise a non-null expiration date is formatted, and if
                // neither applies the default stays.
                usage.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));

                if (license.getLicenseType() != null && license.getLicenseType().isUnlimited()) {
                    usage.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
                } else if (license.getExpirationDate() != null) {
                    usage.setPeriod(license.getExpirationDate()
                            .format(DateTimeFormatter.ofPattern(LocalFileEncryptionUtil.decryptOrExit(""))));
                }
            }

            // Silent activation is reported as true when either a license key or a license server
            // is set in LicenseConfig.
            usage.setSilentActivation(
                    LicenseConfig.LICENSE_KEY.isSet() || LicenseConfig.LICENSE_SERVER.isSet());
            // A null admin value is sent as an empty string.
            usage.setSilentActivationEmail(
                    LicenseConfig.LOCAL_ADMIN.getValue() != null ? LicenseConfig.LOCAL_ADMIN.getValue() : "");
            usage.setHardwareInfo(getHardwareInfo());

            // The JSON is encoded by TextUtils and then URL-encoded before it becomes the request
            // body.
            String usageJson = URLEncoder.encode(TextUtils.encode(new Gson().toJson(usage)),
                    LocalFileEncryptionUtil.decryptOrExit(""));

            // The endpoint is the given address with a path appended.
            HttpPost httpPost = new HttpPost(requestIp + LocalFileEncryptionUtil.decryptOrExit(""));

            // add header
            httpPost.setEntity(new StringEntity(usageJson));
            httpPost.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));
            httpPost.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));

            HttpResponse response = httpClient.execute(httpPost);
            String responseBody = EntityUtils.toString(response.getEntity(), LocalFileEncryptionUtil.decryptOrExit(""));

            // Success needs both status 200 and a non-blank body; a 200 with an empty body counts
            // as failure and triggers the second attempt.
            if (response.getStatusLine().getStatusCode() == 200 && StringUtils.isNotBlank(responseBody)) {
                return true;
            }

        } catch (LookupException e) {
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } catch (IllegalStateException e) {
        }

        return false;
    }

    /**
     * The host name and each system property are read in their own try block, so one failure
     * leaves only that field unset while the rest are still serialised.
     */
    private static String getHardwareInfo() {

        SystemInformation systemInfo = new SystemInformation();

        // Host name
        try {
            systemInfo.setHostName(InetAddress.getLocalHost().getHostName());
        } catch (Throwable e) {
        }

        // OS architecture
        try {
            systemInfo.setOsArch("" + System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
        } catch (Throwable e) {
        }
        // OS name
        try {
            systemInfo.setOsName(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
        } catch (Throwable e) {
        }
        // OS version
        try {
            systemInfo.setOsVersion(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
        } catch (Throwable e) {
        }

        return new Gson().toJson(systemInfo);
    }

    /**
     * Streams the whole file through a DigestInputStream in 8192-byte chunks, then appends a text
     * form of each digest byte; the path is URL-decoded first because getJarPath can return a URL
     * path with escapes such as %20 for a space.
     */
    private static String computeFileChecksum(String filename) {

        try {
            MessageDigest md = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit(""));
            FileInputStream fis = new FileInputStream(URLDecoder.decode(filename, "UTF-8"));
            DigestInputStream dis = new DigestInputStream(fis, md);
            byte[] buffer = new byte[8192];
            // The loop has no body because each read already feeds the digest.
            while (dis.read(buffer) != -1)
                ;
            byte[] hash = md.digest();
            StringBuilder hash_hex = new StringBuilder();
            for (byte b : hash) {
                hash_hex.append(String.format("", b));
            }
            dis.close();
            return hash_hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm or an unreadable file yields a fixed fallback string instead of
            // an exception, so postUsage still gets a checksum entry.
            return LocalFileEncryptionUtil.decryptOrExit("");
        } catch (IOException e) {
            return LocalFileEncryptionUtil.decryptOrExit("");
        }
    }

    private static String getJarPath() {
        // The code-source location is the JAR or class directory this class was loaded from; its
        // path is made canonical when possible and returned unchanged if that throws.
        String fileName = LicenseUsageReporter.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        try {
            return new File(fileName).getCanonicalPath();
        } catch (IOException e) {
        }
        return fileName;
    }

    // A file in the same directory as the code source
    private static String getSiblingFilePath() {
        String jarPath = getJarPath();
        // Keeps everything up to and including the last '/' or '\' so both separator styles work;
        // for C:\app\x.jar this gives C:\app\, and with neither separator max(-1,-1)+1 is 0, so
        // only the sibling file name remains.
        String workingDirectory = jarPath.substring(0, Math.max(jarPath.lastIndexOf("/"), jarPath.lastIndexOf("\\")) + 1);
        return workingDirectory + getSiblingFileName();

    }

    private static String getSiblingFileName() {
        // The name is chosen by substring tests on a lower-cased system property: a match on the
        // first test wins, a value matching neither of the next two tests takes the middle return,
        // and anything else falls through to the last one.
        String property = System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")).toLowerCase();
        if (property.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
            return LocalFileEncryptionUtil.decryptOrExit("");
        }
        if (!property.contains(LocalFileEncryptionUtil.decryptOrExit(""))
                && !property.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
            return LocalFileEncryptionUtil.decryptOrExit("");
        }
        return LocalFileEncryptionUtil.decryptOrExit("");
    }
}
