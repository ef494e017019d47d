/*
 * Sends licensing requests (signup, email confirmation, license reset, key migration and usage
 * reports) to a remote server as HTTP POSTs and turns the JSON replies into response objects. Each
 * public method picks one endpoint URI and hands an ordered list of string fields to the shared
 * post helper. post packs those fields into one delimited, encoded form string, wraps it in a Form
 * serialized by Gson, and maps any failure to LicenseServerException. The instance holds no state,
 * so calls can be made in any order.
 */
package com.solrirel.ui.dialogs;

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

public final class LicenseServerClient {

    private static final int TIMEOUT_SECONDS = 35;

    /**
     * Every endpoint URI below is this base plus a suffix from decryptOrExit, so all of them are
     * built during class initialization and rely on this field being assigned first.
     */
    public static final String BASE_URL = LocalFileEncryptionUtil.decryptOrExit("");
    public static final URI SIGNUP_ALT_URI = URI.create(LicenseServerClient.BASE_URL + LocalFileEncryptionUtil.decryptOrExit(""));
    public static final URI RESEND_CONFIRM_URI = URI.create(LicenseServerClient.BASE_URL + LocalFileEncryptionUtil.decryptOrExit(""));
    public static final URI SIGNUP_URI = URI.create(LicenseServerClient.BASE_URL + LocalFileEncryptionUtil.decryptOrExit(""));
    public static final URI CONFIRM_URI = URI.create(LicenseServerClient.BASE_URL + LocalFileEncryptionUtil.decryptOrExit(""));

    public static final URI MIGRATE_KEY_URI = URI.create(LicenseServerClient.BASE_URL + LocalFileEncryptionUtil.decryptOrExit(""));
    public static final URI REQUEST_LICENSE_RESET_URI = URI.create(LicenseServerClient.BASE_URL + LocalFileEncryptionUtil.decryptOrExit(""));
    public static final URI CONFIRM_LICENSE_RESET_URI = URI.create(LicenseServerClient.BASE_URL + LocalFileEncryptionUtil.decryptOrExit(""));

    public static final URI USAGE_REPORT_URI = URI.create(LicenseServerClient.BASE_URL + LocalFileEncryptionUtil.decryptOrExit(""));

    public LicenseServerClient() {
    }

    /**
     * Sends all counters as one field of key:count pairs joined by '|'; e.g. counters A=3 and B=1
     * give "A:3|B:1", in the map's iteration order, and an empty map sends an empty string.
     * Passing no response class means the reply body is ignored.
     */
    public void reportUsage(final Map<Feature, AtomicInteger> features) throws LicenseServerException {
        final String data = features.entrySet().stream()
                .map(e -> e.getKey() + ":" + e.getValue().get())
                .collect(Collectors.joining("|"));

        post(LicenseServerClient.USAGE_REPORT_URI, null, data);
    }

    /**
     * Shares confirmRequest with resendConfirmation, so the two differ only in endpoint and in
     * whether the third field is a code or an email.
     */
    public ConfirmationJsonResponse confirm(final String code, final ComputerIdentity identity) throws LicenseServerException {
        return this.confirmRequest(LicenseServerClient.CONFIRM_URI, code, identity);
    }

    public ConfirmationJsonResponse resendConfirmation(final String contactEmail, final ComputerIdentity identity) throws LicenseServerException {
        return this.confirmRequest(LicenseServerClient.RESEND_CONFIRM_URI, contactEmail, identity);
    }

    public SignupJsonResponse signup(final ContactDetails cd, final ComputerIdentity identity) throws LicenseServerException {
        return this.signupRequest(LicenseServerClient.SIGNUP_URI, cd, identity);
    }

    public SignupJsonResponse signupAlt(final ContactDetails cd, final ComputerIdentity identity) throws LicenseServerException {
        return this.signupRequest(LicenseServerClient.SIGNUP_ALT_URI, cd, identity);
    }

    public RequestLicenseResetJsonResponse requestLicenseReset(final String email, final ComputerIdentity identity)
            throws LicenseServerException {
        return LicenseServerClient.post(
                LicenseServerClient.REQUEST_LICENSE_RESET_URI,
                RequestLicenseResetJsonResponse.class,
                identity.getComputerId(),
                identity.getSystemId(),
                email,
                "4.1.2.1");
    }

    /**
     * Same layout as requestLicenseReset, with the code inserted after the email.
     */
    public ConfirmLicenseResetJsonResponse confirmLicenseReset(final String email,
            final String code, final ComputerIdentity identity)
            throws LicenseServerException {
        return LicenseServerClient.post(LicenseServerClient.CONFIRM_LICENSE_RESET_URI,
                ConfirmLicenseResetJsonResponse.class,
                identity.getComputerId(),
                identity.getSystemId(),
                email,
                code,
                "4.1.2.1");
    }

    private SignupJsonResponse signupRequest(final URI signupUri,
            final ContactDetails cd,
            final ComputerIdentity identity)
            throws LicenseServerException {
        return LicenseServerClient.post(signupUri, SignupJsonResponse.class,
                cd.getEmail(),
                StringUtils.trimToEmpty(cd.getFirstName()),
                StringUtils.trimToEmpty(cd.getLastName()),
                Boolean.toString(cd.isOptedIn()),
                identity.getComputerId(),
                identity.getSystemId(),
                "4.1.2.1",
                Boolean.toString(true));
    }

    private ConfirmationJsonResponse confirmRequest(final URI requestUri, final String code,
            final ComputerIdentity identity)
            throws LicenseServerException {
        return LicenseServerClient.post(requestUri, ConfirmationJsonResponse.class,
                identity.getComputerId(),
                identity.getSystemId(),
                code, "4.1.2.1");
    }

    public KeyMigrationJsonResponse migrateKey(final String licenseKey) throws LicenseServerException {
        return LicenseServerClient.post(LicenseServerClient.MIGRATE_KEY_URI, KeyMigrationJsonResponse.class, licenseKey);
    }

    // Joins the values with ';' into an encoded form, posts it as JSON and parses the reply into clazz
    private static <E> E post(final URI uri, final Class<E> clazz, final String... values) throws LicenseServerException {
        try {
            // Each ';' inside a value becomes ',' so the ';' join stays an unambiguous separator;
            // e.g. values "a;b" and "c" become "a,b;c" before encoding.
            final String formParams = TextUtils.encodeFormValues(Arrays.stream(values)
                    .map(s -> s.replace(";", ","))
                    .collect(Collectors.joining(";")));
            final Gson gson = new Gson();
            final String request = gson.toJson(new Form(formParams));

            // A new client is built per call, using HTTP/2, following every redirect and allowing
            // 35 seconds both to connect and for the whole request.
            final HttpResponse<String> response = HttpClient
                    .newBuilder()
                    .version(HttpClient.Version.HTTP_2)
                    .followRedirects(HttpClient.Redirect.ALWAYS)
                    .connectTimeout(Duration.ofSeconds(LicenseServerClient.TIMEOUT_SECONDS))
                    .build()
                    .send(HttpRequest.newBuilder()
                            .uri(uri)
                            .timeout(Duration.ofSeconds(LicenseServerClient.TIMEOUT_SECONDS))
                            .header(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""))
                            .header(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""))
                            .POST(HttpRequest.BodyPublishers.ofString(request)).build(),
                            HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                throw new LicenseServerException(response.statusCode() + "");
            }

            // A null clazz means the caller wants no parsed result, as in reportUsage.
            return (clazz != null) ? gson.fromJson(response.body(), clazz) : null;
        } catch (final Exception e) {
            // Any exception in the block, including timeouts and JSON parse errors, is rethrown as
            // LicenseServerException carrying only the exception's simple class name.
            throw new LicenseServerException(e.getClass().getSimpleName());
        }
    }
}
