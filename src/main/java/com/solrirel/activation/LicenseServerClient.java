/*
 * Sends licensing requests to a server as HTTP POSTs: signup, confirmation, key migration, license
 * reset and feature usage. Each public method turns its arguments into an ordered list of strings
 * and passes them, with a fixed URI, to sendRequest. sendRequest joins, encodes and posts them,
 * then parses the JSON reply into the requested type. Endpoints are absolute URIs made at class
 * load by appending a decoded path to BASE_URL. Any failure, including a non-200 status, surfaces
 * as LicenseServerException.
 */
package com.solrirel.activation;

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
     * Keep this declared before the URIs: static fields initialise in textual order, and a later
     * BASE_URL would still be null when they concatenate it, giving URIs starting with "null".
     */
    public static final String BASE_URL = StringDecoder.decryptOrExit("");

    /**
     * The Alt endpoints are used by signupAlt and confirmAlt and carry the same fields as signup
     * and confirm.
     */
    public static final URI SIGNUP_ALT_URI = URI.create(BASE_URL + StringDecoder.decryptOrExit(""));
    public static final URI CONFIRM_ALT_URI = URI.create(BASE_URL + StringDecoder.decryptOrExit(""));

    public static final URI SIGNUP_URI = URI.create(BASE_URL + StringDecoder.decryptOrExit(""));
    public static final URI CONFIRM_URI = URI.create(BASE_URL + StringDecoder.decryptOrExit(""));
    public static final URI KEY_MIGRATION_URI = URI.create(BASE_URL + StringDecoder.decryptOrExit(""));
    public static final URI REQUEST_RESET_URI = URI.create(BASE_URL + StringDecoder.decryptOrExit(""));
    public static final URI CONFIRM_RESET_URI = URI.create(BASE_URL + StringDecoder.decryptOrExit(""));
    public static final URI USAGE_URI = URI.create(BASE_URL + StringDecoder.decryptOrExit(""));

    /**
     * Used both as the connect timeout and as the per-request response timeout.
     */
    private static final int TIMEOUT_SECONDS = 35;

    public void reportUsage(Map<Feature, AtomicInteger> usageCounts) throws LicenseServerException {
        // Each entry becomes key:count and entries are joined with '|', e.g. two keys X and Y with
        // counts 3 and 0 give X:3|Y:0, in the map's iteration order.
        String featureUsage = usageCounts.entrySet().stream().map(en -> en.getKey() + ":" + en.getValue().get()).collect(Collectors.joining("|"));
        sendRequest(USAGE_URI, null, featureUsage);
    }

    public ConfirmationJsonResponse confirm(String email, ComputerIdentity computerIdentity) throws LicenseServerException {
        return postConfirmation(CONFIRM_URI, email, computerIdentity);
    }

    public ConfirmationJsonResponse confirmAlt(String email, ComputerIdentity computerIdentity) throws LicenseServerException {
        return postConfirmation(CONFIRM_ALT_URI, email, computerIdentity);
    }

    public SignupJsonResponse signup(ContactDetails details, ComputerIdentity computerIdentity) throws LicenseServerException {
        return postSignup(SIGNUP_URI, details, computerIdentity);
    }

    public SignupJsonResponse signupAlt(ContactDetails details, ComputerIdentity computerIdentity) throws LicenseServerException {
        return postSignup(SIGNUP_ALT_URI, details, computerIdentity);
    }

    public RequestLicenseResetJsonResponse requestReset(String email, ComputerIdentity computerIdentity) throws LicenseServerException {
        return sendRequest(REQUEST_RESET_URI, RequestLicenseResetJsonResponse.class, computerIdentity.getMachineId(), computerIdentity.getSerial(), email, "4.1.2.1");
    }

    public ConfirmLicenseResetJsonResponse confirmReset(String licenseKey, String requestId, ComputerIdentity computerIdentity) throws LicenseServerException {
        return sendRequest(CONFIRM_RESET_URI, ConfirmLicenseResetJsonResponse.class, computerIdentity.getMachineId(), computerIdentity.getSerial(), licenseKey, requestId, "4.1.2.1");
    }

    /**
     * The parameter shadows the constant of the same name, so signupAlt really posts to
     * SIGNUP_ALT_URI. Names go through trimToEmpty, turning null into an empty string. The email
     * is not trimmed: a null email makes replace throw in sendRequest, which then reports it as
     * LicenseServerException.
     */
    private SignupJsonResponse postSignup(URI SIGNUP_URI, ContactDetails details, ComputerIdentity computerIdentity) throws LicenseServerException {
        return sendRequest(
                SIGNUP_URI,
                SignupJsonResponse.class,
                details.getEmail(),
                StringUtils.trimToEmpty(details.getFirstName()),
                StringUtils.trimToEmpty(details.getLastName()),
                Boolean.toString(details.isOptedIn()),
                computerIdentity.getMachineId(),
                computerIdentity.getSerial(),
                "4.1.2.1",
                Boolean.toString(true)
        );
    }

    /**
     * As in postSignup, the parameter shadows the constant, so confirmAlt's URI is the one used.
     */
    private ConfirmationJsonResponse postConfirmation(URI CONFIRM_URI, String email, ComputerIdentity computerIdentity) throws LicenseServerException {
        return sendRequest(
                CONFIRM_URI,
                ConfirmationJsonResponse.class,
                computerIdentity.getMachineId(),
                computerIdentity.getSerial(),
                email,
                "4.1.2.1"
        );
    }

    public KeyMigrationJsonResponse migrateKey(String key) throws LicenseServerException {
        return sendRequest(
                KEY_MIGRATION_URI,
                KeyMigrationJsonResponse.class,
                key
        );
    }

    // Joins the payload with ';', encodes it and posts it as a JSON form; a null response type skips parsing.
    private static <E> E sendRequest(
            URI requestUri,
            Class<E> reponseType,
            String... payload
    ) throws LicenseServerException {
        try {
            // A ';' inside a field becomes ',' so the joined string still splits into the same
            // number of fields; e.g. fields a;b and c give a,b;c rather than three fields.
            String encodedPayload = TextUtils.encode(Arrays.stream(payload)
                    .map(it -> it.replace(";", ","))
                    .collect(Collectors.joining(";")));
            // The encoded string is wrapped in a Form object and serialised by Gson as the request
            // body.
            String json = new Gson().toJson(new Form(encodedPayload));
            // A new client is built on every call; it prefers HTTP/2 and follows every redirect.
            HttpClient client = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_2)
                    .followRedirects(HttpClient.Redirect.ALWAYS)
                    .connectTimeout(Duration.ofSeconds(TIMEOUT_SECONDS))
                    .build();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(requestUri)
                    .timeout(Duration.ofSeconds(TIMEOUT_SECONDS))
                    .header(StringDecoder.decryptOrExit(""), StringDecoder.decryptOrExit(""))
                    .header(StringDecoder.decryptOrExit(""), StringDecoder.decryptOrExit(""))
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Only exactly 200 counts as success, so 201 or 204 also fail; the message is the
            // status code, e.g. 404.
            if (response.statusCode() != 200) {
                throw new LicenseServerException(String.valueOf(response.statusCode()));
            }
            return reponseType != null ? new Gson().fromJson(response.body(), reponseType) : null;
        } catch (Exception e) {
            // This also catches the status exception thrown above, so callers see only an
            // exception class's simple name as the message, e.g. LicenseServerException rather
            // than 404.
            throw new LicenseServerException(e.getClass().getSimpleName());
        }
    }
}
