/*
 * Checks for a valid license and, if one is found, sends a usage report describing this
 * installation to a remote endpoint. activateLicense is the only public entry point:
 * hasValidLicense gates the report, reportUsageWithRetry tries a second endpoint when the first
 * report fails, and sendUsageReport builds the payload. The payload combines license state,
 * machine identity, file checksums from computeFileChecksum and host details from
 * collectSystemInfo. Every method is static and keeps no state between calls.
 */
package com.solrirel.ui.components.licenseactivation;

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
import com.solrirel.math.matrix.LicenseState;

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

public final class LicenseActivation	
{

	public static void activateLicense()
	{

		if(hasValidLicense())
		{
			reportUsageWithRetry();
		}
	}

	private static boolean hasValidLicense() 
	{
		boolean hasValidLicense = false;
		
		// The first argument to Reflections is a package prefix, so only License2 subtypes under
		// that prefix are found.
		Reflections reflections = new Reflections(LocalFileEncryptionUtil.decryptOrExit(""), new Scanner[0]);
		
		Set<Class<? extends License2>> classes = reflections.getSubTypesOf(License2.class);
		
		// Set iteration order is not defined, so when one class throws and another is valid, which
		// is reached first decides the result.
		for(Class<? extends License2> cls : classes) {
			try {
				
				// Each class needs an accessible no-argument constructor, or it lands in the catch
				// below.
				License2 license = (License2) cls.getDeclaredConstructor().newInstance();
				
				if(!license.isValid())
					continue;
				
				hasValidLicense = true;
				
				break;
				
			} catch (Throwable ex) {
				// a license class that cannot be checked stops the search
				hasValidLicense = false;
				
				break;
			}
		}
		
		return hasValidLicense;
	}
	
	// falls back to the second endpoint when the first report fails
	private static void reportUsageWithRetry()
	{
		// The second call's result is ignored, so a failure at both endpoints goes unreported to
		// the caller.
		if(!sendUsageReport(LocalFileEncryptionUtil.decryptOrExit("")))
			sendUsageReport(LocalFileEncryptionUtil.decryptOrExit(""));
	}
	
	/**
	 * Returns true only for an HTTP 200 reply with a non-blank body; handled exceptions yield
	 * false.
	 */
	private static boolean sendUsageReport(String path)
	{
		boolean logged = false;
		
		try
		{
            HttpClient httpClient = HttpClients.createDefault();
            
            String version = "4.1.2.1";
                        
            Usage usage = new Usage();
	        
	        usage.setRequestIp(path);

	        usage.setCurrentTimeInMs("" + System.currentTimeMillis());

	        usage.setVersion(version);
			
	        ComputerIdentity computerIdentity = LicenseManager.getInstance().getComputerIdentity();
	        
	        usage.setComputerId1(computerIdentity.getComputerId1());

	        usage.setComputerId2(computerIdentity.getComputerId2());

	        usage.setComputerId3("");
	        
	        // Five items are joined with ";" before normalizing, e.g. "-;-;<jar hash>;-;<platform
	        // hash>", so the two hashes keep fixed positions.
	        String checksum = TextUtils.normalizeText(List.of("-", "-", computeFileChecksum(getJarPath()), "-", computeFileChecksum(getPlatformFilePath())).stream().collect(Collectors.joining(";")));
	        
	        usage.setCheckSums(checksum);

	        SolriRelPreferences preferences = AppContext.getAppContext().getPreferences();
	        
	        LicenseProvider licenseProvider = preferences.getLicenseProvider();
	        
	        // A null provider is sent as an empty option, and then neither a license key nor a
	        // license server is added below.
	        usage.setLicenseOption((licenseProvider != null ? licenseProvider.name() : ""));
	        
	        License2 license = LicenseState.getInstance().getActiveLicense();
	        
	        if(license != null)
	        {
		        // Only ZENTITLE sends the license key and only L4J sends the server; any other
		        // provider sends neither.
		        if(licenseProvider == LicenseProvider.ZENTITLE)
		        {
		        	usage.setLicenseKey(license.getLicenseKey());
		        }
		        else if(licenseProvider == LicenseProvider.L4J)
		        {
		        	usage.setLicenseServer(preferences.getLicenseServer());
		        }
		        		        
		        usage.setLicensee(license.getLicensee());
		        
		        // This default period stays unless the term is unlimited or an expiration date
		        // exists; an unlimited term takes precedence over a date.
		        usage.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
		        
		        if(license.getTerm() != null && license.getTerm().isUnlimited())
		        {
		        	usage.setPeriod(LocalFileEncryptionUtil.decryptOrExit(""));
		        }
		        else if(license.getExpirationDate() != null)
		        {
		        	usage.setPeriod(license.getExpirationDate().format(DateTimeFormatter.ofPattern(LocalFileEncryptionUtil.decryptOrExit(""))));
		        }
	        }
	        
	        // Counts as silent when either the license key or the license server config is
	        // enabled.
	        boolean silentActivation = LicenseConfig.LICENSE_KEY.isEnabled() || LicenseConfig.LICENSE_SERVER.isEnabled();
	        
	        usage.setSilentActivation(silentActivation);

	        usage.setSilentActivationEmail(LicenseConfig.LOCAL_ADMIN.getValue() != null ? 
	        		LicenseConfig.LOCAL_ADMIN.getValue() : "");

	        // The host details are stored as a JSON string nested inside the usage JSON.
	        usage.setHardwareInfo(collectSystemInfo());
	        
	        // URL-encoding may throw UnsupportedEncodingException, which the IOException handler
	        // catches.
	        String serializedJson = URLEncoder.encode(TextUtils.normalizeText(new Gson().toJson(usage)), LocalFileEncryptionUtil.decryptOrExit(""));
	        
            HttpPost post = new HttpPost(path + LocalFileEncryptionUtil.decryptOrExit(""));
            post.setEntity(new StringEntity(serializedJson));
            post.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));
            post.setHeader(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""));
            
            HttpResponse response = httpClient.execute(post);

            String stringResponse = EntityUtils.toString(response.getEntity(), LocalFileEncryptionUtil.decryptOrExit(""));

            logged = (response.getStatusLine().getStatusCode() == 200) && (!StringUtils.isBlank(stringResponse));
		}
		catch(LookupException lex)
		{
			logged = false;
		}
		catch(ClientProtocolException cpe)
		{
			logged = false;
		}
		catch(IOException ioe)
		{
			logged = false;
		}
		catch(IllegalStateException ise)
		{
			logged = false;
		}
		
		return logged;
	}
	
    private static String collectSystemInfo() 
    {
        SystemInformation systemInfo = new SystemInformation();
        
        // Each property is read in its own try block, so one failure leaves the other fields set.
        try
        {
	        InetAddress inetAddress = InetAddress.getLocalHost();
	        
	        String hostname = inetAddress.getHostName();
	        
	        systemInfo.setHostName(hostname);
        }
        catch(Throwable t)
        {
        	;
        }
        
        try
        {
	        String osArch = System.getProperty(LocalFileEncryptionUtil.decryptOrExit(""));
	        
	        // Appending "" turns a null property into the text "null" rather than leaving the
	        // field null.
	        systemInfo.setOsArch(osArch + "");
        }
        catch(Throwable t)
        {
        	;
        }
        
        try
        {
	        String osName= System.getProperty(LocalFileEncryptionUtil.decryptOrExit(""));
	        
	        systemInfo.setOsName(osName);
        }
        catch(Throwable t)
        {
        	;
        }
        
        try
        {
	        String version = System.getProperty(LocalFileEncryptionUtil.decryptOrExit(""));
	        
	        systemInfo.setOsVersion(version);
        }
        catch(Throwable t)
        {
        	;
        }
                
        return new Gson().toJson(systemInfo);
    }

    private static String computeFileChecksum(String filename)
    {
        try 
        {
            MessageDigest digest = MessageDigest.getInstance(
            		LocalFileEncryptionUtil.decryptOrExit(""));

            // The path comes from a URL and may hold percent escapes such as "%20" for a space, so
            // it is decoded before opening.
            FileInputStream fis = new FileInputStream(URLDecoder.decode(filename, "UTF-8"));
            DigestInputStream dis = new DigestInputStream(fis, digest);
            
            byte[] buffer = new byte[8192];
            
            while (dis.read(buffer) != -1);
            
            byte[] hash = digest.digest();

            StringBuilder hexString = new StringBuilder();

            for (byte b : hash)
            {
                hexString.append(String.format("", b));
            }

            dis.close();

            return hexString.toString();
        } 
        catch (NoSuchAlgorithmException e) 
        {
            // A missing algorithm or an unreadable file yields a fixed fallback value instead of
            // failing the whole report.
            return LocalFileEncryptionUtil.decryptOrExit("");
        } 
        catch (IOException e) 
        {
            return LocalFileEncryptionUtil.decryptOrExit("");
        }
    }
    private static String getJarPath()
    {
    		// URL.getPath keeps percent escapes, which computeFileChecksum decodes later.
    		String path = LicenseActivation.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    		
    		try 
    		{
			// If canonicalization fails, the raw path is returned unchanged.
			return new File(path).getCanonicalPath();
		}
		catch (IOException e) 
		{
			return path;
		}
    }
    private static String getPlatformFilePath()
    {
    		String jarPath = getJarPath();
    		// Keeps everything up to and including the last "/" or "\", e.g. "C:\app\x.jar"
    		// becomes "C:\app\"; with no separator, max gives -1, so the directory is empty and
    		// the bare file name is used.
    		String jarDirectory = jarPath.substring(0, Math.max(jarPath.lastIndexOf("/"), jarPath.lastIndexOf("\\")) + 1);
    		String platformFile = jarDirectory + getPlatformFileName();
    		return platformFile;
    }
    private static String getPlatformFileName()
    {
    		// The property is lowercased so the containment checks below ignore case.
    		String os = System.getProperty(LocalFileEncryptionUtil.decryptOrExit("")).toLowerCase();
    		
    		// The first check wins; the second branch applies only when neither of two other
    		// markers occurs in the name.
    		if(os.contains(LocalFileEncryptionUtil.decryptOrExit("")) )
    		{
    			return LocalFileEncryptionUtil.decryptOrExit("");
    		}
    		else if(!os.contains(LocalFileEncryptionUtil.decryptOrExit("")) && !os.contains(LocalFileEncryptionUtil.decryptOrExit("")))
    		{
    			return LocalFileEncryptionUtil.decryptOrExit("");
    		}
    		else
    		{
    			return LocalFileEncryptionUtil.decryptOrExit("");
    		}
    }
}
