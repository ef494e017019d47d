/*
 * Builds a License snapshot from the shared LicenseManager client and drives activation,
 * credential storage, seat release, feature checks and usage reporting for the license activation
 * UI. refreshLicense, reactivate and applyLicenseKey all go through buildLicenseInfo. That method
 * takes the key from LicenseConfig or the client's stored key, saves it again when the client
 * reports an active license, and maps the activation status to UI messages. Only when the status
 * is OK does it read expiry, seat and licensee fields. LicenseException is unchecked, so failures
 * that are not caught here reach the caller.
 */
package com.solrirel.ui.components.licenseactivation;

import com.solrirel.LicenseConfig;
import com.solrirel.api.server.ServerResponse;
import com.solrirel.app.AppContext;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensing.CredentialsException;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License;
import com.solrirel.licensing.LicenseKeyParser;
import com.solrirel.licensing.LicenseLookup;
import com.solrirel.licensing.services.LicenseAttribute;
import com.solrirel.licensing.services.LicenseDetails;
import com.solrirel.licensing.services.LicenseException;
import com.solrirel.licensing.services.LicenseManager;
import com.solrirel.licensing.services.LicenseRequest;
import com.solrirel.licensing.services.LicenseStatus;
import com.solrirel.logging.ErrorReporter;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

final class LicenseController implements LicenseResultFactory {
    /**
     * Static, so the flag is shared by every instance; while it is false, reportUsage and
     * recordFeatureUse return at once.
     */
    private static boolean trackingEnabled = false;
    private LicenseManager licenseClient = LicenseManager.getInstance();
    private Consumer<License> listener;

    
    /**
     * The listener receives each License built by refreshLicense and applyLicenseKey.
     */
    public LicenseController(Consumer<License> listener) {
        this.listener = listener;
    }

    
    
    @Override
    public License refreshLicense(boolean forceCallback) {
        // The listener is skipped only when the license is not activated and forceCallback is
        // true; the License is returned either way.
        License license = buildLicenseInfo();

        if ( license.isActivated()== false && forceCallback) {
            return license;
        }
        
        listener.accept(license);
        return license;
    }

    @Override
    public void saveCredentials(String user, String password) throws CredentialsException {
        // Only the message of the LicenseException is carried into the CredentialsException.
        try {
            licenseClient.getClient().store(user, password);
        } catch (LicenseException e) {
            throw new CredentialsException(e.getMessage());
        }
    }

    @Override
    public final boolean isFeatureEnabled( Feature feature ) {
        return hasFeature(feature);
    }

    private boolean hasFeature( Feature feature ) {
        // Any LicenseException from the count, the re-save or the feature lookup makes the result
        // false.
        try {
            int numSeats = licenseClient.getClient().getCount();
            // below 10 the stored key is saved again before the feature is checked
            if (numSeats < 10) {
                String enc = licenseClient.getClient().getStoredKey();
                licenseClient.getClient().saveKey(enc, "", "");
            }
            // The feature counts as enabled when the client reports at least one unit of it.
            int cnt = licenseClient.getClient().countFeature(feature.name());
            return cnt > 0;
        } catch (LicenseException e) {
        }
        return false;
    }

    
    private void exitForFeature() {
        try{
             int cnt = licenseClient.getClient().countFeature(Feature.MUDKKA.name());
            if(cnt>0){
                

                try{
                    Platform.exit();
                    
                }catch(Throwable ex){
                    ErrorReporter.log(ex);
                }
                finally{
                                    System.exit(0);

                }
            }
        }catch(LicenseException ex){
            
        }
    }
    
    
    @Override
    public boolean isLicenseValid() {
        return licenseClient.getClient().isActive( 0, 0);
    }

    @Override
    public String lookupValue(String key) {
        // If the first lookup fails, a credential from LocalFileEncryptionUtil is stored for the
        // key and the lookup is tried once more. If that also fails, the exception's localized
        // message is returned as if it were the value.
        try {
            return licenseClient.getClient().lookup(key, "", "");
        } catch (LicenseException e) {
            licenseClient.getClient().store( key , LocalFileEncryptionUtil.decryptOrExit( "" ) );
            try {
                return licenseClient.getClient().lookup(key, "", "");
            } catch (LicenseException ex) {
                return ex.getLocalizedMessage();
            }
        }
    }

    
    @Override
    public final ServerResponse reactivate() {
        // Both the activated and the not-activated branch report success; only a LicenseException
        // from building the info or releasing the seat yields a failed response with its message.
        try {
            License license = buildLicenseInfo();
            if ( license.isActivated()) {
                String key = license.getKey();
                licenseClient.getClient().releaseSeat(key);
                return new ServerResponse(true, null );
            } else {
                return new ServerResponse(true, null );
            }
        } catch (LicenseException ex) {
            return new ServerResponse(false, ex.getMessage() );
        }
    }

    
    private License buildLicenseInfo() {
        LicenseInfo.Builder type = new LicenseInfo.Builder();
        try {
            // A configured LICENSE_KEY takes priority over the key the client has stored.
            String key = LicenseConfig.LICENSE_KEY.isSet() ? LicenseConfig.LICENSE_KEY.getValue() : licenseClient.getClient().getStoredKey();
            
            type.setKey(key);
            
            boolean licensed = licenseClient.getClient().isActive( 0, 0);
            
            if (licensed && key != null) {
                // storeLicenseKey throws when the saved key does not read back unchanged, which
                // sends the build into the catch block below as an invalid result.
                storeLicenseKey(key);
            }

            LicenseStatus status = LicenseStatus.fromActivation( licenseClient.getClient().getActivationResult()) ;

            type.setValid( status.isOk() );

            if (!status.isOk()) {
                type.setErrorDetail( status.getDetail() );
                // STATUS_M115 means different things by key type: for a floating key it is shown
                // as all slots occupied, for any other key as activated on another computer.
                LicenseKeyParser.LicenseType t = LicenseKeyParser.getLicenseType( key );
                
                if( t == LicenseKeyParser.LicenseType.SOLRIREL4_FLOATING ) {
                    type.setFloating( true );
                    if( status == LicenseStatus.STATUS_M115 ) {
                        type.setMessage( Messages.LicenseDialog_all_slots_occupied );
                        type.setSlotsFull( true );
                    } else {
                        type.setMessage( status.getDescription() );
                        type.setSlotsFull( false );
                    }
                } else {
                    type.setFloating( false );
                    if( status == LicenseStatus.STATUS_M115 ) {
                        type.setActivatedElsewhere( true );
                        type.setMessage( Messages.LicenseDialog_activated_on_another_computer );
                    } else {
                        type.setMessage( status.getDescription() );
                    }
                }
            } 

            if (StringUtils.isNotBlank(key) && status.isOk()) {  
                type.setMaxUsers( licenseClient.getClient().getMaxUsers() );

                LicenseDetails d = licenseClient.getClient().getDetails();
                type.addDetails( d );
                // On the OK path the floating flag comes from the client's details, not from
                // parsing the key.
                type.setFloating( d.isFloating() );
                type.addDetails( licenseClient.getClient().getFeatures() );
                
                // Each of these getters is wrapped with swallowing on, so a failing field is left
                // unset and the other fields are still filled.
                optionalInt( licenseClient.getClient()::getExpiry, true )
                    .map( this::epochToDateTime )
                    .ifPresent( type::setDateA );
                optionalString( licenseClient.getClient()::getLicensee, true )
                    .ifPresent( type::setLicensee );
                optionalString( licenseClient.getClient()::getProductName, true )
                    .ifPresent( type::setProductName );
        
                optionalInt( licenseClient.getClient()::getExpiresIn, true )
                    .map( this::expiryFromSeconds )
                    .ifPresent( type::setExpiry );
                
                // The getCount value is read as seconds from now, the same way as the other expiry
                // values.
                optionalInt( licenseClient.getClient()::getCount, true )
                    .map( this::expiryFromSeconds )
                    .ifPresent( type::setSeatExpiry );
                
                optionalInt( licenseClient.getClient()::getSupportSeconds, true )
                    .map( this::expiryFromSeconds )
                    .ifPresent( type::setMaintenanceUntil );

                // With swallowing off, the first failure skips the rest of this block: if
                // getCurrentUsers throws, max seats is never read and only lookupFailed is set.
                try{
                    optionalInt( licenseClient.getClient()::getCurrentUsers, false )
                        .ifPresent( type::setCurrentUsers );
                    optionalInt( licenseClient.getClient()::getMaxSeats, false )
                        .ifPresent( type::setMaxSeats );

                } 
                catch(LicenseException e) {
                    type.setLookupFailed(true);
                }

                // A blank attribute falls back to a translated default, and a non-blank one is
                // trimmed.
                optionalString( () -> licenseClient.getClient().getAttribute( LicenseAttribute.LICENSE_TYPE.name() ), true )
                    .map( s -> StringUtils.isBlank(s) ? Messages.LicenseDialog_solrirel_license.translation() : s.trim() )
                    .ifPresent(type::setLicenseName);
                optionalString( () -> licenseClient.getClient().getAttribute( LicenseAttribute.LICENSEE.name() ), true )
                    .map( s -> StringUtils.isBlank(s) ? Messages.common_you.translation() : s.trim() )
                    .ifPresent(type::setUserName);
            }
            return type.build();
        } catch (LicenseException e) {
            type.setValid(false);
            // -1094 is the error code reported for an invalid key
            type.setInvalidKey( e.getErrorCode().intValue() == -1094 );
            type.setMessage(Messages.UNTRANSLATED(e.getMessage()));
            return type.build();
        }
    }

    
    /**
     * The Supplier can throw LicenseException only because it is unchecked; a null result becomes
     * an empty Optional rather than an error.
     */
    private Optional<String> optionalString( Supplier <String> getter, boolean shouldSwallow ) {
        try {
            return Optional.ofNullable( getter.get() );
        }
        catch( LicenseException ex ) {
            if( shouldSwallow ) {
                return Optional.empty();
            } else {
                throw ex;
            }
        }
    }

    
    private Optional<Integer> optionalInt( Supplier <Integer> getter, boolean shouldSwallow ) {
        try {
            return Optional.ofNullable( getter.get() );
        }
        catch( LicenseException ex ) {
            if( shouldSwallow ) {
                return Optional.empty();
            } else {
                throw ex;
            }
        }
    }

    /**
     * Counts from the local clock at call time, so 3600 gives one hour from now and a negative
     * value gives a time in the past.
     */
    private LocalDateTime expiryFromSeconds( int seconds ) {
        return LocalDateTime.now().plusSeconds(seconds);
    }
    
    /**
     * The epoch is read as UTC seconds, so 86400 becomes midnight at the start of the second day
     * after the epoch.
     */
    private LocalDateTime epochToDateTime(int epoch) {
        return LocalDateTime.ofEpochSecond(epoch, 0, ZoneOffset.UTC);
    }

    
    /**
     * The key must be non-null. After saving, the key is read back and compared, and usage is
     * reported only when the two match.
     */
    private void storeLicenseKey( String key ) {
        assert key != null;

        licenseClient.getClient().saveKey(key, "", "");

        if (!key.equals(licenseClient.getClient().getStoredKey())) {
            throw LicenseException.create(Messages.LicenseDialog_license_could_not_be_changed);
        }

        reportUsage();
    }

    
    private void reportUsage() {
        if ( trackingEnabled == false) {
            return;
        }

        // Every exception is logged rather than rethrown, so a failed usage report never makes
        // storeLicenseKey fail.
        try {
            boolean valid = licenseClient.getClient().isActive( 0, 0);
            if( valid ) {
                String jvm = AppContext.getInstance().getLocale().getLanguage().getCode();
                // When no user id is found, "*" is sent instead.
                String user = new LicenseLookup().findUserId().orElse("*");

                LicenseRequest lreq = LicenseRequest.builder().withUser(user).withKey(jvm).withVersion( "4.1.2.1" ).build();
                licenseClient.getUsageClient().setMode( 0 );
                licenseClient.getUsageClient().send( lreq );
            }
        } catch (Exception e) {
            ErrorReporter.log(e);
        }
    }

    
    @Override
    public void refreshFloatingLicense() {
        try {
            String key = licenseClient.getClient().getStoredKey();

            // A seat is released only when the stored key is non-blank, the details mark the
            // license as floating and the key also parses as SOLRIREL4_FLOATING.
            if (StringUtils.isNotBlank(key)) {
                LicenseDetails d = licenseClient.getClient().getDetails();
                if( d != null  && d.isFloating()) {
                    LicenseKeyParser.LicenseType t = LicenseKeyParser.getLicenseType( key );

                    licenseClient.getClient().getProductName();

                    if( t == LicenseKeyParser.LicenseType.SOLRIREL4_FLOATING  ) {
                        licenseClient.getClient().releaseSeat(key);
                    }
                   
                }
            }
        } catch( LicenseException e ) {
            ErrorReporter.report(e);
        }
    }

    @Override
    public void applyLicenseKey(String licenseKey) {
        
        // storeLicenseKey can throw LicenseException straight to the caller; in that case the
        // listener is not called.
        licenseClient.getClient().isActive( 0, 0);
       
        storeLicenseKey(licenseKey);
        
        License info = buildLicenseInfo();

       
        listener.accept(info);
    }

    
    @Override
    public void recordFeatureUse(Feature feature) {
        if ( trackingEnabled == false) {
            return;
        }

        String sessionId = licenseClient.getSessions().getSessionId();
        // A one-element long array set to 0 is passed to both the record and the flush call.
        long[] status = new long[1];
        status[0] = 0;

      
        // A failed record is reported, while a failed flush is ignored.
        try {
            licenseClient.getUsageClient().recordUsage( sessionId, feature.name(), null, status );
        } catch (LicenseException le) {
            ErrorReporter.report(le);
        }

        try {
            licenseClient.getUsageClient().flushUsage( sessionId, feature.name(), null, status );
        } catch (LicenseException ex) {
            
        }
    }
}
