/*
 * License data holder implementing License2. Lombok generates getters, a builder, and no-argument
 * and all-argument constructors but no setters, so fields are set only at construction.
 */
package com.solrirel.analysis.integrity.license;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.services.LicenseEdition;
import com.solrirel.licensing.model.LicenseTier;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class LicenseRecord implements License2 {
	private String licenseKey;
	private String productName;
	private String customerName;
	private String customerEmail;
	private LicenseTier licenseTier;
	private LicenseEdition licenseEdition;
	private boolean perpetual;
	private boolean offlineAllowed;

	private boolean trial;
	private boolean expired;
	private boolean suspended;
	/**
	 * Status is kept as a translation key, not as ready-made text.
	 */
	private ITranslationKey statusMessage;

	private boolean verified;
	private LocalDateTime issuedAt;
	private LocalDateTime expiresAt;
	private LocalDateTime maintenanceEndsAt;
	private String machineId;
	private String activationToken;
	private LocalDateTime lastCheckedAt;
	/**
	 * Boxed Integer and Boolean fields may be null when never set, unlike the primitive flags,
	 * which default to false.
	 */
	private Integer maxSeats;
	private Integer usedSeats;
	private Boolean autoRenew;
	private String notes;
}
