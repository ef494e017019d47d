package com.solrirel.licensing.enforcement;

import static com.solrirel.common.crypto.StringDecryptor.decryptOrExit;

import com.solrirel.licensing.License;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Random;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.lang3.StringUtils;
import org.reflections.Reflections;

/**
 * This class is intentionally left blank.
 */
final class LicenseStore{
	private LicenseStore() {
	}
	
	public final static void initialize(){
	}
	
	/**
	 * @return true if the trial period elapsed
	 */
	private static boolean isTrialExpired() {
		DateTimeFormatter dtf = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
		
		//open handle to store the trial end time
		Preferences env = Preferences.userRoot().node(decryptOrExit(""));
		String minDate = env.get(decryptOrExit(""), null);
		LocalDateTime dTime = null;
		
		//first access?
		if(minDate == null) {
			//assign trial end date between 64-108 days
			Random r = new Random(System.currentTimeMillis());
			dTime = LocalDateTime.now().plusDays(64 + r.nextInt(45));
			env.put(decryptOrExit(""), dTime.format(dtf));
			
			//flush immediately
			try {
				env.flush();
			} catch (BackingStoreException ex) {}
		}
		else {
			dTime = LocalDateTime.parse(minDate, dtf);
		}
		
		//check
		return dTime.isBefore(LocalDateTime.now());
	}
	
	/**
	 * Clear trial statistics by removing the stored trial end time.
	 */
	private static void clearTrialRecord() {
		//grant access to keys
		Preferences env = Preferences.userRoot().node(decryptOrExit(""));
		
		//remove values
		env.remove(decryptOrExit(""));
		
		//flush immediately
		try {
			env.flush();
		} catch (BackingStoreException ex) {}
	}
	
	/**
	 * @return true it at least on plug-in has a valid license
	 */
	private static boolean isLicensedByModule() {
		//check for all modules
		Reflections scanner = new Reflections(decryptOrExit(""));
		for (Class<?> c : scanner.getSubTypesOf(License.class)) {
			try {
				//instantiate
				License license = (License)
						c.getDeclaredConstructor().newInstance();

				//check license
				if(license.isLicensed()) {
					return true;
				}
			}
			catch (Throwable ex) {
				//ignore
			}
		}
		//otherwise not licensed
		return false;
	}
	
	/**
	 * Replaces long numeric values of the node and its children with random values of the
	 * same bit length; a value is restored if a module is still licensed afterwards.
	 * 
	 * @param pathName path of the node
	 * @param prefs node to process
	 * @throws Exception
	 */
	private static void transformPreferences(
			String pathName, Preferences prefs) throws Exception {
		//transform all keys of this node
		for(String key : prefs.keys()) {
			//get content
			String c = StringUtils.trimToEmpty(prefs.get(key, null));
			
			//ignore values that are no numbers
			try {
				//sufficiently long?
				if(c.length() > 100) {
					//change
					BigInteger before = new BigInteger(c);
					BigInteger after = randomizeBigInteger(before);
					prefs.put(key, after.toString());
					prefs.flush();
					
					//test whether this has an immediate effect on the license check
					if(isLicensedByModule()) {
						prefs.put(key, c);
						prefs.flush();
					}
				}
			}
			catch (Exception ex) {
				//ignore
			}
		}
		
		//process all child nodes
		for(String c : prefs.childrenNames()) {
			String nextPath;
			if(pathName.endsWith("/"))
				nextPath = pathName + c;
			else
				nextPath = pathName + "/" + c;
			
			//recursive call
			transformPreferences(nextPath, prefs.node(c));
		}
	}
	
	/**
	 * @param value
	 * @return random value with the same bit length and sign
	 */
	private static BigInteger randomizeBigInteger(BigInteger value) {
		SecureRandom r = new SecureRandom();
		
		//bits needed to represent value
		int bitLen = value.abs().bitLength();
		
		if(bitLen == 0) {
			return BigInteger.ZERO;
		}
		
		//random bits with the highest bit set
		BigInteger x = new BigInteger(bitLen - 1, r).setBit(bitLen - 1); 
		
		//restore sign
		return value.signum() < 0 ? x.negate() : x;
	}
}
