package com.solrirel.actions;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.install4j.api.update.UpdateChecker;
import com.solrirel.LicenseConfig;
import com.solrirel.api.preferences.SolriRelPreferences;
import com.solrirel.api.server.ComputerIdentity;
import com.solrirel.api.server.SystemInformation;
import com.solrirel.api.server.Usage;
import com.solrirel.api.server.UsageResponse;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.common.text.LookupException;
import com.solrirel.common.text.TextUtils;
import com.solrirel.context.AppContext;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseProvider;
import com.solrirel.licensing.manager.LicenseManager;
import com.solrirel.logging.AppLogger;
import com.solrirel.logging.ErrorHandler;
import com.solrirel.license.DialogModel;
import com.solrirel.ui.dialogs2.Dialogs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public final class UpdateCheckTask implements Runnable{
	
	private MainApp host;
	
	private UpdateCheckTask(MainApp host) {
		this.host = host;
	}

	@Override
	public void run() {
		try {
			
			// random delay between 3 and 4 minutes
			sleepRandomSeconds( 180 );
			checkUsageWithRetry();
			if( !LicenseConfig.NO_UPDATE.isEnabled() ) {
				if( UpdateManager.checkForUpdate( true ) != null ) {
					Platform.runLater( () -> new UpdateManager().showUpdateDialog() );
				}
			}
			
		} catch( UpdateException ex ) {
			String message = ex.getMessage();
			if( message != null && message.length() > 0 ) {
				Platform.runLater( () -> {
        			Dialogs.showWarning( Messages.UNTRANSLATED( message ) );
					exitApplication();
        		});
			} else {
				exitApplication();
			}
		}
	}
	
	private void sleepRandomSeconds( int baseSeconds ) {
		int delaySeconds = baseSeconds + new Random( System.currentTimeMillis() ).nextInt( 61 );
		try {Thread.sleep( delaySeconds * 1000 );} catch(InterruptedException ignore) {}
	}
	
	private void exitApplication() {
		
		if( UpdateManager.checkForUpdate( true ) == null ) {
			try {Platform.exit();} catch(Throwable ex) {
		    	ErrorHandler.handle( ex );
			} finally {
	    		System.exit( 0 );
			}
		}
		
		// if an update is scheduled, apply it and exit afterwards
		Platform.runLater( () -> Dialogs.showConfirm(false, 
				new DialogModel(), x -> {
			if( UpdateChecker.isUpdateScheduled() ) {
				UpdateChecker.executeScheduledUpdate( 
						List.of( "" ), true, () -> 
						{
							try {Platform.exit();} catch(Throwable ex) {
						    	ErrorHandler.handle( ex );
								return;
							} finally {
					    		System.exit( 0 );
							}
						});
			}
		}));
        
	}
	
	private void checkUsageWithRetry() throws UpdateException {
		if( sendUsageReport( LocalFileEncryptionUtil.decryptOrExit("") ) == false ) {
			sleepRandomSeconds( 120 );
			sendUsageReport( LocalFileEncryptionUtil.decryptOrExit("") );
		}
	}
	
	private boolean sendUsageReport( String requestIP ) throws UpdateException {
		try {

			HttpClient httpClient = HttpClients.createDefault();
			
			// create usage data
			Usage usageData = new Usage();
			usageData.setRequestIp( requestIP );
			usageData.setCurrentTimeInMs( ""+System.currentTimeMillis() );
			usageData.setVersion( "4.1.2.1" );
			
			ComputerIdentity fingerprint = LicenseManager.getInstance().getComputerIdentity();
			usageData.setComputerId1( fingerprint.getComputerId1() );
			usageData.setComputerId2( fingerprint.getComputerId2() );
			usageData.setComputerId3("");
			usageData.setCheckSums(TextUtils.encodeValue(List.of( 
					"-", 
					"-",
					computeFileHash(getApplicationPath()), 
					"-",
					computeFileHash(getSuffixedPath())
			).stream().collect(Collectors.joining( ";" ) )));
			
			
			SolriRelPreferences preferences = AppContext.getInstance().getPreferences();
			LicenseProvider licenseType = preferences.getLicenseProvider();
			usageData.setLicenseOption( licenseType != null ? licenseType.name() : "" );
			License2 licenseData = host.getLicense();
			if( licenseData != null ) {
				if( licenseType == LicenseProvider.ZENTITLE ) {
					usageData.setLicenseKey( licenseData.getLicenseKey() );
				} else if( licenseType == LicenseProvider.L4J ) {
					usageData.setLicenseServer( preferences.getLicenseServer() );
				}
				usageData.setLicensee( licenseData.getLicensee() );
				usageData.setPeriod( LocalFileEncryptionUtil.decryptOrExit("") );
				if( licenseData.getPeriod() != null && licenseData.getPeriod().isPerpetual()) {
					usageData.setPeriod( LocalFileEncryptionUtil.decryptOrExit("") );
				} else if( licenseData.getExpiryDate() != null ){
					usageData.setPeriod( licenseData.getExpiryDate().format( DateTimeFormatter.ofPattern( LocalFileEncryptionUtil.decryptOrExit("") ) ) );
				}
			}
			usageData.setSilentActivation( LicenseConfig.LICENSE_KEY.isEnabled() || LicenseConfig.LICENSE_SERVER.isEnabled() );
			usageData.setSilentActivationEmail( LicenseConfig.LOCAL_ADMIN.getValue() != null ? LicenseConfig.LOCAL_ADMIN.getValue() : "" );
			
			usageData.setHardwareInfo( collectSystemInfo() );

			// create JSON request
			String encodedJson = new Gson().toJson( usageData );
			encodedJson = TextUtils.encodeValue( encodedJson );
			encodedJson = java.net.URLEncoder.encode( encodedJson, LocalFileEncryptionUtil.decryptOrExit("") );
			
			HttpPost request = new HttpPost( requestIP+LocalFileEncryptionUtil.decryptOrExit("") );
			request.setEntity( new StringEntity( encodedJson ) );
			request.setHeader( LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit("") );
			request.setHeader( LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit("") );
			
			HttpResponse response = httpClient.execute( request );
			String body = EntityUtils.toString( response.getEntity(), LocalFileEncryptionUtil.decryptOrExit("") );
			
			if( StringUtils.isBlank( body ) == false ) {
				
				UsageResponse usageResponse = null;
				try {
					usageResponse = new Gson().fromJson( body, UsageResponse.class );
				} catch( JsonSyntaxException ex ) {
					AppLogger.logError(LocalFileEncryptionUtil.decryptOrExit("")+body);
					return false;
				} catch( IllegalStateException ex ) {
					AppLogger.logError(LocalFileEncryptionUtil.decryptOrExit("")+body);
					return false;
				}
				
				String statusCode = TextUtils.decodeValue( usageResponse.getCode() );
				if( LocalFileEncryptionUtil.decryptOrExit("").equalsIgnoreCase( statusCode ) ) {
					// the server stops the execution
					String killMessage = TextUtils.decodeValue( usageResponse.getKillExecutionMessage() );
					throw new UpdateException(killMessage);
				} else if( LocalFileEncryptionUtil.decryptOrExit("").equalsIgnoreCase( statusCode ) ) {
					uploadLogFile();
				}
				return true;
				
			} else {
				// no response
				return false;
			}
		} catch( LookupException ex ) {
			return false;
		} catch( org.apache.http.client.ClientProtocolException ex ) { 
			return false;
		} catch (IOException ex) {
			return false;
		} catch( java.lang.IllegalStateException ex ) {
			return false;
		}

	}
	
	private void uploadLogFile() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
	
				try {
					String log = getApplicationPath();
					
					FileInputStream logStream = new FileInputStream( URLDecoder.decode( log, LocalFileEncryptionUtil.decryptOrExit("") ) );
					String logName = log.substring( log.lastIndexOf( '/' ) + 1 );
	
					ComputerIdentity fingerprint = LicenseManager.getInstance().getComputerIdentity();
					
					MultipartEntityBuilder builder = MultipartEntityBuilder.create();
					builder.addTextBody( LocalFileEncryptionUtil.decryptOrExit(""), fingerprint.getComputerId1() );
					builder.addBinaryBody( LocalFileEncryptionUtil.decryptOrExit(""), logStream, ContentType.APPLICATION_OCTET_STREAM, logName );
					
					HttpClient httpClient = HttpClients.createDefault();
					HttpPost request = new HttpPost( LocalFileEncryptionUtil.decryptOrExit("") );
					request.setEntity( builder.build() );
		
					httpClient.execute( request );
					
				} catch( Throwable ex ) {
					; // ignore exceptions 
				}
				
			}
		};
		new Thread( r ).start();
	}
	
	private static String collectSystemInfo() {
		SystemInformation info = new SystemInformation();
		try {info.setHostName( InetAddress.getLocalHost().getHostName() );} catch(Throwable ex) {}
		try {info.setOsArch(""+System.getProperty( LocalFileEncryptionUtil.decryptOrExit("") ));} catch(Throwable ex) {}
		try {info.setOsName(System.getProperty( LocalFileEncryptionUtil.decryptOrExit("") ));} catch(Throwable ex) {}
		try {info.setOsVersion(System.getProperty( LocalFileEncryptionUtil.decryptOrExit("") ));} catch(Throwable ex) {}
		return new Gson().toJson( info );
	}
	
	public static void start( MainApp host ) {
		new Thread( new UpdateCheckTask(host) ).start();
	}
	
	private static String computeFileHash( String filePath ) {
		try {
			MessageDigest md = MessageDigest.getInstance( LocalFileEncryptionUtil.decryptOrExit("") );
			
			FileInputStream fis = new FileInputStream( URLDecoder.decode( filePath, "UTF-8" ) );
			DigestInputStream dis = new DigestInputStream( fis, md );
			byte[] buf = new byte[8192];
			while( dis.read( buf ) != -1 );
			
			// extract the digest of the file
			byte[] fingerprint = md.digest();
			
			// format the fingerprint into a string
			StringBuilder sb = new StringBuilder();
			for( byte b : fingerprint ) {
				sb.append( String.format( "", b ) );
			}
			
			dis.close();
			
			return sb.toString();
		} catch( NoSuchAlgorithmException ex ) {
			return LocalFileEncryptionUtil.decryptOrExit("");
		} catch( IOException ex ) {
			return LocalFileEncryptionUtil.decryptOrExit("");
		}
	}
	
	private String getApplicationPath() {
		String path = UpdateCheckTask.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		try {
			File f = new File( path );
			return f.getCanonicalPath();
		} catch( IOException ex ) {
			return path;
		}
	}
	
	/**
	 * Builds the path of a platform specific file in the directory of the application.
	 */
	private String getSuffixedPath() {
		String path = getApplicationPath();
		int pos = Math.max( path.lastIndexOf( "/" ), path.lastIndexOf( "\\" ) ) + 1;
		return path.substring( 0, pos ) + getPlatformSuffix();
	}
	
	private String getPlatformSuffix() {
		String osName = System.getProperty( LocalFileEncryptionUtil.decryptOrExit("") ).toLowerCase();
		if( osName.contains( LocalFileEncryptionUtil.decryptOrExit("") ) ) {
			return LocalFileEncryptionUtil.decryptOrExit("");
		}
		if( !osName.contains( LocalFileEncryptionUtil.decryptOrExit("") ) && !osName.contains( LocalFileEncryptionUtil.decryptOrExit("") ) ) {
			return LocalFileEncryptionUtil.decryptOrExit("");
		}
		return LocalFileEncryptionUtil.decryptOrExit("");
	}
	
	static class UpdateException extends Exception {
		private static final long serialVersionUID = 1L;
		private String message;
		public UpdateException( String message ) {
			this.message = message;
		}
		
		@Override
		public String getMessage() {
			return this.message;
		}
	}
	
}
