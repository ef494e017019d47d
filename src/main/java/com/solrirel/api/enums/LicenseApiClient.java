/*
 * Sends licensing and usage requests to a remote service over HTTP POST and maps the JSON replies
 * onto response types. Each public method chooses one endpoint URI and a fixed, positional list of
 * string fields, then calls the static post helper. That helper joins and encodes the fields,
 * wraps them in a Form that Gson serializes, sends the request and parses the reply into the
 * requested class. The base address and every endpoint path are decrypted once, when the class
 * initializes, and no other state is kept between calls.
 */
package com.solrirel.api.enums;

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

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpClient.Redirect;
import java.net.http.HttpClient.Version;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class LicenseApiClient {

	private static final int TIMEOUT_SECONDS = 35;

	/**
	 * Each endpoint URI below appends a separately decrypted path to this base. Static fields
	 * initialize in textual order, so this field is always set before they read it.
	 */
	public static final String BASE_URL = LocalFileEncryptionUtil.decryptOrExit("");

	public static final URI REGISTER_URI = URI.create(BASE_URL + LocalFileEncryptionUtil.decryptOrExit(""));
	public static final URI RESEND_CONFIRMATION_URI = URI
			.create(BASE_URL + LocalFileEncryptionUtil.decryptOrExit(""));
	public static final URI SIGNUP_URI = URI.create(BASE_URL + LocalFileEncryptionUtil.decryptOrExit(""));
	public static final URI CONFIRM_URI = URI.create(BASE_URL + LocalFileEncryptionUtil.decryptOrExit(""));
	public static final URI KEY_MIGRATION_URI = URI.create(BASE_URL + LocalFileEncryptionUtil.decryptOrExit(""));
	public static final URI LICENSE_RESET_REQUEST_URI = URI
			.create(BASE_URL + LocalFileEncryptionUtil.decryptOrExit(""));
	public static final URI LICENSE_RESET_CONFIRM_URI = URI
			.create(BASE_URL + LocalFileEncryptionUtil.decryptOrExit(""));
	public static final URI USAGE_REPORT_URI = URI.create(BASE_URL + LocalFileEncryptionUtil.decryptOrExit(""));

	/**
	 * Flattens the counters into one field, so {A=3, B=5} becomes "A:3|B:5", in the map's
	 * iteration order. It posts that field with no response class, so nothing is parsed from the
	 * reply.
	 */
	public void reportUsage(Map<Feature, AtomicInteger> featuresUsageMeasures) throws LicenseApiException {
		String counts = featuresUsageMeasures.entrySet().stream()
				.map(e -> e.getKey() + ":" + e.getValue().get()).collect(Collectors.joining("|"));
		post(USAGE_REPORT_URI, null, counts);
	}

	public ConfirmationJsonResponse confirm(String code, ComputerIdentity computer) throws LicenseApiException {
		return postConfirmation(CONFIRM_URI, code, computer);
	}

	public ConfirmationJsonResponse resendConfirmation(String email, ComputerIdentity computer)
			throws LicenseApiException {
		return postConfirmation(RESEND_CONFIRMATION_URI, email, computer);
	}

	public SignupJsonResponse signup(ContactDetails contact, ComputerIdentity computer) throws LicenseApiException {
		return postSignup(SIGNUP_URI, contact, computer);
	}

	public SignupJsonResponse register(ContactDetails contact, ComputerIdentity computer) throws LicenseApiException {
		return postSignup(REGISTER_URI, contact, computer);
	}

	public RequestLicenseResetJsonResponse requestLicenseReset(String email, ComputerIdentity computer)
			throws LicenseApiException {
		return post(LICENSE_RESET_REQUEST_URI, RequestLicenseResetJsonResponse.class, computer.getComputerId(),
				computer.getHardwareId(), email, "4.1.2.1");
	}

	public ConfirmLicenseResetJsonResponse confirmLicenseReset(String token, String code, ComputerIdentity computer)
			throws LicenseApiException {
		return post(LICENSE_RESET_CONFIRM_URI, ConfirmLicenseResetJsonResponse.class, computer.getComputerId(),
				computer.getHardwareId(), token, code, "4.1.2.1");
	}

	/**
	 * Names are trimmed and null names become empty, but the email is sent unchanged. A null email
	 * makes the ';' replacement in post throw, and that surfaces as a LicenseApiException.
	 */
	private SignupJsonResponse postSignup(URI uri, ContactDetails contact, ComputerIdentity computer)
			throws LicenseApiException {
		return post(uri, SignupJsonResponse.class,
				contact.getEmail(),
				StringUtils.trimToEmpty(contact.getFirstName()),
				StringUtils.trimToEmpty(contact.getLastName()),
				Boolean.toString(contact.isOptedIn()),
				computer.getComputerId(),
				computer.getHardwareId(),
				"4.1.2.1",
				Boolean.toString(true));
	}

	/**
	 * Shared by confirm and resendConfirmation, which send the same field layout and differ only
	 * in endpoint and in whether the third field holds a code or an email.
	 */
	private ConfirmationJsonResponse postConfirmation(URI uri, String emailOrCode, ComputerIdentity computer)
			throws LicenseApiException {
		return post(uri, ConfirmationJsonResponse.class,
				computer.getComputerId(),
				computer.getHardwareId(),
				emailOrCode,
				"4.1.2.1");
	}

	public KeyMigrationJsonResponse migrateKey(String key) throws LicenseApiException {
		return post(KEY_MIGRATION_URI, KeyMigrationJsonResponse.class, key);
	}

	private static <E> E post(URI uri, Class<E> clazz, String... fields) throws LicenseApiException {
		// For example, the fields ("a;b", "c") become "a,b;c" before encoding, so the receiver
		// always sees the same number of separators as there are field boundaries.
		try {
			// fields are joined with ';', so any ';' inside a value is replaced by ','
			String encodedFields = TextUtils
					.encodeFields(Arrays.stream(fields).map(s -> s.replace(";", ",")).collect(Collectors.joining(";")));
			Form jsonObject = new Form(encodedFields);
			
			/* @formatter:off */
			HttpRequest request = HttpRequest.newBuilder()
					.uri(uri)
					.timeout(Duration.ofSeconds(TIMEOUT_SECONDS))
					.header(LocalFileEncryptionUtil.decryptOrExit(""),
							LocalFileEncryptionUtil.decryptOrExit(""))
					.header(LocalFileEncryptionUtil.decryptOrExit(""),
							LocalFileEncryptionUtil.decryptOrExit(""))
					.POST(BodyPublishers.ofString(new Gson().toJson(jsonObject)))
					.build();
			
			// A new client is built for every call, using HTTP/2 and following every redirect,
			// with the same 35-second limit for connecting as for the whole request.
			HttpResponse<String> response = HttpClient.newBuilder()
					.version(Version.HTTP_2)
					.followRedirects(Redirect.ALWAYS)
					.connectTimeout(Duration.ofSeconds(TIMEOUT_SECONDS))
					.build().send(request, BodyHandlers.ofString());
			/* @formatter:on */

			if (response.statusCode() != 200) {
				throw new LicenseApiException("" + response.statusCode());
			}

			// A null class means the caller expects no body, as in reportUsage, so the reply is
			// not parsed and null is returned.
			return clazz != null ? new Gson().fromJson(response.body(), clazz) : null;
		} catch (Exception e) {
			// Every failure inside the try, including the status exception above, is rethrown as a
			// LicenseApiException whose message is the caught exception's simple class name.
			throw new LicenseApiException(e.getClass().getSimpleName());
		}
	}
}
