/*
 * Sends license-service requests and turns their replies into response objects. Each public method
 * puts its strings in a fixed order: computer identity ids, contact details or hashes, and a fixed
 * version string. It passes them to send, which joins them with ';', encodes the result, wraps it
 * in a Form serialized as JSON and POSTs it to one of the static endpoint URIs. A 200 reply is
 * parsed by Gson into the requested class, and other statuses or exceptions become ApiException.
 * Calls share no state beyond the URIs, which are built once when the class loads.
 */
package com.solrirel.api.report;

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

public final class LicenseApiClient {
    /**
     * Used both as the connection timeout and as the timeout for the whole request.
     */
    private static final int TIMEOUT_SECONDS = 35;
    public static final String baseUrl = LocalFileEncryptionUtil.decryptOrExit("");
    /**
     * Static initializers run in declaration order, so baseUrl must stay declared above every URI
     * that is built by concatenating onto it.
     */
    public static final URI resendSignupUri = URI.create(baseUrl + LocalFileEncryptionUtil.decryptOrExit(""));
    public static final URI resendConfirmUri = URI.create(baseUrl + LocalFileEncryptionUtil.decryptOrExit(""));
    public static final URI signupUri = URI.create(baseUrl + LocalFileEncryptionUtil.decryptOrExit(""));
    public static final URI confirmUri = URI.create(baseUrl + LocalFileEncryptionUtil.decryptOrExit(""));
    public static final URI keyMigrationUri = URI.create(baseUrl + LocalFileEncryptionUtil.decryptOrExit(""));
    public static final URI requestResetUri = URI.create(baseUrl + LocalFileEncryptionUtil.decryptOrExit(""));
    public static final URI confirmResetUri = URI.create(baseUrl + LocalFileEncryptionUtil.decryptOrExit(""));
    public static final URI usageReportUri = URI.create(baseUrl + LocalFileEncryptionUtil.decryptOrExit(""));

    public void reportUsage(final Map<Feature, AtomicInteger> usageData) throws ApiException {
        // Each entry becomes "key:count", joined with '|', so two features with counts 3 and 5
        // give something like "A:3|B:5". Counts are read one by one, so concurrent increments may
        // or may not be included. The null target makes send discard the reply.
        String str = usageData.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue().get()).collect(Collectors.joining("|"));
        send(usageReportUri, null, str);
    }

    /**
     * Shares confirmRequest with resendConfirmation; the two differ only in the endpoint.
     */
    public ConfirmationJsonResponse confirm(String integrityHash, ComputerIdentity identity) throws ApiException {
        return confirmRequest(confirmUri, integrityHash, identity);
    }

    public ConfirmationJsonResponse resendConfirmation(final String integrityHash, final ComputerIdentity computerIdentity) throws ApiException {
        return confirmRequest(resendConfirmUri, integrityHash, computerIdentity);
    }

    /**
     * Shares signupRequest with resendSignup; the two differ only in the endpoint.
     */
    public SignupJsonResponse signup(final ContactDetails contactDetails, final ComputerIdentity computerIdentity) throws ApiException {
        return signupRequest(signupUri, contactDetails, computerIdentity);
    }

    public SignupJsonResponse resendSignup(final ContactDetails contactDetails, final ComputerIdentity computerIdentity) throws ApiException {
        return signupRequest(resendSignupUri, contactDetails, computerIdentity);
    }

    /**
     * The joined message carries no field names, only positions, so the parameter order here must
     * not change.
     */
    public RequestLicenseResetJsonResponse requestReset(final String email, ComputerIdentity identity) throws ApiException {
        return send(
                requestResetUri,
                RequestLicenseResetJsonResponse.class,
                identity.getPrimaryId(),
                identity.getSecondaryId(),
                email,
                "4.1.2.1"
        );
    }

    public ConfirmLicenseResetJsonResponse confirmReset(String integrityHash, String email, ComputerIdentity computerIdentity) throws ApiException {
        return send(
                confirmResetUri,
                ConfirmLicenseResetJsonResponse.class,
                computerIdentity.getPrimaryId(),
                computerIdentity.getSecondaryId(),
                integrityHash,
                email,
                "4.1.2.1"
        );
    }

    /**
     * trimToEmpty turns null names into "". The email is passed unchanged, so a null email fails
     * inside send and surfaces as ApiException.
     */
    private SignupJsonResponse signupRequest(URI uri, final ContactDetails contactDetails, final ComputerIdentity computerIdentity) throws ApiException {
        return send(uri,
                SignupJsonResponse.class,
                contactDetails.getEmail(),
                StringUtils.trimToEmpty(contactDetails.getFirstName()),
                StringUtils.trimToEmpty(contactDetails.getLastName()),
                Boolean.toString(contactDetails.isOptedIn()),
                computerIdentity.getPrimaryId(),
                computerIdentity.getSecondaryId(),
                "4.1.2.1",
                Boolean.toString(true));
    }

    private ConfirmationJsonResponse confirmRequest(URI uri, final String integrityHash, final ComputerIdentity computerIdentity) throws ApiException {
        return send(uri,
                ConfirmationJsonResponse.class,
                computerIdentity.getPrimaryId(),
                computerIdentity.getSecondaryId(),
                integrityHash,
                "4.1.2.1");
    }

    /**
     * The legacy key is the only parameter, so the message is that key with any ';' replaced by
     * ','.
     */
    public KeyMigrationJsonResponse migrateKey(String legacyLicenseKey) throws ApiException {
        return send(keyMigrationUri,
                KeyMigrationJsonResponse.class,
                legacyLicenseKey);
    }

    private static <E> E send(URI uri, Class<E> target, String... parms) throws ApiException {
        try {
            /*
              parameters are joined with ';', so any ';' inside a parameter is replaced with ','
             */
            String message = Arrays.stream(parms).map(s -> s.replace(";", ",")).collect(Collectors.joining(";"));
            // Encoding happens after joining, so the ';' separators are encoded along with the
            // values.
            message = TextUtils.encode(message);
            String body = new Gson().toJson(new Form(message));

            // A fresh client is built on every call, and redirects are followed even across
            // schemes.
            HttpClient httpClient = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_2)
                    .followRedirects(HttpClient.Redirect.ALWAYS)
                    .connectTimeout(Duration.ofSeconds(TIMEOUT_SECONDS))
                    .build();
            HttpRequest.Builder builder = HttpRequest.newBuilder()
                    .uri(uri)
                    .timeout(Duration.ofSeconds(TIMEOUT_SECONDS))
                    .header(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""))
                    .header(LocalFileEncryptionUtil.decryptOrExit(""), LocalFileEncryptionUtil.decryptOrExit(""))
                    .POST(HttpRequest.BodyPublishers.ofString(body));

            HttpResponse<String> response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            // Only exactly 200 counts as success, so for example a 204 leads to ApiException with
            // message "204".
            if (response.statusCode() != 200) {
                throw new ApiException(response.statusCode() + "");
            }
            // A null target skips parsing entirely and the method returns null.
            return target != null ? new Gson().fromJson(response.body(), target) : null;
        } catch (Exception e) {
            // Failures from encoding, networking or parsing are reported only by the exception's
            // simple class name, for example "HttpTimeoutException".
            throw new ApiException(e.getClass().getSimpleName());
        }
    }

}
