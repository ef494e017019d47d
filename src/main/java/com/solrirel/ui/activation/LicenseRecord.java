package com.solrirel.ui.activation;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseManager;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Builder(setterPrefix = "set")
@Getter
public final class LicenseRecord implements License2 {

    private String productId;
    private String productName;
    private String licenseType;
    private String licenseeName;
    private String title;
    private String licenseId;

    private LicenseManager.LicenseStatus licenseState;
    private LicenseManager.LicenseEdition licenseTier;
    @Builder.Default
    private boolean trial = false;
    @Builder.Default
    private boolean expired = false;
    @Builder.Default
    private boolean valid = false;
    @Builder.Default
    private boolean floating = false;
    @Builder.Default
    private boolean subscription = false;
    private ITranslationKey message;
    @Builder.Default
    private boolean gracePeriod = false;
    @Builder.Default
    private boolean retryable = false;
    private LocalDateTime issuedAt;
    private LocalDateTime expiresAt;
    private LocalDateTime maintenanceEndsAt;

    private String activationCode;
    private String machineId;
    private LocalDateTime lastCheckedAt;

    private Integer seatCount;
    private Integer maxSeats;

    private Boolean priority;

    @Getter
    private String notes;

}
