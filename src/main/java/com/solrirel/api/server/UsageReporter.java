/*
 * Decides whether a usage report may be sent, then builds and posts it. checkLicenseAndReport is
 * the only public entry: it instantiates License2 subtypes found by reflection and posts only if
 * one of them reports valid. The report combines the computer identity, digests of the jar and of
 * a derived path, license provider details, silent-activation settings and host/OS information. It
 * is serialized with Gson, passed through TextUtils.encode, URL-encoded and posted to a first base
 * URL, with a second base URL tried only on failure. Every method is static and no state is shared
 * between calls.
 */
package com.solrirel.api.server;

import com.google.gson.Gson;
import com.solrirel.LicenseConfig;
import com.solrirel.api.preferences.SolriRelPreferences;
import com.solrirel.app.AppContext;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.common.text.LookupException;
import com.solrirel.common.text.TextUtils;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseProvider;
import com.solrirel.licensing.services.LicenseManager;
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
import org.apache.http.HttpEntity;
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
	 * Nothing is sent when the license check fails, and the caller gets no outcome either way.
	 */
	public static void checkLicenseAndReport () {
		if (hasValidLicense()) {
			sendUsageReport();
		}
	}
	
	private static boolean hasValidLicense() {
		// Collects the License2 subtypes that Reflections finds for the decrypted argument; an
		// empty set falls through to false.
		Set<Class<? extends License2>> lics = new Reflections(LocalFileEncryptionUtil.decryptOrExit(""), new Scanner[]{}).getSubTypesOf(License2.class);
		for (Class<? extends License2> licq: lics) {
			try {
				// Each subtype is built through its no-argument constructor, and the first
				// instance whose isValid is true ends the search.
				License2 l = licq.getDeclaredConstructor().newInstance();
				if (l.isValid()) {
					return true;
				}
			} catch (Throwable e) {
				// Any failure while building or asking one subtype returns false at once, so the
				// remaining subtypes are not tried even if one of them would be valid.
				return false;
			}
		}
		return false;
	}
	
	private static void sendUsageReport () {
		// At most two requests go out: the second base URL is used only when the first post
		// returns false.
		boolean sentOne = postUsage(LocalFileEncryptionUtil.decryptOrExit(""));
		if (!sentOne) {
			postUsage(LocalFileEncryptionUtil.decryptOrExit(""));
		}
	}
	
	/**
	 * Returns true only for status 200 with a non-blank body, so a 500 or an empty 200 both return
	 * false and trigger the fallback in sendUsageReport.
	 */
	private static boolean postUsage(String usageUrl) {
		try {
			HttpClient client = HttpClients.createDefault();
			final Usage usage = new Usage();
			usage.setRequestIp(usageUrl);
			usage.setCurrentTimeInMs(System.currentTimeMillis() + "");
			usage.setVersion("4.1.2.1");
			ComputerIdentity cid = LicenseManager.getInstance().getComputerIdentity();
			usage.setComputerId1(cid.getComputerId1());
			usage.setComputerId2(cid.getComputerId2());
			usage.setComputerId3("");
			// Joins five slots with semicolons, e.g. "-;-;<jar digest>;-;<derived-path digest>",
			// where only the third and fifth are computed, then encodes the whole string.
			usage.setCheckSums(TextUtils.encode(List.of("-", "-", computeFileDigest(getJarPath()), "-", computeFileDigest(getJarDirectory())).stream().collect(Collectors.joining(";"))));
			SolriRelPreferences prefs = AppContext.getInstance().getPreferences();
			LicenseProvider lps = prefs.getLicenseProvider();
			usage.setLicenseOption(lps != null ? lps.name() : "");
	    	License2 lic = LicenseHolder.getInstance().getLicense();
	    	if (lic != null) {
	    		// The key is sent only for ZENTITLE and the license server only for L4J; any other
	    		// provider, null included, sends neither but still sends licensee and period.
	    		if (lps == LicenseProvider.ZENTITLE) {
	    			usage.setLicenseKey(lic.getLicenseKey());
	    		} else if (lps == LicenseProvider.L4J) {
	    			usage.setLicenseServer(prefs.getLicenseServer());
	    		}
	    		usage.setLicensee(lic.getLicensee());
	    		// This default period stays only when the validity is not unlimited and there is
	    		// no expiration date; otherwise one of the two branches below replaces it.
	    		usage.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
	    		if (lic.getValidity() != null && lic.getValidity().isUnlimited()) {
	    			usage.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
	    		} else if (lic.getExpirationDate() != null) {
	    			usage.setPeriod(lic.getExpirationDate().format(DateTimeFormatter.ofPattern(LocalFileEncryptionUtil.decryptOrExit(""))));
	    		}    		
	    	}
			// Silent activation is flagged when either a license key or a license server is
			// configured, and a missing local admin value becomes an empty email.
			usage.setSilentActivation(LicenseConfig.LICENSE_KEY.isSet() || LicenseConfig.LICENSE_SERVER.isSet());
			usage.setSilentActivationEmail(LicenseConfig.LOCAL_ADMIN.getValue() != null ? LicenseConfig.LOCAL_ADMIN.getValue() : "");
			usage.setHardwareInfo(getSystemInfoJson());			
	    	// The payload is layered: Gson JSON, then TextUtils.encode, then URL encoding with the
	    	// decrypted charset name, and it goes out as the raw POST body.
	    	String postData = URLEncoder.encode(TextUtils.encode(new Gson().toJson(usage)), LocalFileEncryptionUtil.decryptOrExit(""));
	    	HttpPost post = new HttpPost(usageUrl + LocalFileEncryptionUtil.decryptOrExit(""));
	        post.setEntity(new StringEntity(postData));
	        post.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));
	        post.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));
	        HttpResponse response = client.execute(post);
			HttpEntity entity = response.getEntity();
			// The body is read in full before the status check, so it is consumed even when a
			// non-200 answer leads to false.
			String responseString = EntityUtils.toString(entity, LocalFileEncryptionUtil.decryptOrExit(""));
			if (response.getStatusLine().getStatusCode() != 200 || StringUtils.isBlank(responseString)) {
				return false;
			}
			return true;
		} catch (LookupException le) {
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (IllegalStateException e) {
		}
		// Reached after a swallowed lookup, protocol, I/O or illegal-state exception; other
		// runtime exceptions propagate to the caller.
		return false;
	}
	
	private static String getSystemInfoJson() {
		final SystemInformation sysinfo = new SystemInformation();
		// Each value is set in its own try block, so a failing host lookup or property read leaves
		// only that field unset and the JSON still builds from the rest.
		try { sysinfo.setHostName(InetAddress.getLocalHost().getHostName()); } catch (Throwable t) { }
		// Appending "" turns a missing architecture property into the text "null", whereas a
		// missing name or version stays null.
		try { sysinfo.setOsArch(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")) + ""); } catch (Throwable t) {	}
		try { sysinfo.setOsName(System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")));	} catch (Throwable t) { }
		try { sysinfo.setOsVersion(System.getProperty(LocalFileEncryptionUtil.decryptOrExit(""))); } catch (Throwable t) { }
		return new Gson().toJson(sysinfo);
	}
	
	/**
	 * When the decrypted algorithm name is unknown or the file cannot be read, a decrypted
	 * fallback string is returned instead of an exception.
	 */
	private static String computeFileDigest(String path) {
        MessageDigest md = null;

        // Get Hash algorithm.
        try {
			md = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit(""));
		} catch (NoSuchAlgorithmException e) {
			return LocalFileEncryptionUtil.decryptOrExit("");
		}

        // Calculate File hash
        try {
	        // The path is URL-decoded because a code-source location can hold percent escapes;
	        // e.g. "/opt/my%20app/x.jar" opens "/opt/my app/x.jar".
	        DigestInputStream jdis = new DigestInputStream(new FileInputStream(URLDecoder.decode(path, "UTF-8")), md);
	        byte[] buffer = new byte[8192];
	        while (jdis.read(buffer) != -1);
	        byte[] digest = md.digest();
	
	        // Build the string form of the file hash.
	        StringBuilder sb = new StringBuilder();
	        for (byte b : digest) {
	            sb.append(String.format("", Byte.valueOf(b)));
	        }
	        jdis.close();
	        return sb.toString();
        } catch (IOException io) {
        	return LocalFileEncryptionUtil.decryptOrExit("");
        }
	}
	
    /**
     * Uses the location of the code source that holds this class; if canonicalizing it throws, the
     * raw location path is returned unchanged.
     */
    private static String getJarPath() {
        String path = UsageReporter.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        try {
        	File f = new File(path);
			return f.getCanonicalPath();
		} catch (IOException e) {
		}
        return path;
    }

    /**
     * Keeps everything up to and including the last '/' or '\\', then appends the OS-dependent
     * suffix; e.g. "/opt/app/lib.jar" gives "/opt/app/" plus the suffix, and a path with no
     * separator gives only the suffix, since -1 plus 1 is 0.
     */
    private static String getJarDirectory() {
        String p = getJarPath();
        // Find the last directory separator and split the path
        int lastSeparatorIndex = Math.max(p.lastIndexOf("/"), p.lastIndexOf("\\"));
        
        // Get the directory part of the path
        String directoryPath = p.substring(0, lastSeparatorIndex + 1);
        
        // Append the suffix picked from a system property
        String suffix = getFileSuffix();
        directoryPath += suffix;
        return directoryPath;
    }

    private static String getFileSuffix() {
        // Lowercases a decrypted system property; the first matching check wins, the next two
        // substrings share one result, and anything else takes the last branch.
        String propertyValue = System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")).toLowerCase();
        
        if (propertyValue.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
            return LocalFileEncryptionUtil.decryptOrExit("");
        } else if (propertyValue.contains(LocalFileEncryptionUtil.decryptOrExit(""))
        		|| propertyValue.contains(LocalFileEncryptionUtil.decryptOrExit(""))) {
            return LocalFileEncryptionUtil.decryptOrExit("");
        } else {
            return LocalFileEncryptionUtil.decryptOrExit("");
        }
    }
}
