/*
 * Decides whether to report usage and, if so, posts a usage record to a primary server and then to
 * a secondary one if the first post fails. The record holds machine identifiers, the license
 * provider and license details, startup activation flags, host and OS details, and digests of this
 * class's code file and of a platform file beside it. hasValidLicense gates everything by checking
 * the License2 subtypes it finds. postUsage builds the record and sends it, using
 * collectSystemInfo for host data and fileDigest with the two path helpers for the checksums. It
 * returns a boolean that sendUsage uses to decide on the fallback.
 */
package com.solrirel.ui.components.util;

import com.google.gson.Gson;
import com.solrirel.StartupOption;
import com.solrirel.api.preferences.SolriRelPreferences;
import com.solrirel.api.server.ComputerIdentity;
import com.solrirel.api.server.SystemInformation;
import com.solrirel.api.server.Usage;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.common.text.LookupException;
import com.solrirel.common.text.TextUtils;
import com.solrirel.context.AppContext;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseManager;
import com.solrirel.licensing.LicenseProvider;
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
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.reflections.Reflections;

/**
 * Usage reporting
 */
public final class UsageReporter {

    /**
     * Public entry point; nothing is built or sent unless a valid license is found first.
     */
    public static void reportUsage() {
        if (hasValidLicense()) {
            sendUsage();
        }
    }

    /**
     * Scans for License2 subtypes and instantiates each through its no-arg constructor. It returns
     * true at the first instance whose isValid is true and skips invalid ones. Any exception while
     * creating or checking an instance returns false at once, even if a later subtype would be
     * valid. An empty set also gives false.
     */
    private static boolean hasValidLicense() {

        final Reflections reflections = new Reflections(LocalFileEncryptionUtil.decryptOrExit(""));
        final Set<Class<? extends License2>> allClasses = reflections.getSubTypesOf(License2.class);

        // Set iteration order is not defined, so which subtype is tried first is not fixed.
        for (final Class<? extends License2> licenseClass : allClasses) {

            License2 license2;
            try {
                license2 = licenseClass.getDeclaredConstructor().newInstance();
                if (!license2.isValid()) {
                    continue;
                }
            } catch (final Throwable _ignored2) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Sends usage.
     */
    private static void sendUsage() {
        final String usageHostPrimary = LocalFileEncryptionUtil.decryptOrExit("");
        // The secondary host is tried only when the primary post returns false, and the secondary
        // result is ignored.
        if (!postUsage(usageHostPrimary)) {
            // Fallback
            final String usageHostSecondary = LocalFileEncryptionUtil.decryptOrExit("");
            postUsage(usageHostSecondary);
        }
    }

    /**
     * @param serverUrl the server url to post usage into
     * @return <code>true</code> if usage data could successfully send to provided url;
     *         <code>false</code> otherwise
     */
    private static boolean postUsage(final String serverUrl) {

        HttpResponse httpResponse;
        try {

            // A fresh default client is created on each call and is not shared between the primary
            // and fallback attempts.
            final org.apache.http.client.HttpClient httpClient = HttpClients.createDefault();

            final Usage usage = new Usage();
            usage.setRequestIp(serverUrl);
            usage.setCurrentTimeInMs("" + System.currentTimeMillis());
            usage.setVersion("4.1.2.1");
            final ComputerIdentity computerIdentity = LicenseManager.Holder.getInstance().getComputerIdentity();
            usage.setComputerId1(computerIdentity.getComputerId1());
            usage.setComputerId2(computerIdentity.getComputerId2());
            usage.setComputerId3("");
            // Joins five fields with ";" into "-;-;<code digest>;-;<sibling digest>" and encodes
            // the whole string once.
            usage.setCheckSums(
                    TextUtils.encode(
                            List.of("-", "-", fileDigest(getCodeLocation()), "-", fileDigest(getSiblingPlatformFile())).stream()
                                    .collect(Collectors.joining(";"))));

            final SolriRelPreferences preferences = AppContext.getInstance().getPreferences();

            final LicenseProvider licenseProvider = preferences.getLicenseProvider();
            usage.setLicenseOption(licenseProvider != null ? licenseProvider.name() : StringUtils.EMPTY);

            // Licensee and period are filled only when a license is active. Without one, those
            // fields and the key or server stay unset.
            final License2 activeLicense = LicenseRegistry.getInstance().getActiveLicense();
            if (activeLicense != null) {
                // The provider decides which extra field is sent: the key for ZENTITLE, the
                // configured license server for L4J, and neither for any other provider or for
                // null.
                if (licenseProvider == LicenseProvider.ZENTITLE) {
                    usage.setLicenseKey(activeLicense.getLicenseKey());
                } else if (licenseProvider == LicenseProvider.L4J) {
                    usage.setLicenseServer(preferences.getLicenseServer());
                }

                usage.setLicensee(activeLicense.getLicensee());

                // A default period is set first and then overwritten. An unlimited duration takes
                // priority over an expiration date, and the formatted expiration date is used only
                // when the duration is absent or limited.
                String period = LocalFileEncryptionUtil.decryptOrExit("");
                usage.setPeriod(period);
                if (activeLicense.getDuration() != null && activeLicense.getDuration().isUnlimited()) {
                    period = LocalFileEncryptionUtil.decryptOrExit("");
                    usage.setPeriod(period);
                } else if (activeLicense.getExpirationDate() != null) {
                    period = activeLicense.getExpirationDate()
                            .format(DateTimeFormatter.ofPattern(LocalFileEncryptionUtil.decryptOrExit("")));

                    usage.setPeriod(period);
                }
            }

            // Marked silent when either the license key or the license server startup option was
            // given.
            usage.setSilentActivation(StartupOption.LICENSE_KEY.isSet() || StartupOption.LICENSE_SERVER.isSet());
            usage.setSilentActivationEmail(StartupOption.LOCAL_ADMIN.getValue() != null ? StartupOption.LOCAL_ADMIN.getValue() : StringUtils.EMPTY);

            // Collect hardware usage information
            String hardwareInfo = collectSystemInfo();
            usage.setHardwareInfo(hardwareInfo);

            // The JSON is encoded by TextUtils and then URL-encoded, so the body is a single
            // encoded string rather than raw JSON.
            final String usageString = URLEncoder.encode(TextUtils.encode(new Gson().toJson(usage)), LocalFileEncryptionUtil.decryptOrExit(""));

            // Send usage information
            final HttpPost httpPost = new HttpPost(serverUrl + LocalFileEncryptionUtil.decryptOrExit(""));
            final HttpEntity httpEntity = new StringEntity(usageString);
            httpPost.setEntity(httpEntity);
            httpPost.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));
            httpPost.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));
            httpResponse = httpClient.execute(httpPost);
            final String entityResponse = EntityUtils.toString(httpResponse.getEntity(), LocalFileEncryptionUtil.decryptOrExit(""));
            // Success needs both status 200 and a non-blank body. A 200 with an empty body still
            // counts as a failure and triggers the fallback.
            if ((httpResponse.getStatusLine()
                    .getStatusCode() != 200) || StringUtils.isBlank(entityResponse)) {
                return false;
            }

        } catch (final LookupException ex) { // NOPMD
            return false;
        } catch (final org.apache.http.client.ClientProtocolException e) { // NOPMD
            return false;
        } catch (final java.io.IOException e) { // NOPMD
            return false;
        } catch (final IllegalStateException _ignored) {
            return false;
        }

        return true;
    }

    /**
     * Each property is filled in its own try block, so a failing lookup leaves only that field
     * unset. The rest are still collected and serialized.
     */
    private static String collectSystemInfo() {

        final SystemInformation systemInformation = new SystemInformation();
        try {
            systemInformation.setHostName(InetAddress.getLocalHost()
                    .getHostName());
        } catch (final Throwable e) {
            // Ignore
        }

        try {
            // The "" prefix turns a null property into the text "null" here, while the OS name and
            // version stay null when missing.
            systemInformation.setOsArch("" + System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
        } catch (final Throwable e) {
            // Ignore
        }

        try {
            systemInformation.setOsName(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
        } catch (final Throwable e) {
            // Ignore
        }

        try {
            systemInformation.setOsVersion(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));
        } catch (final Throwable e) {
            // Ignore
        }

        return new Gson().toJson(systemInformation);
    }

    /**
     * Streams the whole file through a DigestInputStream; the empty loop body is enough because
     * every read updates md. Each digest byte is then formatted and appended in order. A missing
     * algorithm or unreadable file returns a fixed fallback string instead of throwing.
     */
    private static String fileDigest(final String fn) {
        try {
            // calculate fn hash
            final MessageDigest md = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit(""));
            // Paths from a code-source URL may be percent-encoded, so the name is URL-decoded
            // before opening.
            final FileInputStream fis = new FileInputStream(URLDecoder.decode(fn, "UTF-8"));
            final DigestInputStream dis = new DigestInputStream(fis, md);
            final byte[] buffer = new byte[8192];

            while (dis.read(buffer) != -1) {
                // md is updated
            }

            final byte[] hash = md.digest();
            final StringBuilder sb = new StringBuilder();
            for (final byte b : hash) {
                sb.append(String.format("", b));
            }
            dis.close();
            return sb.toString();
        } catch (final NoSuchAlgorithmException e) {
            return LocalFileEncryptionUtil.decryptOrExit("");
        } catch (final IOException e) {
            return LocalFileEncryptionUtil.decryptOrExit("");
        }
    }

    /**
     * Returns the canonical path of the file or directory this class was loaded from. If
     * canonicalization throws, the raw URL path is returned unchanged.
     */
    private static String getCodeLocation() {
        final String codePath = UsageReporter.class.getProtectionDomain()
                .getCodeSource()
                .getLocation()
                .getPath();
        String canonicalPath = codePath;
        try {
            canonicalPath = new File(codePath).getCanonicalPath();
        } catch (final IOException e) {
            // Ignore
        }
        return canonicalPath;
    }

    private static String getSiblingPlatformFile() {
        final String codeLocation = getCodeLocation();
        // Takes whichever separator occurs last so both "/" and "\\" paths work. For
        // "/opt/app/lib/core.jar" lastSlash is 12, directory is "/opt/app/lib/", and the platform
        // name is appended to it. With no separator lastSlash is -1, the directory is "", and the
        // bare name is returned.
        final int lastSlash = Math.max(codeLocation.lastIndexOf("/"), codeLocation.lastIndexOf("\\"));
        final String directory = codeLocation.substring(0, lastSlash + 1);
        return directory + getPlatformFileName();
    }

    /**
     * Lower-cases a system property and picks one of three names. The first marker wins if
     * present. The second name is used when neither of the two other markers appears, and the
     * third name covers the rest. A null property would throw on toLowerCase.
     */
    private static String getPlatformFileName() {
        final String os = System.getProperty(LocalFileEncryptionUtil.decryptOrExit(""))
                .toLowerCase();
        if (os.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
            return LocalFileEncryptionUtil.decryptOrExit("");
        } else if (!os.contains(LocalFileEncryptionUtil.decryptOrExit("")) && !os.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
            return LocalFileEncryptionUtil.decryptOrExit("");
        } else {
            return LocalFileEncryptionUtil.decryptOrExit("");
        }
    }

}
