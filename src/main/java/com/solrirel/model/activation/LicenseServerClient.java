/*
 * Sends registration, trial signup, confirmation, license-reset, key-migration and usage requests
 * to the licensing web service over HTTP. Every public method funnels into post, which joins its
 * string fields with semicolons and encodes them. It wraps the result in a JSON form, POSTs it to
 * one of the fixed endpoint URIs and parses the JSON reply into the requested response type.
 * Fields are positional in the encoded payload, so the argument order in each call defines what
 * the server receives.
 */
package com.solrirel.model.activation;

import com.google.gson.Gson;
import com.solrirel.api.server.ComputerIdentity;
import com.solrirel.api.server.ConfirmLicenseResetJsonResponse;
import com.solrirel.api.server.ConfirmationJsonResponse;
import com.solrirel.api.server.ContactDetails;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyMigrationJsonResponse;
import com.solrirel.api.server.RequestLicenseResetJsonResponse;
import com.solrirel.api.server.SignupJsonResponse;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.common.text.TextUtils;
import com.solrirel.licensing.Feature;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class LicenseServerClient {
	/**
	 * Used both as the connection timeout and as the per-request timeout.
	 */
	private static final int TIMEOUT_SECONDS = 35;
	public static final String BASE_URL = LocalFileEncryptionUtil.decryptOrExit("");

	/**
	 * Each endpoint is BASE_URL followed by a decrypted path, resolved once when the class is
	 * initialised.
	 */
	public static final URI trialSignupUri = URI.create(BASE_URL + LocalFileEncryptionUtil.decryptOrExit(""));
	public static final URI resendConfirmationUri = URI.create(BASE_URL + LocalFileEncryptionUtil.decryptOrExit(""));
	public static final URI registerUri = URI.create(BASE_URL + LocalFileEncryptionUtil.decryptOrExit(""));
	public static final URI confirmUri = URI.create(BASE_URL + LocalFileEncryptionUtil.decryptOrExit(""));
	public static final URI keyMigrationUri = URI.create(BASE_URL + LocalFileEncryptionUtil.decryptOrExit(""));
	public static final URI requestLicenseResetUri = URI.create(BASE_URL + LocalFileEncryptionUtil.decryptOrExit(""));
	public static final URI confirmLicenseResetUri = URI.create(BASE_URL + LocalFileEncryptionUtil.decryptOrExit(""));
	public static final URI usageReportUri = URI.create(BASE_URL + LocalFileEncryptionUtil.decryptOrExit(""));

	public void reportUsage(Map<Feature, AtomicInteger> usageMap) throws LicenseServerException {
		// Each entry becomes key:count, joined with | in the map's iteration order. For example,
		// two features with counts 3 and 1 give "X:3|Y:1" if their names print as X and Y. An
		// empty map sends an empty string.
		String usage = usageMap.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue().get()).collect(Collectors.joining("|"));
        // A null response class tells post to skip parsing the reply.
        post(usageReportUri, null, usage);
    }

    public ConfirmationJsonResponse confirm(String code, ComputerIdentity computer) throws LicenseServerException {
		return sendConfirmation(confirmUri, code, computer);
    }

    public ConfirmationJsonResponse resendConfirmation(String email, ComputerIdentity computer) throws LicenseServerException {
		return sendConfirmation(resendConfirmationUri, email, computer);
    }

    public SignupJsonResponse register(ContactDetails contactDetails, ComputerIdentity computer) throws LicenseServerException {
		return sendRegistration(registerUri, contactDetails, computer);
    }

    public SignupJsonResponse registerTrial(ContactDetails contactDetails, ComputerIdentity computer) throws LicenseServerException {
		// Trial signup differs from register only in its endpoint.
		return sendRegistration(trialSignupUri, contactDetails, computer);
    }

	public RequestLicenseResetJsonResponse requestLicenseReset(String licenseKey, ComputerIdentity computer) throws LicenseServerException {
		return post(requestLicenseResetUri, RequestLicenseResetJsonResponse.class, 
			computer.getComputerId(), 
			computer.getComputerName(),
			licenseKey,
			"4.1.2.1");
	}

	public ConfirmLicenseResetJsonResponse confirmLicenseReset(String licenseKey, String resetSecret, ComputerIdentity computer) throws LicenseServerException {
		return post(confirmLicenseResetUri, ConfirmLicenseResetJsonResponse.class, 
			computer.getComputerId(), 
			computer.getComputerName(), 
			licenseKey, 
			resetSecret, 
			"4.1.2.1");
	}

	/**
	 * Names are trimmed, and a null name becomes an empty string. The email is sent as given, so a
	 * null email makes post fail.
	 */
	private SignupJsonResponse sendRegistration(URI uri, ContactDetails contactDetails, ComputerIdentity computer) throws LicenseServerException {
		return post(uri, SignupJsonResponse.class, 
			contactDetails.getEmail(), 
			StringUtils.trimToEmpty(contactDetails.getFirstName()),
			StringUtils.trimToEmpty(contactDetails.getLastName()), 
			Boolean.toString(contactDetails.isOptedIn()), 
			computer.getComputerId(),
			computer.getComputerName(),
			"4.1.2.1",
			Boolean.toString(true));
	}

	private ConfirmationJsonResponse sendConfirmation(URI uri, String code, ComputerIdentity computer) throws LicenseServerException {
		return post(uri, ConfirmationJsonResponse.class, 
			computer.getComputerId(),
			computer.getComputerName(),
			code,
			"4.1.2.1");
	}

	public KeyMigrationJsonResponse migrateKey(String licenseKey) throws LicenseServerException {
		return post(keyMigrationUri, KeyMigrationJsonResponse.class, licenseKey);
	}

	private static <E> E post(URI uri, Class<E> responseClass, String... params) throws LicenseServerException {
		try {
			// Semicolons inside a field become commas so that ; stays the field separator: the
			// fields "a;b" and "c" give "a,b;c" before encoding. A null field makes replace throw.
			String data = TextUtils.encode(Arrays.stream(params).map(p -> p.replace(";", ",")).collect(Collectors.joining(";")));
			String json = new Gson().toJson(new Form(data));
			// A new client is built for each call, using HTTP/2 and following all redirects. It
			// adds two extra headers whose names and values are decrypted at send time.
			HttpResponse<String> response = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).followRedirects(HttpClient.Redirect.ALWAYS)
					.connectTimeout(Duration.ofSeconds(TIMEOUT_SECONDS)).build()
					.send(HttpRequest.newBuilder().uri(uri).timeout(Duration.ofSeconds(TIMEOUT_SECONDS)).header(LocalFileEncryptionUtil.decryptOrExit(""), 
																													LocalFileEncryptionUtil.decryptOrExit(""))
							.header(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""))
							.POST(HttpRequest.BodyPublishers.ofString(json))
							.build(), HttpResponse.BodyHandlers.ofString());
			// Only status 200 counts as success.
			if (response.statusCode() != HttpURLConnection.HTTP_OK) {
				throw new LicenseServerException("" + response.statusCode());
			}
			return responseClass == null ? null : new Gson().fromJson(response.body(), responseClass);
		} catch (Exception e) {
			// Failures from encoding, sending or parsing are rethrown as a LicenseServerException
			// whose message is the caught exception's simple class name.
			throw new LicenseServerException(e.getClass().getSimpleName());
		}
	}

}
