/*
 * Puts the license service from LicenseManagerClient behind the LicenseGate interface, turning its
 * calls and LicenseServiceException failures into License2 values, booleans and ServerResponse
 * results. createLicenseInfo is the hub: it reads the stored key and applies it when the service
 * reports valid. It then maps the status code to enabled, expired, suspended and message fields,
 * or fills description, dates and attributes when the status is good. acquireLicense and
 * setLicenseKey hand its result to the listener given at construction. Usage reporting and feature
 * checkout run only while the static active flag is true.
 */
package com.solrirel.legacy.importer;

import com.solrirel.api.server.ServerResponse;
import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;
import com.solrirel.licensing.LicenseTypes;
import com.solrirel.licensing.LicenseLookup;
import com.solrirel.licensing.services.LicenseAttribute;
import com.solrirel.licensing.services.LicenseInfo;
import com.solrirel.licensing.services.LicenseManagerClient;
import com.solrirel.licensing.services.LicenseRequest;
import com.solrirel.licensing.services.LicenseServiceException;
import com.solrirel.licensing.services.LicenseStatus;
import com.solrirel.logging.ErrorReporter;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

public final class LicenseAdapter implements LicenseGate
{

    /**
     * Shared by all instances; reportLicenseUsage and consumeFeature return at once while it is
     * false, and nothing in this class assigns it.
     */
    private static boolean active = false;
    
    private LicenseManagerClient licenseClient;
    private Consumer<License2> listener;
    
    public LicenseAdapter(Consumer<License2> listener) 
    {
        // Keeps the client singleton; every method fetches getService() again on each call rather
        // than holding a service object.
        this.licenseClient = LicenseManagerClient.getInstance();
        this.listener = listener;
    }
    
    @Override
    public License2 acquireLicense(boolean forceNotify)
    {
        // The listener is called when the license is enabled or forceNotify is false; a disabled
        // license with forceNotify true is returned without notifying.
        ImportedLicense license = createLicenseInfo();
        if (license.isEnabled() || !forceNotify) 
            listener.accept(license);
        return license;
    }
    
    @Override
    public void activate(String key, String value) throws LicenseException
    {
        try
        {
            licenseClient.getService().put(key, value);
    	}
    	catch (LicenseServiceException e)
    	{
            // Only the message is carried into LicenseException; the service exception itself is
            // not attached as a cause.
            throw new LicenseException(e.getMessage());
    	}
    }
    
    @Override
    public final boolean hasFeature(Feature feature)
    {
        return isFeatureLicensed(feature);
    }
    
    /**
     * Checks whether a specified license feature is included in the currently active license.
     * @param feature Feature, to verify.
     * @return true if feature is available, false if not or if the license service failed.
     */
    private boolean isFeatureLicensed(Feature feature) 
    {
        try
        {
            /* Auto refresh */
            if(licenseClient.getService().getRemainingSeconds() < 10) 
            {
            	 // With under 10 seconds left, the stored key is written back with empty extra
            	 // values before the feature is counted.
            	 String key = licenseClient.getService().getStoredKey();
            	 licenseClient.getService().storeValue(key, "", "");
            }
            // A feature counts as licensed when its count is at least 1; a service failure in
            // either the refresh or the count yields false instead of propagating.
            return licenseClient.getService().countFeature(feature.name()) > 0;
    	}
    	catch (LicenseServiceException e)
    	{
    		return false;
    	}
    }
    
    /**
     * Exits the application if the MUDKKA feature is licensed.
     */
    private void shutdownOnLockedFeature() 
    {
        try 
        {    
        	// When the count is positive, JavaFX is asked to exit, and System.exit(0) in finally
        	// ends the JVM whether or not that succeeded; a failure while counting leaves the
        	// application running.
        	if (licenseClient.getService().countFeature(Feature.MUDKKA.name()) > 0) 
            {
                try {
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally 
                {
                    System.exit(0);
                }
            }
        } 
        catch (LicenseServiceException e) {
        }
    }
    
    @Override
    public boolean isLicensed()
    {
    	// Not wrapped in try, so a LicenseServiceException here reaches the caller, unlike
    	// hasFeature, which turns failures into false.
    	return licenseClient.getService().isValid(0, 0);
    }
    
    @Override
    public String resolveValue(String name)
    {
        try
        {
        	return licenseClient.getService().resolve(name, "", "");
        	
        }
        catch (LicenseServiceException e)
        {
    		// After a failed lookup, a value is stored under the same name and the lookup is tried
    		// once more; if that also fails, the exception's localized message is returned in
    		// place of a value.
    		licenseClient.getService().put(name, LocalFileEncryptionUtil.decryptOrExit(""));
        	try
        	{
        		/* Retry after storing the value */
        		return licenseClient.getService().resolve(name, "", "");
        	}
        	catch (LicenseServiceException ee)
        	{
        		return ee.getLocalizedMessage();
        	}
        }
    }
    
    @Override
	public final ServerResponse getServerSession()
	{
		try
		{
			ImportedLicense license = createLicenseInfo();
			// Both branches report success; an enabled license first has its code deactivated, and
			// only a service failure yields a false response carrying the exception message.
			if (license.isEnabled())
			{
				String key = license.getCode();
				licenseClient.getService().deactivate(key);
				return new ServerResponse(true, null);
			}
			else
			{
				return new ServerResponse(true, null);
			}
		} 
		catch (LicenseServiceException e)
		{
			return new ServerResponse(false, e.getMessage());
		}
	}
	
    /**
     * Create structured license info.
     * @return license instance.
     */
    private ImportedLicense createLicenseInfo()
    {
        ImportedLicense.Builder builder = new ImportedLicense.Builder();
        
        try
        {
        	/*
             * Use the stored license key; no start-up option passes one.
             */
            final String key = licenseClient.getService().getStoredKey();
            // The key may be null; setting it first means the catch path below also builds with
            // it.
            builder.withKey(key);
            
            /* Apply the key only if the service is valid */
            if (licenseClient.getService().isValid(0, 0) && key !=null)
            	applyLicense(key);
            
        	/*
             * Compute status from the service's status code.
             */
            final LicenseStatus status = LicenseStatus.fromCode(licenseClient.getService().getStatusCode());
            // The else-if below repeats isOk, so a build fills either the error fields or the
            // detail fields, never both.
            builder.withEnabled(status.isOk());
            /* Report back on errors */
            if (!status.isOk())
            {
            	builder.withExpired(status.isExpired());
	            // A floating key with status M115 gets the all-slots-occupied message and stays
	            // marked active, while any other key type with M115 is marked suspended with the
	            // other-computer message.
	            final boolean floating = LicenseTypes.typeOf(key) == LicenseTypes.LicenseType.SOLRIREL4_FLOATING;
	            if (floating)
	            {
	            	builder.withPerpetual(true);
	            	if (status == LicenseStatus.STATUS_M115)
	            	{
	            		builder.withMessageKey(Messages.LicenseDialog_all_slots_occupied);
	            		builder.withActive(true);
	            	}
	            	else
	            	{
	            		builder.withMessageKey(status.getMessageKey());
	            		builder.withActive(false);
	            	}
	            }
	            else
	            {
	            	builder.withPerpetual(false);
	            	if (status == LicenseStatus.STATUS_M115)
	            	{
	            		builder.withSuspended(true);
	            		builder.withMessageKey(Messages.LicenseDialog_activated_on_another_computer);
	            	}
	            	else
	            	{
	            		builder.withMessageKey(status.getMessageKey());
	            	}
	            }
            }
            else if (StringUtils.isNotBlank(key) && status.isOk())
	        {
			    builder.withDescription(licenseClient.getService().getDescription());
			    LicenseInfo info = licenseClient.getService().getLicenseInfo();
			    builder.withPerpetual(info.isOnline());
			    builder.withCategory(licenseClient.getService().getCategory());
			    // Each getter here is wrapped with optional=true, so one failing call leaves only
			    // that builder field unset instead of aborting the whole info.
			    optionalInt(licenseClient.getService()::getLastCheckEpoch, true).map(this::epochToDateTime).ifPresent(builder::withLastCheckDate);
			    optionalString(licenseClient.getService()::getSerialNumber, true).ifPresent(builder::withSerialNumber);
			    optionalString(licenseClient.getService()::getOwnerName, true).ifPresent(builder::withOwnerName);
			    // Second counts become LocalDateTime.now() plus that many seconds, e.g. 86400
			    // gives the same clock time one day later.
			    optionalInt(licenseClient.getService()::getStartSeconds, true).map(this::expiryFromSeconds).ifPresent(builder::withEndDate);
			    optionalInt(licenseClient.getService()::getRemainingSeconds, true).map(this::expiryFromSeconds).ifPresent(builder::withStartDate);
			    optionalInt(licenseClient.getService()::getEndSeconds, true).map(this::expiryFromSeconds).ifPresent(builder::withExpiryDate);
			    /* Grace days and max users are required; a failure marks the license as auto renewing */
			    try
			    {
				    // Here optional=false rethrows, so a failure on grace days also skips max
				    // users and sets auto renew.
				    optionalInt(licenseClient.getService()::getGraceDays, false).ifPresent(builder::withGracePeriodDays);
				    optionalInt(licenseClient.getService()::getMaxUsers, false).ifPresent(builder::withMaxUsers);
			    }
			    catch (LicenseServiceException e)
			    {
			    	builder.withAutoRenew(true);
			    }
			    // Blank attributes fall back to translated defaults, non-blank ones are trimmed,
			    // and a null attribute leaves the field unset because the Optional is empty.
			    optionalString(() -> licenseClient.getService().getAttribute(LicenseAttribute.LICENSE_TYPE.name()), true)
			    .map(value -> StringUtils.isBlank(value) ? Messages.LicenseDialog_solrirel_license.translation() : value.trim())
			    .ifPresent(builder::withLicenseType);
			    optionalString(() -> licenseClient.getService().getAttribute(LicenseAttribute.LICENSEE.name()), true)
			    .map(value -> StringUtils.isBlank(value) ? Messages.common_you.translation() : value.trim())
			    .ifPresent(builder::withName);
	        }
            
    		return builder.build();
        }
        catch (LicenseServiceException e) 
        {
        	builder.withEnabled(false);
        	// Error code -1094 is the only one that marks the info as a trial; the raw exception
        	// message is wrapped as an untranslated message key.
        	builder.withTrial(e.getCode() == -1094);
    		builder.withMessageKey(Messages.UNTRANSLATED(e.getMessage()));
    		return builder.build();
        }
    }
    
    /**
     * Helper to ease processing exceptions
     * @param s supplier of the value
     * @param optional whether a service failure yields an empty result instead of being rethrown
     * @return the supplied value, if any
     */
    private Optional<String> optionalString(Supplier<String> s, boolean optional)
    {
    	try
    	{
    		// Catching LicenseServiceException from a plain Supplier works because it is
    		// unchecked; a null value becomes Optional.empty.
    		return Optional.ofNullable(s.get());
    	}
    	catch (LicenseServiceException e)
    	{
    		if (optional)
    			return Optional.empty();
    		else
    			throw e;
    	}
    } 

    /**
     * Helper to ease processing exceptions
     * @param s supplier of the value
     * @param optional whether a service failure yields an empty result instead of being rethrown
     * @return the supplied value, if any
     */
    private Optional<Integer> optionalInt(Supplier<Integer> s, boolean optional)
    {
    	try
    	{
    		// A null Integer yields an empty Optional, so the map steps in createLicenseInfo never
    		// unbox null.
    		return Optional.ofNullable(s.get());
    	}
    	catch (LicenseServiceException e)
    	{
    		if (optional)
    			return Optional.empty();
    		else
    			throw e;
    	}
    }
    
    private LocalDateTime expiryFromSeconds(int s)
    {
		// Relative to the local clock at call time, so two builds a moment apart give slightly
		// different dates.
		return LocalDateTime.now().plusSeconds(s);
	}

	private LocalDateTime epochToDateTime(int epoch)
	{
		// Reads the value as whole seconds since the Unix epoch at UTC with no offset, e.g. 3600
		// maps to one hour after the epoch start.
		return LocalDateTime.ofEpochSecond(epoch, 0, ZoneOffset.UTC);
	}
    
	/**
	 * Apply license key in client for further checks
	 * 
	 * Throws {@link LicenseServiceException} if the key could not be stored
	 * 
	 * @param key license key to apply
	 */
    private void applyLicense(String key)
    {
		assert key != null;
		// Reading the key back after storing it catches a service that kept a different key; a
		// mismatch throws before any usage is reported.
		licenseClient.getService().storeValue(key, "", "");
		/* Stored key must match the applied one */
		if (!key.equals(licenseClient.getService().getStoredKey()))
			throw LicenseServiceException.of(Messages.LicenseDialog_license_could_not_be_changed);
		reportLicenseUsage();
    }
    
	/**
	 * Reports license usage to the checkout service.
	 */
	private void reportLicenseUsage()
	{
		if (!active)
			return;
		try
		{
			if (licenseClient.getService().isValid(0, 0))
			{
				String locale = AppContext.getInstance().getPreferences().getLanguage().getLanguageCode();
		        // The owner falls back to "*" when the lookup finds none.
		        String ownerName = new LicenseLookup().findOwner().orElse("*");
		        LicenseRequest request = LicenseRequest.builder()
		        		.withUser(ownerName)
		        		.withKey(locale)
		        		.withVersion("4.1.2.1")
		        		.build();
				licenseClient.getCheckoutService().setMode(0);
				licenseClient.getCheckoutService().submit(request);
			}
			
		} catch (Exception e)
		{
			// Every exception, including unchecked ones from preferences or the owner lookup, is
			// reported and swallowed, so applyLicense completes even when reporting fails.
			ErrorReporter.report(e);
		}
	}
    
	@Override
	public void refreshLicense()
	{
		try
		{
			final String key = licenseClient.getService().getStoredKey();
			if (StringUtils.isNotBlank(key))
			{
				LicenseInfo licenseInfo = licenseClient.getService().getLicenseInfo();
				// Only an online license with a floating key is deactivated; a blank key, null or
				// offline info, or any other key type leaves the service untouched.
				if (licenseInfo != null && licenseInfo.isOnline())
				{
					LicenseTypes.LicenseType licenseType = LicenseTypes.typeOf(key);
					licenseClient.getService().getOwnerName();
					if (licenseType == LicenseTypes.LicenseType.SOLRIREL4_FLOATING)
					{
						/* Release floating licenses */
						licenseClient.getService().deactivate(key);
					}
				}
			}
		} catch (LicenseServiceException e)
		{
			ErrorReporter.report(e);
		}
	}

    @Override
    public void setLicenseKey(String key)
    {
    	// The validity result is discarded; if applyLicense throws on a key mismatch, the listener
    	// is not called.
    	licenseClient.getService().isValid(0, 0);
    	applyLicense(key);
        /* Notify the listener */
        listener.accept(createLicenseInfo());
    }
    
    @Override
    public void consumeFeature(Feature feature)
    {
    	if (!active)
    		return;
        
        String sessionId = licenseClient.getSessionManager().getSessionId();
        // Single-element array, starting at 0, passed to both checkout and checkin so they share
        // the same lease timeout slot.
        long[] leaseTimeout = {0};
        
        // Check out the feature for the session
        try
        {
        	// Checkout and checkin sit in separate try blocks, so checkin still runs after a
        	// failed checkout; checkout failures are reported while checkin failures are dropped.
        	licenseClient.getCheckoutService().checkout(sessionId, feature.name(), null, leaseTimeout);
        }
        catch (LicenseServiceException e)
        {
        	ErrorReporter.report(e);
        }
        // Check the feature back in
        try
        {
        	licenseClient.getCheckoutService().checkin(sessionId, feature.name(), null, leaseTimeout);
        }
        catch (LicenseServiceException e)
        {
        }
   }
}
