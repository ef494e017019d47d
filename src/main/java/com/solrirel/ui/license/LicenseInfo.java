/*
 * Holds license metadata that is exposed only through Lombok getters. It is created with the
 * no-argument constructor, the all-arguments constructor in field-declaration order, or a builder
 * whose methods carry a set prefix, such as setLicenseKey. No setters are generated, so shown code
 * never changes values after construction.
 */
package com.solrirel.ui.license;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.services.LicenseEdition;
import com.solrirel.licensing.model.LicenseTier;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/** Pure data class representing license metadata. */
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Builder(setterPrefix = "set")
public final class LicenseInfo implements License2 {
    private String licenseKey;
    private String customerName;
    private String productCode;
    private String productVersion;
    private LicenseTier tier;
    private LicenseEdition parent;

    /**
     * With Builder.Default the builder uses the false initializer when a flag is not set, and the
     * no-argument constructor also leaves these primitives false.
     */
    @Builder.Default
    private boolean trial = false;
    @Builder.Default
    private boolean offline = false;
    @Builder.Default
    private boolean expired = false;
    @Builder.Default
    private boolean floating = false;
    @Builder.Default
    private boolean revoked = false;

    private ITranslationKey statusMessage;
    @Builder.Default
    private boolean signed = false;

    private LocalDateTime issuedAt;
    private LocalDateTime expiresAt;
    private LocalDateTime renewBy;

    private String hostId;
    private String owner;
    private LocalDateTime lastCheck;

    /**
     * The boxed types can be null when not supplied, unlike the primitive flags, which are always
     * true or false.
     */
    private Integer seatCount;
    private Integer maxSeats;
    private Boolean autoRenew;

    private String comment;
}
