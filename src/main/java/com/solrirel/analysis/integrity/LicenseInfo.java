/*
 * Holds one license's attributes: key, customer, tier and edition, feature flags, dates,
 * identifiers and seat limits. Lombok makes the fields private and adds getters, a builder and
 * no-arg and all-args constructors. There are no setters, so values come only from the
 * constructors or the builder.
 */
package com.solrirel.analysis.integrity;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.services.LicenseEdition;
import com.solrirel.licensing.model.LicenseTier;

import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Builder
public final class LicenseInfo implements License2 {

    String productKey;

    String customerName;
    String customerEmail;
    String companyName;

    LicenseTier licenseTier;
    LicenseEdition licenseAddon;

    /**
     * Fields not set on the builder stay false here, or null for the object fields.
     */
    boolean allowExport;
    boolean allowImport;
    boolean allowPrint;
    boolean allowCloud;
    boolean allowSync;

    ITranslationKey messageKey;
    boolean trial;

    // ---- Dates ----
    LocalDateTime issuedAt;
    LocalDateTime expiresAt;
    LocalDateTime supportUntil;

    String serialNumber;
    String licenseHash;

    LocalDateTime lastCheckedAt;

    /**
     * Boxed types here can be null, unlike the primitive flags above.
     */
    Integer seatCount;
    Integer maxUsers;
    Boolean priority;

    String notes;
}
