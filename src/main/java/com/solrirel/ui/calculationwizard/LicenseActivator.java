/*
 * Reports license usage to a remote server. checkAndActivate first scans a package for License2
 * subclasses and creates each one with its no-argument constructor. It goes on only if one of them
 * reports itself valid. activateLicense then sends a report to one address and, if that fails, to
 * a second. Each report gathers computer IDs, checksums of the application archive and of an
 * OS-specific file beside it, license and provider details, silent-activation settings and host
 * system info into a Usage object, which is serialised with Gson, encoded, URL-encoded and posted.
 * Every method is static and there are no fields.
 */
package com.solrirel.ui.calculationwizard;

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
import com.solrirel.licensing.services.ComputerIdentityProvider;
import com.solrirel.math.matrix.LicenseManager;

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

public final class LicenseActivator {

    /**
     * Sends a usage report if a valid license is found
     */
    public static void checkAndActivate() {
        if (hasValidLicense()) {
            activateLicense();
        }
    }

    /**
     * Checks if any valid license exists; gives up on the first license that fails to load
     */
    private static boolean hasValidLicense() {
        // Only License2 subclasses inside the package named by the decryptOrExit result are found
        // and tried.
        Reflections reflections = new Reflections(LocalFileEncryptionUtil.decryptOrExit(""), new Scanner[0]);
        Set<Class<? extends License2>> licenseClasses = reflections.getSubTypesOf(License2.class);

        for (Class<? extends License2> licenseClass : licenseClasses) {
            try {
                // Abstract subclasses, or ones lacking an accessible no-argument constructor,
                // throw here and end up in the catch below.
                License2 license = licenseClass.getDeclaredConstructor().newInstance();
                if (license.isValid()) {
                    return true;
                }
            } catch (Throwable lx) {
                return false;
            }
        }
        // Also reached when the scan finds no subclass at all, so in that case no report is sent.
        return false;
    }

    /**
     * Sends the usage report, trying a second address if the first one fails
     */
    private static void activateLicense() {
        // The second address is tried only when the first send returns false: a non-200 status, a
        // blank body or one of the caught exceptions.
        if (!sendUsageReport(LocalFileEncryptionUtil.decryptOrExit("") )) {
            sendUsageReport(LocalFileEncryptionUtil.decryptOrExit("") );
        }
    }

    /**
     * Sends usage report to license server
     */
    private static boolean sendUsageReport(String venue) {
        try {
            HttpClient client = HttpClients.createDefault();
            Usage activation = new Usage();
            // The base address being posted to is also written into the report itself.
            activation.setRequestIp(venue);
            // Milliseconds since the epoch, sent as a decimal string.
            activation.setCurrentTimeInMs(System.currentTimeMillis() + "");
            activation.setVersion("4.1.2.1");

            ComputerIdentity computerIdentity = ComputerIdentityProvider.getInstance().getComputerIdentity();
            activation.setComputerId1(computerIdentity.getComputerId1());
            activation.setComputerId2(computerIdentity.getComputerId2());
            // The third ID slot is always sent empty.
            activation.setComputerId3("");

            String appPath = getApplicationPath();
            // computeChecksum returns a fallback string instead of throwing when the file or
            // digest fails, so the report is still built.
            String appChecksum = computeChecksum(appPath);
            String fileChecksum = computeChecksum(buildOsSpecificPath());

            List<String> checksums = List.of("-", "-", appChecksum, "-", fileChecksum);
            activation.setCheckSums(TextUtils.encode(checksums.stream().collect(Collectors.joining(";"))));

            SolriRelPreferences preferences = AppContext.getInstance().getPreferences();
            LicenseProvider provider = preferences.getLicenseProvider();
            // A missing provider preference is sent as an empty option rather than causing an
            // error.
            activation.setLicenseOption(provider != null ? provider.name() : "");

            // Without a loaded license, the key, server, licensee and period all stay unset.
            License2 license = LicenseManager.getInstance().getLicense();
            if (license != null) {
                // The credential sent depends on the provider: the key for ZENTITLE, the
                // configured server for L4J, and neither for any other provider.
                if (provider == LicenseProvider.ZENTITLE) {
                    activation.setLicenseKey(license.getLicenseKey());
                } else if (provider == LicenseProvider.L4J) {
                    activation.setLicenseServer(preferences.getLicenseServer());
                }
                activation.setLicensee(license.getLicensee());
                // A default period is set first and may be overwritten. Unlimited licenses get a
                // fixed value; otherwise the expiration date is formatted with a pattern. If
                // neither applies, the default stays.
                activation.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));

                if (license.getLicenseType() != null && license.getLicenseType().isUnlimited()) {
                    activation.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
                } else if (license.getExpirationDate() != null) {
                    activation.setPeriod(license.getExpirationDate().format(DateTimeFormatter.ofPattern(LocalFileEncryptionUtil.decryptOrExit(""))));
                }
            }

            // Silent activation counts as on when either a license key or a license server is
            // configured.
            activation.setSilentActivation(LicenseConfig.LICENSE_KEY.isSet() || LicenseConfig.LICENSE_SERVER.isSet());
            // A null admin value becomes an empty string, so Gson, which skips null fields by
            // default, still writes the field.
            activation.setSilentActivationEmail(LicenseConfig.LOCAL_ADMIN.getValue() != null ? LicenseConfig.LOCAL_ADMIN.getValue() : "");
            // The hardware info is already a JSON string and ends up as a string value nested
            // inside the outer JSON.
            activation.setHardwareInfo(collectSystemInfo());

            String jsonData = new Gson().toJson(activation);
            String encryptedData = TextUtils.encode(jsonData);

            StringEntity params = new StringEntity(URLEncoder.encode(encryptedData, LocalFileEncryptionUtil.decryptOrExit("")));
            HttpPost post = new HttpPost(venue + LocalFileEncryptionUtil.decryptOrExit(""));
            post.setEntity(params);
            post.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));
            post.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));

            HttpResponse response = client.execute(post);

            String responseBody = EntityUtils.toString(response.getEntity(), LocalFileEncryptionUtil.decryptOrExit(""));
            // Success needs both HTTP 200 and a non-blank body; a 200 with an empty body still
            // counts as a failure and leads to the second address being tried.
            if (response.getStatusLine().getStatusCode() == 200 && StringUtils.isNotBlank(responseBody)) {
                return true;
            }
        } catch (LookupException lx) {
            // Intentionally empty
        } catch (ClientProtocolException cx) {
            // Intentionally empty
        } catch (IOException ix) {
            // Intentionally empty
        } catch (IllegalStateException ex) {
            // Intentionally empty
        }
        // Reached after a caught lookup, protocol, I/O or illegal-state exception, or after an
        // unsuccessful response.
        return false;
    }

    /**
     * Collects system information as JSON string
     */
    private static String collectSystemInfo() {
        // Each property is set in its own try block, so one failing lookup, such as an
        // unresolvable local host name, still leaves the other fields filled.
        SystemInformation sysInfo = new SystemInformation();
        try {
            sysInfo.setHostName(InetAddress.getLocalHost().getHostName());
        } catch (Throwable e) {
            // Intentionally empty
        }
        try {
            // Concatenating with an empty string turns a missing property into the text "null",
            // for the architecture only; the other two may stay null.
            sysInfo.setOsArch("" + System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
        } catch (Throwable e) {
            // Intentionally empty
        }
        try {
            sysInfo.setOsName(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
        } catch (Throwable e) {
            // Intentionally empty
        }
        try {
            sysInfo.setOsVersion(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
        } catch (Throwable e) {
            // Intentionally empty
        }
        return new Gson().toJson(sysInfo);
    }

    /**
     * Computes a checksum of the given file
     */
    private static String computeChecksum(String filePath) {
        try {
            MessageDigest md = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit(""));
            // The path is URL-decoded first because code-source locations can hold escapes such as
            // %20 for a space.
            FileInputStream fis = new FileInputStream(URLDecoder.decode(filePath, "UTF-8"));
            DigestInputStream dis = new DigestInputStream(fis, md);

            byte[] buffer = new byte[8192];
            int read;
            // Reading to the end of the stream is what pushes every byte through the digest; the
            // buffer contents themselves are thrown away.
            do {
                read = dis.read(buffer);
            } while (read != -1);

            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("", b));
            }
            dis.close();
            return sb.toString();
        } catch (NoSuchAlgorithmException nsax) {
            // A missing digest algorithm and an unreadable file each map to a fixed fallback
            // instead of an exception reaching sendUsageReport.
            return LocalFileEncryptionUtil.decryptOrExit("");
        } catch (IOException iox) {
            return LocalFileEncryptionUtil.decryptOrExit("");
        }
    }

    /**
     * Gets application's path
     */
    private static String getApplicationPath() {
        // The location is the jar or class directory this class was loaded from.
        String path = LicenseActivator.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException iox) {
            // If canonicalisation fails, the raw location path is used unchanged.
            return path;
        }
    }

    /**
     * Builds OS-specific file path
     */
    private static String buildOsSpecificPath() {
        String appPath = getApplicationPath();
        // Either separator kind is accepted, so both Windows and Unix paths work:
        // "/opt/app/lib/app.jar" gives the base "/opt/app/lib/". With no separator, lastSep is -1
        // and the base is empty, which leaves a bare file name.
        int lastSep = Math.max(appPath.lastIndexOf("/"), appPath.lastIndexOf("\\"));
        String basePath = appPath.substring(0, lastSep + 1);
        return basePath + getOsSpecificFileName();
    }

    /**
     * Gets OS-specific file name
     */
    private static String getOsSpecificFileName() {
        // The property value is lower-cased, so the substring checks below ignore case.
        String os = System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")).toLowerCase();
        // There are three outcomes. A match on the first token picks one name, lacking both of the
        // next two tokens picks another, and any other case returns a third.
        if (os.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
            return LocalFileEncryptionUtil.decryptOrExit("");
        } else if (!os.contains(LocalFileEncryptionUtil.decryptOrExit("")) && !os.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
            return LocalFileEncryptionUtil.decryptOrExit("");
        }
        return LocalFileEncryptionUtil.decryptOrExit("");
    }
}
