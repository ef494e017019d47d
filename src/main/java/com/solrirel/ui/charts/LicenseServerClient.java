/*
 * Sends licensing requests (signup, email confirmation, license reset, key migration and
 * feature-usage reports) to a remote server over HTTP and maps the JSON replies to response
 * objects. Each public method builds an ordered list of string values and passes it, with a target
 * URI, to postForm. postForm joins the values into one ';'-separated string, wraps it in a Form,
 * serializes that to JSON and POSTs it. The endpoint URIs are built once at class load, and
 * instances hold no state, so calls need no particular order. A non-200 status or any failure
 * during the exchange reaches the caller as a LicenseApiException.
 */
package com.solrirel.ui.charts;

import com.google.gson.Gson;
import com.solrirel.api.server.ComputerIdentity;
import com.solrirel.api.server.ConfirmLicenseResetJsonResponse;
import com.solrirel.api.server.ConfirmationJsonResponse;
import com.solrirel.api.server.ContactDetails;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyMigrationJsonResponse;
import com.solrirel.api.server.RequestLicenseResetJsonResponse;
import com.solrirel.api.server.SignupJsonResponse;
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

/** client delegating to license server */
public final class LicenseServerClient {

    /**
     * postForm uses this value both as the connect timeout and as the per-request timeout.
     */
    private static final int TIMEOUT_SECONDS = 35;
    /**
     * Each endpoint URI below is this prefix with a suffix appended by plain string concatenation,
     * so no separator is added between them.
     */
    public static final String BASE_URL = com.solrirel.common.text.LocalFileEncryptionUtil.decryptOrExit(
            "");
    public static final URI SIGNUP_LEGACY_URI = URI.create(BASE_URL + com.solrirel.common.text.LocalFileEncryptionUtil.decryptOrExit(
            ""));
    public static final URI RESEND_CONFIRMATION_URI = URI.create(BASE_URL + com.solrirel.common.text.LocalFileEncryptionUtil.decryptOrExit(
            ""));
    public static final URI SIGNUP_URI = URI.create(BASE_URL + com.solrirel.common.text.LocalFileEncryptionUtil.decryptOrExit(
            ""));
    public static final URI CONFIRM_URI = URI.create(BASE_URL + com.solrirel.common.text.LocalFileEncryptionUtil.decryptOrExit(
            ""));

    public static final URI KEY_MIGRATION_URI = URI.create(BASE_URL + com.solrirel.common.text.LocalFileEncryptionUtil.decryptOrExit(
            ""));
    public static final URI REQUEST_LICENSE_RESET_URI = URI.create(BASE_URL + com.solrirel.common.text.LocalFileEncryptionUtil.decryptOrExit(
            ""));
    public static final URI CONFIRM_LICENSE_RESET_URI = URI.create(BASE_URL + com.solrirel.common.text.LocalFileEncryptionUtil.decryptOrExit(
            ""));

    public static final URI FEATURE_USAGE_URI = URI.create(BASE_URL + com.solrirel.common.text.LocalFileEncryptionUtil.decryptOrExit(
            ""));

    public void reportFeatureUsage(Map<Feature, AtomicInteger> features)
            throws LicenseApiException {
        // Builds "key:count" pairs joined by '|'. For example, two features counted 3 and 5 give
        // "A:3|B:5", in the map's iteration order. Each counter is read once, so increments made
        // concurrently may or may not be included.
        final String featureString = features.entrySet().stream()
                .map(e -> e.getKey() + ":" + e.getValue().get())
                .collect(Collectors.joining("|"));
        // A null response type makes postForm skip parsing the reply, and the whole report travels
        // as the single form parameter.
        postForm(FEATURE_USAGE_URI, null, featureString);
    }

    /**
     * confirm and resendConfirmation send the same payload and differ only in the target URI.
     */
    public ConfirmationJsonResponse confirm(String email, ComputerIdentity hi)
            throws LicenseApiException {
        return sendConfirmation(CONFIRM_URI, email, hi);
    }

    public ConfirmationJsonResponse resendConfirmation(String email, ComputerIdentity hi)
            throws LicenseApiException {
        return sendConfirmation(RESEND_CONFIRMATION_URI, email, hi);
    }

    /**
     * signup and signupLegacy send identical fields and differ only in the target URI.
     */
    public SignupJsonResponse signup(ContactDetails details, ComputerIdentity hi)
            throws LicenseApiException {
        return sendSignup(SIGNUP_URI, details, hi);
    }

    public SignupJsonResponse signupLegacy(ContactDetails details, ComputerIdentity hi)
            throws LicenseApiException {
        return sendSignup(SIGNUP_LEGACY_URI, details, hi);
    }

    /**
     * Values are sent by position only, without names, so their order here is part of the request
     * format.
     */
    public RequestLicenseResetJsonResponse requestLicenseReset(
            String email, ComputerIdentity hi) throws LicenseApiException {
        return postForm(REQUEST_LICENSE_RESET_URI, RequestLicenseResetJsonResponse.class,
                hi.getMachineId(), hi.getInstallationId(), email,
                "4.1.2.1");
    }

    /**
     * Uses the same layout as requestLicenseReset, with the new key inserted before the fixed
     * trailing value.
     */
    public ConfirmLicenseResetJsonResponse confirmLicenseReset(
            String email, String newLicenseKey, ComputerIdentity hi)
            throws LicenseApiException {
        return postForm(CONFIRM_LICENSE_RESET_URI, ConfirmLicenseResetJsonResponse.class,
                hi.getMachineId(), hi.getInstallationId(), email, newLicenseKey,
                "4.1.2.1");
    }

    private SignupJsonResponse sendSignup(URI where, ContactDetails details, ComputerIdentity hi)
            throws LicenseApiException {
        // The names are trimmed, and null names become empty strings. The email is not, so a null
        // email fails in postForm's replace and surfaces as a LicenseApiException. The opt-in flag
        // and a constant true are sent as the text "true" or "false".
        return postForm(where, SignupJsonResponse.class,
                details.getEmail(), StringUtils.trimToEmpty(details.getFirstName()),
                StringUtils.trimToEmpty(details.getLastName()),
                Boolean.toString(details.isOptedIn()),
                hi.getMachineId(), hi.getInstallationId(),
                "4.1.2.1", Boolean.toString(true));
    }

    private ConfirmationJsonResponse sendConfirmation(URI where, String email, ComputerIdentity hi)
        throws LicenseApiException {
        return postForm(where, ConfirmationJsonResponse.class, 
            hi.getMachineId(), hi.getInstallationId(), email,
            "4.1.2.1");
    }

    /**
     * Sends only the old key, with no machine or installation identity.
     */
    public KeyMigrationJsonResponse migrateKey(String oldLicenseKey)
            throws LicenseApiException {
        return postForm(KEY_MIGRATION_URI, KeyMigrationJsonResponse.class, oldLicenseKey);
    }

    /**
     * When responsDestination is null, a successful call returns null without reading the body.
     */
    private static <E> E postForm(
        URI where, Class<E> responsDestination,  String... parameter)
        throws LicenseApiException {

    try {
        // parameters are joined with ';', so ';' inside a value is replaced by ','
        final String pa = com.solrirel.common.text.TextUtils.encode(
                Arrays.stream(parameter)
                        .map(e -> e.replace(";", ","))
                        .collect(Collectors.joining(";")));
        // The JSON shape is whatever Gson derives from Form's fields.
        final String formJson = new Gson().toJson(new Form(pa));
        // A new client is built on every call. It prefers HTTP/2 and follows every redirect.
        final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2)
                .followRedirects(HttpClient.Redirect.ALWAYS).connectTimeout(Duration.ofSeconds(TIMEOUT_SECONDS))
                .build();
        final HttpRequest request = HttpRequest.newBuilder().uri(where)
                .timeout(Duration.ofSeconds(TIMEOUT_SECONDS))
                .header(com.solrirel.common.text.LocalFileEncryptionUtil.decryptOrExit(
                        ""),
                        com.solrirel.common.text.LocalFileEncryptionUtil.decryptOrExit(
                        ""))
                .header(com.solrirel.common.text.LocalFileEncryptionUtil.decryptOrExit(
                        ""),
                        com.solrirel.common.text.LocalFileEncryptionUtil.decryptOrExit(
                        ""))
                .POST(HttpRequest.BodyPublishers.ofString(formJson)).build();

        // Blocks the calling thread until a response arrives or a timeout expires.
        final HttpResponse<String> response = client.send(request,
                HttpResponse.BodyHandlers.ofString());

        // Only exactly 200 counts as success, so other 2xx codes such as 204 are treated as
        // failures.
        if (response.statusCode() != 200) {
            throw new LicenseApiException(response.statusCode() + "");
        }
        return responsDestination != null
                ? new Gson().fromJson(response.body(), responsDestination)
                : null;
    } catch (Exception e) {
        // This catch also takes the LicenseApiException thrown above for a bad status, so that
        // case is rewrapped and its message becomes "LicenseApiException". Every failure's message
        // is the caught exception's simple class name, for example "HttpTimeoutException" or
        // "NullPointerException".
        throw new LicenseApiException(e.getClass().getSimpleName());
    }
}
}
