/*
 * Checks whether any License2 subtype found by classpath scanning reports an active license and,
 * if so, posts a usage report to a first server, trying a second address only if that post fails.
 * The report combines the computer identity from LicenseManager, license details from the
 * preferences and LicenseState, silent-activation flags from LicenseConfig, digests of this jar
 * and of a platform-specific jar beside it, and a JSON hardware summary. It is serialized with
 * Gson, passed through Common.StringCodec.encode, URL encoded and sent as the request body. A post
 * succeeds only on HTTP 200 with a non-blank body.
 */
package com.solrirel.analysis.integrity4;

import com.google.gson.Gson;
import com.solrirel.LicenseConfig;
import com.solrirel.api.preferences.SolriRelPreferences;
import com.solrirel.api.server.ComputerIdentity;
import com.solrirel.api.server.SystemInformation;
import com.solrirel.api.server.Usage;
import com.solrirel.app.AppContext;
import com.solrirel.common.Common;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseProvider;
import com.solrirel.licensing.services.LicenseManager;
import com.solrirel.math.matrix.LicenseState;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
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

public final class LicenseUsageReporter {
    /**
     * Nothing is sent when no active license is found, and a failed send is not reported to the
     * caller.
     */
    public static void verifyLicense() {
        boolean isLicenseValid = isLicenseValid();
        if (isLicenseValid) {
            sendUsageReport();
        }
    }

    /**
     * Builds each subtype through its no-argument constructor and returns true at the first active
     * one. The first class that cannot be built, or whose isActive throws, ends the search with
     * false even if a later class would be active. Set iteration order decides which classes are
     * tried before such a failure.
     */
    private static boolean isLicenseValid() {
        String pkgName = Common.LocalFileEncryptionUtil.decryptOrExit("");
        Reflections reflections = new Reflections(pkgName);

        Set<Class<? extends License2>> classes = reflections.getSubTypesOf(License2.class);
        for(Class<? extends License2> class1: classes) {
            License2 l2;
            try {
                l2 = (License2)class1.getDeclaredConstructor().newInstance();
                if(l2.isActive()) {
                    return true;
                }
            } catch (Throwable _t) {
                return false;
            }
        }

        return false;
    }

    /**
     * The second address is used only when postUsage returned false for the first, and its own
     * result is ignored.
     */
    private static void sendUsageReport() {
        String urlST = Common.LocalFileEncryptionUtil.decryptOrExit("");

        boolean succ1 = postUsage(urlST);
        if (!succ1) {
            String urlEN = Common.LocalFileEncryptionUtil.decryptOrExit("");
            postUsage(urlEN);
        }
    }

    private static boolean postUsage(String url) {
        // Stays true unless the status is bad, the body is blank or one of the four caught
        // exception types occurs; other runtime exceptions leave the method.
        boolean succ1 = true;

        try {

            // Set up the HTTP POST request
            HttpClient httpClient = HttpClients.createDefault();

            Usage usage = new Usage();
            // The request IP field receives the destination URL, not a local address.
            usage.setRequestIp(url);
            usage.setCurrentTimeInMs(System.currentTimeMillis() + "");
            usage.setVersion("4.1.2.1");
            ComputerIdentity computerIdentity = LicenseManager.getInstance().getComputerIdentity();
            usage.setComputerId1(computerIdentity.getComputerId1());
            usage.setComputerId2(computerIdentity.getComputerId2());
            usage.setComputerId3("");
            // Five semicolon-separated slots, of which only the third and fifth hold digests, for
            // example '-;-;<jar digest>;-;<platform digest>' before encoding.
            var jarChecksums = List.of("-", "-", hashFile(getJarPath()), "-", hashFile(getPlatformJarPath()));
            usage.setCheckSums(Common.StringCodec.encode(jarChecksums.stream().collect(Collectors.joining(";"))));

            SolriRelPreferences preference = AppContext.getInstance().getPreferences();
            LicenseProvider licenseProvider = preference.getLicenseProvider();
            // An unset provider is reported as an empty string.
            usage.setLicenseOption(licenseProvider != null ? licenseProvider.name() : "");
            License2 license2 = LicenseState.getInstance().getCurrentLicense();
            if (license2 != null) {

                // Only one provider-specific field is filled: the key for ZENTITLE, the server for
                // L4J, and neither for any other provider.
                if (licenseProvider == LicenseProvider.ZENTITLE) {
                    usage.setLicenseKey(license2.getLicenseKey());
                } else if (licenseProvider == LicenseProvider.L4J) {
                    usage.setLicenseServer(preference.getLicenseServer());
                }
                usage.setLicensee(license2.getLicensee());
                // A default period is set first and replaced below. The unlimited-term check takes
                // precedence over an expiration date.
                usage.setPeriod(Common.LocalFileEncryptionUtil.decryptOrExit(""));

                if (license2.getLicenseTerm() != null && license2.getLicenseTerm().isUnlimited()) {
                    usage.setPeriod(Common.LocalFileEncryptionUtil.decryptOrExit(""));
                } else if (license2.getExpirationDate() != null){
                    usage.setPeriod(license2.getExpirationDate().format(DateTimeFormatter.ofPattern(Common.LocalFileEncryptionUtil.decryptOrExit(""))));
                }
            }

            // Counts as silent activation when either a license key or a license server is set in
            // LicenseConfig.
            usage.setSilentActivation(LicenseConfig.LICENSE_KEY.isSet() || LicenseConfig.LICENSE_SERVER.isSet());
            usage.setSilentActivationEmail(LicenseConfig.LOCAL_ADMIN.getValue() != null ? LicenseConfig.LOCAL_ADMIN.getValue() : "");
            usage.setHardwareInfo(getHardwareInfoJson());

            String reportJson = Common.StringCodec.encode(new Gson().toJson(usage));
            // The encoding order is Gson JSON, then StringCodec, then URL encoding with a decoded
            // charset name, so a reader undoes them in reverse.
            String data = URLEncoder.encode(reportJson, Common.LocalFileEncryptionUtil.decryptOrExit(""));

            // The same decoded suffix is appended to whichever base address is passed, so both
            // attempts target the same path.
            HttpPost httpPost = new HttpPost(url + Common.LocalFileEncryptionUtil.decryptOrExit(""));
            httpPost.setEntity(new StringEntity(data));
            httpPost.setHeader(Common.LocalFileEncryptionUtil.decryptOrExit(""), Common.LocalFileEncryptionUtil.decryptOrExit(""));
            httpPost.setHeader(Common.LocalFileEncryptionUtil.decryptOrExit(""), Common.LocalFileEncryptionUtil.decryptOrExit(""));

            HttpResponse resp = httpClient.execute(httpPost);
            String respStr = EntityUtils.toString(resp.getEntity(), Common.LocalFileEncryptionUtil.decryptOrExit(""));

            // Any status other than exactly 200 counts as failure, and so does a blank body read
            // with a decoded charset.
            if (resp.getStatusLine().getStatusCode() != 200 || StringUtils.isBlank(respStr)) {
                succ1 = false;
            }
        } catch (Common.LookupException _t) {
            succ1 = false;
        } catch (ClientProtocolException _t) {
            succ1 = false;
        } catch (IOException _t) {
            succ1 = false;
        } catch (IllegalStateException _t) {
            succ1 = false;
        }
        return succ1;
    }

    /**
     * Each field is filled in its own try, so a failing host lookup or property read leaves only
     * that field unset and the JSON is still produced.
     */
    private static String getHardwareInfoJson() {
        SystemInformation sysInfo = new SystemInformation();
        try {
            sysInfo.setHostName(InetAddress.getLocalHost().getHostName());
        } catch (Throwable _t) {
        }

        try {
            // Appending an empty string turns a missing property into the text 'null' instead of a
            // null field.
            sysInfo.setOsArch(System.getProperty(Common.LocalFileEncryptionUtil.decryptOrExit("")) + "");
        } catch (Throwable _t) {
        }

        try {
            sysInfo.setOsName(System.getProperty(Common.LocalFileEncryptionUtil.decryptOrExit("")));
        } catch (Throwable _t) {
        }

        try {
            sysInfo.setOsVersion(System.getProperty(Common.LocalFileEncryptionUtil.decryptOrExit("")));
        } catch (Throwable _t) {
        }

        return new Gson().toJson(sysInfo);
    }

    /**
     * Streams the file through a DigestInputStream in 8192-byte chunks, so the file is never held
     * in memory whole. The path is URL decoded first because getJarPath comes from a URL path that
     * may hold escapes such as %20. An unknown algorithm or a read error returns a decoded
     * fallback string.
     */
    private static String hashFile(String filePath) {
        try {
            MessageDigest digest = MessageDigest.getInstance(Common.LocalFileEncryptionUtil.decryptOrExit(""));
            java.io.FileInputStream fis = new java.io.FileInputStream(java.net.URLDecoder.decode(filePath, "UTF-8"));

            java.security.DigestInputStream dis = new java.security.DigestInputStream(fis, digest);
            byte[] buffer = new byte[8192];
            while (dis.read(buffer) != -1) {
                // Process the file to update the digest
            }

            // The digest holds the state the stream fed into it, and digest() resets it after
            // producing the hash.
            byte[] hash = digest.digest();

            StringBuilder sb1 = new StringBuilder();
            for (byte b1 : hash) {
                sb1.append(String.format("", b1));
            }

            dis.close();
            return sb1.toString();
        } catch (NoSuchAlgorithmException e) {
            return Common.LocalFileEncryptionUtil.decryptOrExit("");
        } catch (IOException e) {
            return Common.LocalFileEncryptionUtil.decryptOrExit("");
        }
    }

    private static String getJarPath() {
        // URL.getPath keeps percent escapes, which hashFile later decodes. getCanonicalPath
        // resolves '..' segments and links.
        String retVal = LicenseUsageReporter.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        try {
            retVal = new File(retVal).getCanonicalPath();
        } catch (IOException e) {
            // fall back to the uncanonicalized path
        }

        return retVal;
    }

    private static String getPlatformJarPath() {
        String jarPath = getJarPath();
        // Taking the later of '/' and '\' handles both separators. For '/opt/app/lib/core.jar' the
        // index is 12, giving '/opt/app/lib/' followed by the platform name; with no separator the
        // index is -1 and the name stands alone.
        int lastSlashIndex = Math.max(jarPath.lastIndexOf("/"), jarPath.lastIndexOf("\\"));
        return jarPath.substring(0, lastSlashIndex + 1) + getPlatformName();
    }

    private static String getPlatformName() {
        // The lowercased value of a decoded system property is matched against decoded markers.
        // The first marker selects the first name, absence of both other markers selects the
        // second, and otherwise the third is returned.
        String os = System.getProperty(Common.LocalFileEncryptionUtil.decryptOrExit("")).toLowerCase();

        if (os.contains(Common.LocalFileEncryptionUtil.decryptOrExit(""))) {
            return Common.LocalFileEncryptionUtil.decryptOrExit("");
        } else if (!os.contains(Common.LocalFileEncryptionUtil.decryptOrExit("")) &&
                !os.contains(Common.LocalFileEncryptionUtil.decryptOrExit(""))) {
            return Common.LocalFileEncryptionUtil.decryptOrExit("");
        } else {
            return Common.LocalFileEncryptionUtil.decryptOrExit("");
        }
    }
}
