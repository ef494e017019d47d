/*
 * Sends licensing and usage requests to a remote server and turns the JSON replies into typed
 * response objects. Each public method puts its arguments, and for most requests the computer
 * identity and a version string, in a fixed order and passes them to the shared post helper. The
 * helper joins the values with semicolons, encodes the result, wraps it in a JSON form and sends
 * it as an HTTP POST. Endpoint URIs are built once, when the class loads, by appending decrypted
 * paths to a decrypted base URL.
 */
package com.solrirel.api.matrix;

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
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class LicenseServerClient
{
	/**
	 * Used for both the connect timeout and the per-request timeout, so one slow step can take up
	 * to 35 seconds.
	 */
	private static final int TIMEOUT_SECONDS = 35;
	/**
	 * Declared before the URIs that use it, because static fields are set in text order and each
	 * URI concatenates this value.
	 */
	public static final String baseUrl = LocalFileEncryptionUtil.decryptOrExit("");
	public static final URI trialSignupUri = URI.create(baseUrl + LocalFileEncryptionUtil.decryptOrExit(""));
	public static final URI resendConfirmationUri = URI.create(baseUrl + LocalFileEncryptionUtil.decryptOrExit(""));
	public static final URI signupUri = URI.create(baseUrl + LocalFileEncryptionUtil.decryptOrExit(""));
	public static final URI confirmationUri = URI.create(baseUrl + LocalFileEncryptionUtil.decryptOrExit(""));
	public static final URI keyMigrationUri = URI.create(baseUrl + LocalFileEncryptionUtil.decryptOrExit(""));
	public static final URI requestLicenseResetUri = URI.create(baseUrl + LocalFileEncryptionUtil.decryptOrExit(""));
	public static final URI confirmLicenseResetUri = URI.create(baseUrl + LocalFileEncryptionUtil.decryptOrExit(""));
	public static final URI usageStatsUri = URI.create(baseUrl + LocalFileEncryptionUtil.decryptOrExit(""));

	public void sendUsageStats(Map<Feature, AtomicInteger> usageStats) throws ApiException
	{
		// Produces entries like "A:3|B:5" for a map holding A=3 and B=5, in the map's iteration
		// order; the counts are read once, at this moment.
		String data = usageStats.entrySet().stream()
			.map(entry -> entry.getKey() + ":" + entry.getValue().get())
			.collect(Collectors.joining("|"));

		// A null response type tells post to skip parsing, so nothing is returned.
		post(usageStatsUri, null, data);
	}

	public ConfirmationJsonResponse confirm(String token, ComputerIdentity computerIdentity) throws ApiException
	{
		// The token goes in the same slot that resendConfirmation uses for the email, so the
		// server tells the two requests apart only by the URI.
		return postConfirmation(confirmationUri, token, computerIdentity);
	}

	public ConfirmationJsonResponse resendConfirmation(String email, ComputerIdentity computerIdentity) throws ApiException
	{
		return postConfirmation(resendConfirmationUri, email, computerIdentity);
	}

	public SignupJsonResponse signup(ContactDetails contactDetails, ComputerIdentity computerIdentity) throws ApiException
	{
		return postSignup(signupUri, contactDetails, computerIdentity);
	}

	public SignupJsonResponse signupTrial(ContactDetails contactDetails, ComputerIdentity computerIdentity) throws ApiException
	{
		return postSignup(trialSignupUri, contactDetails, computerIdentity);
	}

	public RequestLicenseResetJsonResponse requestLicenseReset(String email, ComputerIdentity computerIdentity) throws ApiException
	{
		// The server reads these fields by position, so their order (id, name, email, version)
		// must stay as it is.
		return post(requestLicenseResetUri, RequestLicenseResetJsonResponse.class, computerIdentity.getComputerId(), computerIdentity.getComputerName(), email, "4.1.2.1");
	}

	public ConfirmLicenseResetJsonResponse confirmLicenseReset(String key, String newKey, ComputerIdentity computerIdentity) throws ApiException
	{
		return post(confirmLicenseResetUri, ConfirmLicenseResetJsonResponse.class, computerIdentity.getComputerId(), computerIdentity.getComputerName(), key, newKey, "4.1.2.1");
	}

	private SignupJsonResponse postSignup(URI uri, ContactDetails contactDetails, ComputerIdentity computerIdentity) throws ApiException
	{
		// First and last name become empty strings when null or blank, but the email is sent
		// untrimmed; a null email makes the join in post fail and surfaces as ApiException. The
		// trailing "true" is always sent as a constant flag.
		return post(uri, SignupJsonResponse.class,
				contactDetails.getEmail(), StringUtils.trimToEmpty(contactDetails.getFirstName()),
				StringUtils.trimToEmpty(contactDetails.getLastName()), Boolean.toString(contactDetails.isOptedIn()),
				computerIdentity.getComputerId(), computerIdentity.getComputerName(), "4.1.2.1",
				Boolean.toString(true));
	}

	private ConfirmationJsonResponse postConfirmation(URI uri, String arg, ComputerIdentity computerIdentity) throws ApiException
	{
		return post(uri, ConfirmationJsonResponse.class, computerIdentity.getComputerId(),
				computerIdentity.getComputerName(), arg, "4.1.2.1");
	}

	public KeyMigrationJsonResponse migrateKey(String key) throws ApiException
	{
		return post(keyMigrationUri, KeyMigrationJsonResponse.class, key);
	}

	/**
	 * Any value may be given; a null value in values fails at replace and is reported as
	 * ApiException, as is every other failure in this method.
	 */
	private static <E> E post(URI uri, Class<E> responseObjectType, String... values) throws ApiException
	{
		try
		{
			// Semicolons inside a value become commas so they cannot be read as separators: the
			// values "a;b" and "c" give "a,b;c".
			String data = Arrays.stream(values)
				.map(value -> value.replace(";", ","))
				.collect(Collectors.joining(";"));
			data = TextUtils.encode(data);

			String body = new Gson().toJson(new Form(data));

			// A new client is built on every call, so no connection state is shared between
			// requests; redirects are followed whatever their target.
			HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2)
				.followRedirects(HttpClient.Redirect.ALWAYS)
				.connectTimeout(Duration.ofSeconds(TIMEOUT_SECONDS)).build();

			HttpRequest request = HttpRequest.newBuilder()
				.uri(uri)
				.timeout(Duration.ofSeconds(TIMEOUT_SECONDS))
				.header(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""))
				.header(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""))
				.POST(HttpRequest.BodyPublishers.ofString(body))
				.build();

			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

			// Only an exact 200 counts as success, so other 2xx codes are treated as failures too.
			if (response.statusCode() != 200)
			{
				throw new ApiException(response.statusCode() + "");
			}

			return responseObjectType != null ? new Gson().fromJson(response.body(), responseObjectType) : null;
		}
		catch (Exception e)
		{
			throw new ApiException(e.getClass().getSimpleName());
		}
	}
}
