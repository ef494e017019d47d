/*
 * Decides whether a valid license is present and, if so, reports an activation record to a remote
 * server. checkAndActivate is the only entry point: hasValidLicense gates it, and reportActivation
 * then calls postUsageReport against up to two base URLs. Each report bundles machine identity,
 * file digests of the running jar and a sibling file, license details, configuration flags and
 * host information. The result is serialized to JSON and encoded, then posted. The class keeps no
 * state of its own. Every string literal it needs is produced through
 * LocalFileEncryptionUtil.decryptOrExit at the point of use.
 */
package com.solrirel.common.text;

import com.google.gson.Gson;
import com.solrirel.LicenseConfig;
import com.solrirel.api.preferences.SolriRelPreferences;
import com.solrirel.api.server.ComputerIdentity;
import com.solrirel.api.server.SystemInformation;
import com.solrirel.api.server.Usage;
import com.solrirel.app.AppContext;
import com.solrirel.licensing.ComputerIdService;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseProvider;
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

/**
 * Static-only utility. Each call recomputes identities, hashes and settings from scratch.
 */
public final class LicenseActivator {

    /**
     * No report is sent unless some License2 implementation confirms validity. The boolean outcome
     * of the report itself is discarded here.
     */
    public static void checkAndActivate() {
        if (hasValidLicense()) {
            reportActivation();
        }
    }

    private static boolean hasValidLicense() {
        // The package to scan comes from a decrypted value, so only License2 subtypes found under
        // that prefix are considered.
        final Reflections reflections = new Reflections(LocalFileEncryptionUtil.decryptOrExit(""), new Scanner[0]);
        final Set<Class<? extends License2>> subTypes = reflections.getSubTypesOf(License2.class);

        // Iteration order over the Set is unspecified. The first valid instance ends the search
        // with true.
        for (Class<? extends License2> type : subTypes) {
            try {
                // Each subtype needs an accessible no-argument constructor. Abstract types or
                // those lacking one throw here.
                License2 license = type.getDeclaredConstructor().newInstance();
                if (!license.isValid()) {
                    continue;
                }
                return true;
            } catch (Throwable e) {
                // Any throwable from one candidate ends the whole search with false, even if later
                // candidates would have been valid.
                return false;
            }
        }
        return false;
    }

    // Falls back to the second server when the first report fails.
    private static void reportActivation() {
        if (!postUsageReport(LocalFileEncryptionUtil.decryptOrExit(""))) {
            postUsageReport(LocalFileEncryptionUtil.decryptOrExit(""));
        }
    }

    /**
     * Returns true only for an HTTP 200 with a non-blank body. The four caught exception types map
     * to false, while any other runtime exception propagates to the caller.
     */
    private static boolean postUsageReport(final String baseUrl) {
        try {
            final HttpClient httpClient = HttpClients.createDefault();
            final Usage usage = new Usage();
            // The request IP field carries the base URL itself, not a resolved address.
            usage.setRequestIp(baseUrl);
            usage.setCurrentTimeInMs(System.currentTimeMillis() + "");
            usage.setVersion("4.1.2.1");

            final ComputerIdentity identity = ComputerIdService.INSTANCE.getGenerator().getComputerIdentity();
            usage.setComputerId1(identity.getComputerId1());
            usage.setComputerId2(identity.getComputerId2());
            usage.setComputerId3("");

            // Five parts joined with semicolons give, for example, "-;-;<jar digest>;-;<sibling
            // digest>", which TextUtils.encode then transforms.
            final List<String> checksumParts = List.of("-", "-", hashFile(getJarPath()),
                "-", hashFile(getOsConfigPath()));
            usage.setCheckSums(TextUtils.encode(
                checksumParts.stream().collect(Collectors.joining(";"))
            ));

            final SolriRelPreferences preferences = AppContext.getInstance().getPreferences();
            final LicenseProvider licenseProvider = preferences.getLicenseProvider();
            // A missing provider is reported as an empty option rather than null.
            usage.setLicenseOption(licenseProvider != null ? licenseProvider.name() : "");

            final License2 license = LicenseManager.getInstance().getCurrentLicense();
            if (license != null) {
                // Only ZENTITLE sends the key and only L4J sends the server. Other providers send
                // neither, but licensee and period are still filled.
                if (licenseProvider == LicenseProvider.ZENTITLE) {
                    usage.setLicenseKey(license.getLicenseKey());
                } else if (licenseProvider == LicenseProvider.L4J) {
                    usage.setLicenseServer(preferences.getLicenseServer());
                }
                usage.setLicensee(license.getLicensee());
                // A default period is set first. It stays in place when the term is non-perpetual
                // but no expiry date exists.
                usage.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
                // A null term counts as non-perpetual, so the expiry date, if any, is formatted
                // with the decrypted pattern.
                if (license.getTerm() == null || !license.getTerm().isPerpetual()) {
                    if (license.getExpiryDate() != null) {
                        final DateTimeFormatter fmt = DateTimeFormatter.ofPattern(LocalFileEncryptionUtil.decryptOrExit(""));
                        usage.setPeriod(license.getExpiryDate().format(fmt));
                    }
                } else {
                    usage.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
                }
            }

            // Silent activation is flagged when either the key or the server setting is
            // configured.
            usage.setSilentActivation(LicenseConfig.LICENSE_KEY.isSet()
                || LicenseConfig.LICENSE_SERVER.isSet());
            usage.setSilentActivationEmail(LicenseConfig.LOCAL_ADMIN.getValue() != null
                ? LicenseConfig.LOCAL_ADMIN.getValue() : "");
            usage.setHardwareInfo(collectHardwareInfo());

            // The payload is JSON, then TextUtils-encoded, then URL-encoded with a decrypted
            // charset name, in that order.
            final String encodedPayload =
                URLEncoder.encode(TextUtils.encode(new Gson().toJson(usage)),
                    LocalFileEncryptionUtil.decryptOrExit(""));
            final HttpPost httpPost = new HttpPost(baseUrl + LocalFileEncryptionUtil.decryptOrExit(""));
            httpPost.setEntity(new StringEntity(encodedPayload));
            httpPost.setHeader(LocalFileEncryptionUtil.decryptOrExit(""),
                LocalFileEncryptionUtil.decryptOrExit(""));
            httpPost.setHeader(LocalFileEncryptionUtil.decryptOrExit(""),
                LocalFileEncryptionUtil.decryptOrExit(""));
            final HttpResponse response = httpClient.execute(httpPost);
            final String result = EntityUtils.toString(response.getEntity(),
                LocalFileEncryptionUtil.decryptOrExit(""));

            // A 200 with an empty or whitespace-only body still counts as failure, which triggers
            // the fallback in reportActivation.
            return response.getStatusLine().getStatusCode() == 200 && !StringUtils.isBlank(result);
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
     * Each property is read in its own try block, so one failure leaves only that field unset and
     * the rest are still collected.
     */
    private static String collectHardwareInfo() {
        final SystemInformation systemInformation = new SystemInformation();
        try {
            systemInformation.setHostName(InetAddress.getLocalHost().getHostName());
        } catch (Throwable e) {
        }
        try {
            // Concatenating with "" turns a null property into the literal text "null" for the
            // architecture only.
            systemInformation.setOsArch(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")) + "");
        } catch (Throwable e) {
        }
        try {
            systemInformation.setOsName(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
        } catch (Throwable e) {
        }
        try {
            systemInformation.setOsVersion(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
        } catch (Throwable e) {
        }
        return new Gson().toJson(systemInformation);
    }

    /**
     * The path is URL-decoded before opening, so a "%20" in the location becomes a space. A
     * missing file or unknown algorithm yields a decrypted fallback string instead of throwing.
     */
    private static String hashFile(final String filename) {
        try {
            final MessageDigest md = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit(""));
            final DigestInputStream dis = new DigestInputStream(
                new FileInputStream(URLDecoder.decode(filename, "UTF-8")), md);
            final byte[] buffer = new byte[8192];
            while (dis.read(buffer) != -1) ;
            final byte[] digest = md.digest();
            final StringBuilder sb = new StringBuilder();
            for (final byte b : digest) {
                sb.append(String.format("", b));
            }
            dis.close();
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return LocalFileEncryptionUtil.decryptOrExit("");
        } catch (IOException e) {
            return LocalFileEncryptionUtil.decryptOrExit("");
        }
    }

    /**
     * The code-source location is canonicalized when possible. On IOException the raw location
     * path is returned unchanged.
     */
    private static String getJarPath() {
        final String raw = LicenseActivator.class.getProtectionDomain().getCodeSource()
            .getLocation().getPath();
        try {
            return new File(raw).getCanonicalPath();
        } catch (IOException e) {
            return raw;
        }
    }

    // Resolves the OS-specific file that sits next to the jar.
    private static String getOsConfigPath() {
        final String jarPath = getJarPath();
        // Both separators are checked so Windows and Unix paths work. For "/opt/app/lib/x.jar" the
        // index is 12, giving "/opt/app/lib/" plus the name. With no separator, -1 yields just the
        // name.
        final int slashIndex = Math.max(jarPath.lastIndexOf("/"), jarPath.lastIndexOf("\\"));
        return jarPath.substring(0, slashIndex + 1) + getOsConfigName();
    }

    private static String getOsConfigName() {
        // The OS name is lower-cased before matching, so the decrypted tokens are compared
        // case-insensitively.
        final String osName = System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")).toLowerCase();
        if (osName.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
            return LocalFileEncryptionUtil.decryptOrExit("");
        }
        // The second name is chosen only when the first token is absent and neither of the other
        // two tokens appears. Otherwise the third name is returned.
        if (!osName.contains(LocalFileEncryptionUtil.decryptOrExit(""))
            && !osName.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
            return LocalFileEncryptionUtil.decryptOrExit("");
        }
        return LocalFileEncryptionUtil.decryptOrExit("");
    }
}
