/*
 * Sends licensing requests (signup, confirmation, key migration, license reset and usage reports)
 * to a remote server as HTTP POSTs. Each public method picks one of the static URIs and passes an
 * ordered list of string fields to the shared post helper. post joins the fields with ';',
 * encrypts the result, wraps it in a Form serialized by Gson, sends it, and maps the JSON reply
 * onto the requested response class. Every failure reaches callers as LicenseException, and the
 * order of fields in each call is the order the server receives them.
 */
package com.solrirel.api.model;

import com.google.gson.Gson;
import com.solrirel.api.server.ConfirmLicenseResetJsonResponse;
import com.solrirel.api.server.ConfirmationJsonResponse;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyMigrationJsonResponse;
import com.solrirel.api.server.ProductInfo;
import com.solrirel.api.server.RequestLicenseResetJsonResponse;
import com.solrirel.api.server.SignupJsonResponse;
import com.solrirel.api.server.UserInfo;
import com.solrirel.common.crypto.PayloadEncryptor;
import com.solrirel.common.crypto.StringDecryptor;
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

public final class LicenseClient {

    /**
     * Used both as the connect timeout and as the limit for the whole request.
     */
    private static final int TIMEOUT_SECONDS = 35;

    /**
     * Every URI below is built by appending a decrypted path to this base during class
     * initialization, so a malformed result makes URI.create throw and class loading fail.
     */
    public static final String BASE_URL = StringDecryptor.decryptOrExit("");

    public static final URI SIGNUP_RESEND_URI = URI.create(
            BASE_URL + StringDecryptor.decryptOrExit(""));

    public static final URI CONFIRM_RESEND_URI = URI.create(
            BASE_URL + StringDecryptor.decryptOrExit(""));

    public static final URI SIGNUP_URI = URI.create(
            BASE_URL + StringDecryptor.decryptOrExit(""));

    public static final URI CONFIRMATION_URI = URI.create(
            BASE_URL + StringDecryptor.decryptOrExit(""));

    public static final URI KEY_MIGRATION_URI = URI.create(
            BASE_URL + StringDecryptor.decryptOrExit(""));

    public static final URI LICENSE_RESET_REQUEST_URI = URI.create(
            BASE_URL + StringDecryptor.decryptOrExit(""));

    public static final URI LICENSE_RESET_CONFIRM_URI = URI.create(
            BASE_URL + StringDecryptor.decryptOrExit(""));

    public static final URI USAGE_REPORT_URI = URI.create(
            BASE_URL + StringDecryptor.decryptOrExit(""));

    public void reportUsage(Map<Feature, AtomicInteger> usage) throws LicenseException {
        // Builds one field from the counters, for example {A=3, B=1} becomes "A:3|B:1"; the order
        // follows the map's iteration, and each counter is read separately without being reset.
        var usageString = usage.entrySet().stream()
                .map(key -> key.getKey() + ":" + key.getValue().get())
                .collect(Collectors.joining("|"));
        // A null response class makes post skip parsing the reply and return null.
        post(USAGE_REPORT_URI, null, usageString);
    }

    public ConfirmationJsonResponse confirm(String authorizationCode,
                                            ProductInfo productInfo) throws LicenseException {
        // confirm and resendConfirmation send identical fields and differ only in the endpoint.
        return postConfirmation(CONFIRMATION_URI, authorizationCode, productInfo);
    }

    public ConfirmationJsonResponse resendConfirmation(String authorizationCode,
                                                       ProductInfo productInfo) throws LicenseException {
        return postConfirmation(CONFIRM_RESEND_URI, authorizationCode, productInfo);
    }

    public SignupJsonResponse signup(UserInfo userInfo,
                                     ProductInfo productInfo) throws LicenseException {
        return postSignup(SIGNUP_URI, userInfo, productInfo);
    }

    public SignupJsonResponse resendSignup(UserInfo userInfo,
                                           ProductInfo productInfo) throws LicenseException {
        return postSignup(SIGNUP_RESEND_URI, userInfo, productInfo);
    }

    public RequestLicenseResetJsonResponse requestLicenseReset(String licenseKey, ProductInfo productInfo) throws LicenseException {
        return post(LICENSE_RESET_REQUEST_URI, RequestLicenseResetJsonResponse.class, productInfo.getProductId(), productInfo.getMachineId(), licenseKey, "4.1.2.1");
    }

    public ConfirmLicenseResetJsonResponse confirmLicenseReset(String licenseKey, String tokenValue, ProductInfo productInfo) throws LicenseException {
        return post(LICENSE_RESET_CONFIRM_URI, ConfirmLicenseResetJsonResponse.class, productInfo.getProductId(), productInfo.getMachineId(), licenseKey, tokenValue, "4.1.2.1");
    }

    private SignupJsonResponse postSignup(URI path, UserInfo userInfo, ProductInfo productInfo) throws LicenseException {
        // Names are trimmed and null names become empty, but the email is not; a null email makes
        // the ';' replacement throw, which post turns into a LicenseException. The last field is
        // always "true".
        return post(path, SignupJsonResponse.class, userInfo.getEmail(), StringUtils.trimToEmpty(userInfo.getFirstName()), StringUtils.trimToEmpty(userInfo.getLastName()),
                Boolean.toString(userInfo.isOptedIn()), productInfo.getProductId(), productInfo.getMachineId(), "4.1.2.1",
                Boolean.toString(true));
    }

    private ConfirmationJsonResponse postConfirmation(URI path, String authorizationCode, ProductInfo productInfo) throws LicenseException {
        return post(path, ConfirmationJsonResponse.class, productInfo.getProductId(), productInfo.getMachineId(), authorizationCode, "4.1.2.1");
    }

    public KeyMigrationJsonResponse migrateKey(String key) throws LicenseException {
        // Sends the key as the only field.
        return post(KEY_MIGRATION_URI, KeyMigrationJsonResponse.class, key);
    }

    private static <E> E post(URI path, Class<E> clazz, String... params)
            throws LicenseException {
        // Example: fields "a;b" and "c" become "a,b;c" before encryption.
        try {
            // Values are joined with ';', so a ';' inside a value is replaced by ','
            var data = Arrays.stream(params)
                    .map(key -> key.replace(";", ","))
                    .collect(Collectors.joining(";"));

            // Encryption happens after joining, so the whole field string is encrypted as one
            // payload.
            data = PayloadEncryptor.encrypt(data);

            var form = new Form(data);
            var gson = new Gson();
            var json = gson.toJson(form);

            // A new client is built for every call, and redirects are followed whatever their
            // scheme.
            var client = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_2)
                    .followRedirects(HttpClient.Redirect.ALWAYS)
                    .connectTimeout(Duration.ofSeconds(TIMEOUT_SECONDS))
                    .build();

            var request = HttpRequest.newBuilder()
                    .uri(path)
                    .timeout(Duration.ofSeconds(TIMEOUT_SECONDS))
                    .header(StringDecryptor.decryptOrExit(""), StringDecryptor.decryptOrExit(""))
                    .header(StringDecryptor.decryptOrExit(""), StringDecryptor.decryptOrExit(""))
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();

            var response = client.send(request, HttpResponse.BodyHandlers.ofString());

            // Only status 200 counts as success; other 2xx codes such as 204 are rejected too.
            if (response.statusCode() != 200) {
                throw new LicenseException(response.statusCode() + "");
            }

            if (clazz != null) {
                // The body is parsed as JSON into the requested class.
                return new Gson().fromJson(response.body(), clazz);
            }
            return null;
        } catch (Exception e) {
            // Only the simple class name of the failure is kept as the message; the original
            // exception and its message are not attached.
            throw new LicenseException(e.getClass().getSimpleName());
        }
    }

}
