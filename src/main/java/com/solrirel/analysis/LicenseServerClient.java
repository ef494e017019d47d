/*
 * Posts license-related requests (signup, user update, confirmation and its resend, license reset
 * request and confirmation, key migration, feature usage) to endpoints under one decoded base URL.
 * Every public method funnels into the static post method, which joins string fields into one
 * semicolon-separated line, encodes it, wraps it in a Form serialized to JSON, sends it, and
 * parses a 200 reply with Gson into the requested type. No mutable state is kept, and each call
 * builds its own HTTP client.
 */
package com.solrirel.analysis;

import com.google.gson.Gson;
import com.solrirel.api.server.ComputerIdentity;
import com.solrirel.api.server.ConfirmLicenseResetJsonResponse;
import com.solrirel.api.server.ConfirmationJsonResponse;
import com.solrirel.api.server.ContactDetails;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyMigrationJsonResponse;
import com.solrirel.api.server.RequestLicenseResetJsonResponse;
import com.solrirel.api.server.SignupJsonResponse;
import com.solrirel.common.util.StringDecoder;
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

public final class LicenseServerClient {
    /**
     * Each endpoint below is this decoded base followed by a decoded path, built once at class
     * initialization; a malformed result makes URI.create throw and class initialization fail.
     */
    public static final String baseUrl = StringDecoder.decode("");
    public static final URI updateUserUrl = URI.create(baseUrl + StringDecoder.decode(""));
    public static final URI resendConfirmationUrl = URI.create(baseUrl + StringDecoder.decode(""));
    public static final URI signupUrl = URI.create(baseUrl + StringDecoder.decode(""));
    public static final URI confirmationUrl = URI.create(baseUrl + StringDecoder.decode(""));
    public static final URI keyMigrationUrl = URI.create(baseUrl + StringDecoder.decode(""));
    public static final URI requestLicenseResetUrl = URI.create(baseUrl + StringDecoder.decode(""));
    public static final URI confirmLicenseResetUrl = URI.create(baseUrl + StringDecoder.decode(""));
    public static final URI featureUsageUrl = URI.create(baseUrl + StringDecoder.decode(""));

    /**
     * Flattens the counts into one field as each feature's string form, a colon and its current
     * count, joined by pipes in the map's iteration order, so {A=3, B=5} gives "A:3|B:5". An empty
     * map still posts an empty field, and no response body is parsed.
     */
    public void sendFeatureUsage(Map<Feature, AtomicInteger> feature2UsageCount) throws ServerConnectionException {
        final var result = feature2UsageCount.entrySet().stream()
                .map(kv -> kv.getKey() + ":" + kv.getValue().get())
                .collect(Collectors.joining("|"));
        post(featureUsageUrl, null, result);
    }

    /**
     * confirm and resendConfirmation differ only in endpoint and in whether a token or an email
     * fills the third field.
     */
    public ConfirmationJsonResponse confirm(String token, ComputerIdentity computerIdentity) throws ServerConnectionException {
        return postConfirmation(confirmationUrl, token, computerIdentity);
    }

    public ConfirmationJsonResponse resendConfirmation(String email, ComputerIdentity computerIdentity) throws ServerConnectionException {
        return postConfirmation(resendConfirmationUrl, email, computerIdentity);
    }

    /**
     * signup and updateUser send identical fields through postSignup and differ only in endpoint.
     */
    public SignupJsonResponse signup(ContactDetails signupDetails, ComputerIdentity computerIdentity) throws ServerConnectionException {
        return postSignup(signupUrl, signupDetails, computerIdentity);
    }

    public SignupJsonResponse updateUser(ContactDetails details, ComputerIdentity computerIdentity) throws ServerConnectionException {
        return postSignup(updateUserUrl, details, computerIdentity);
    }

    public RequestLicenseResetJsonResponse requestLicenseReset(String email, ComputerIdentity computerIdentity) throws ServerConnectionException {
        // Fields are positional in the joined body, so the argument order here defines the request
        // format.
        return post(requestLicenseResetUrl, RequestLicenseResetJsonResponse.class,
                computerIdentity.getMachineId(),
                computerIdentity.getMachineName(),
                email,
                "4.1.2.1");
    }

    public ConfirmLicenseResetJsonResponse confirmLicenseReset(String confirmationToken, String resetToken, ComputerIdentity computerIdentity) throws ServerConnectionException {
        // The confirmation token precedes the reset token; swapping them changes the body.
        return post(confirmLicenseResetUrl, ConfirmLicenseResetJsonResponse.class,
                computerIdentity.getMachineId(),
                computerIdentity.getMachineName(),
                confirmationToken,
                resetToken,
                "4.1.2.1");
    }

    private SignupJsonResponse postSignup(URI url, ContactDetails signupDetails, ComputerIdentity computerIdentity) throws ServerConnectionException {
        // Only the names are trimmed, with null becoming empty; a null email or machine value
        // fails inside post. Opt-in is sent as "true" or "false", and the last field is always
        // "true".
        return post(url, SignupJsonResponse.class,
                signupDetails.getEmail(),
                StringUtils.trimToEmpty(signupDetails.getFirstName()),
                StringUtils.trimToEmpty(signupDetails.getLastName()),
                Boolean.toString(signupDetails.isOptedIn()),
                computerIdentity.getMachineId(),
                computerIdentity.getMachineName(),
                "4.1.2.1",
                Boolean.toString(true));
    }

    private ConfirmationJsonResponse postConfirmation(URI url, String firstMachineValue, ComputerIdentity computerIdentity) throws ServerConnectionException {
        return post(url, ConfirmationJsonResponse.class,
                computerIdentity.getMachineId(),
                computerIdentity.getMachineName(),
                firstMachineValue,
                "4.1.2.1");
    }

    public KeyMigrationJsonResponse migrateKey(String licenseKey) throws ServerConnectionException {
        return post(keyMigrationUrl, KeyMigrationJsonResponse.class, licenseKey);
    }

    private static <E> E post(URI url, Class<E> responseType, String... values) throws ServerConnectionException {
        try {
            // Semicolons inside a value become commas so the joined line splits back into the same
            // number of fields: values "a;b" and "c" give "a,b;c". A null value throws
            // NullPointerException here, which the catch below rethrows as
            // ServerConnectionException.
            final var textValues = Arrays.stream(values).map(val -> val.replace(';', ',')).collect(Collectors.joining(";"));
            final var encoded = TextUtils.encode(textValues);
            final var form = new Form(encoded);
            final var body = new Gson().toJson(form);
            // A fresh client is built per call, preferring HTTP/2, following every redirect, and
            // using the same timeout for connecting as for the request.
            final var client = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_2)
                    .followRedirects(HttpClient.Redirect.ALWAYS)
                    .connectTimeout(Duration.ofSeconds(timeoutSeconds)).build();
            final var request = HttpRequest.newBuilder()
                    .uri(url)
                    .timeout(Duration.ofSeconds(timeoutSeconds))
                    .header(StringDecoder.decode(""), StringDecoder.decode(""))
                    .header(StringDecoder.decode(""), StringDecoder.decode(""))
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            final var response = client.send(request, HttpResponse.BodyHandlers.ofString());

            // Any status other than 200, including other 2xx codes, is treated as failure.
            if (response.statusCode() != 200) {
                throw new ServerConnectionException("" + response.statusCode());
            }
            // A null responseType, as passed by sendFeatureUsage, skips parsing and returns null.
            return responseType != null
                    ? new Gson().fromJson(response.body(), responseType)
                    : null;
        } catch (Exception e) {
            // The rethrown exception carries only the caught exception's simple class name, so its
            // message and cause are not passed on.
            throw new ServerConnectionException(e.getClass().getSimpleName());
        }
    }
    /**
     * A compile-time constant, so post can use it above its declaration.
     */
    private static final int timeoutSeconds = 35;
}
