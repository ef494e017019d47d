/*
 * Holds one license's details as a value object whose getters and two constructors Lombok
 * generates from the fields below. The nested Builder gathers values through chained setters and
 * hands them all to the all-arguments constructor in build. The class has no setters of its own,
 * so callers fix its values either through that constructor or through the Builder.
 */
package com.solrirel.analysis.binarycheck;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.services.LicenseEdition;
import com.solrirel.licensing.services.LicenseType;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Lombok makes a getter for every field, a no-argument constructor that leaves every field at its
 * Java default, and one constructor whose parameters follow the fields in declaration order.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public final class LicenseDetails implements License2 {
	private String licenseKey;
	private String customerName;
	private String productName;
	private String productVersion;
	private LicenseType licenseType;
	private LicenseEdition licenseTier;
	/**
	 * These primitive flags are false unless set, so their getters can never return null.
	 */
	private boolean trial, offline, perpetual;
	private boolean active, revoked;
	private ITranslationKey statusKey;
	private boolean autoRenew;
	private LocalDateTime issuedAt;
	private LocalDateTime expiresAt;
	private LocalDateTime lastCheckedAt;
	private String machineId;
	private String activationCode;
	private LocalDateTime supportUntil;
	/**
	 * The boxed Integer and Boolean fields stay null when never set, so readers of their getters
	 * must handle null as well as 0 or false.
	 */
	private Integer maxUsers, maxDevices;
	private Boolean enterprise;
	private String notes;

	/**
	 * Mirrors every field of LicenseDetails so a caller can set only some of them before building;
	 * build runs no checks, so any field may be left null or false.
	 */
	public static class Builder {
		private String licenseKey;
		private String customerName;
		private String productName;
		private String productVersion;
		private LicenseType licenseType;
		private LicenseEdition licenseTier;

		/**
		 * These explicit false values match Java's default for boolean fields, so an unset flag
		 * builds as false.
		 */
		private boolean trial = false;
		private boolean offline = false;
		private boolean perpetual = false;

		private boolean active = false;
		private boolean revoked = false;

		private ITranslationKey statusKey;

		private boolean autoRenew = false;

		private LocalDateTime issuedAt;
		private LocalDateTime expiresAt;
		private LocalDateTime lastCheckedAt;

		private String machineId;
		private String activationCode;

		private LocalDateTime supportUntil;

		private Integer maxUsers;
		private Integer maxDevices;
		private Boolean enterprise;

		private String notes;

		/**
		 * Each setter stores its argument unchecked and returns this, so calls can chain, and a
		 * later call to the same setter overwrites the earlier value.
		 */
		public LicenseDetails.Builder setLicenseKey(String licenseKey) {
			this.licenseKey = licenseKey;
			return this;
		}

		public LicenseDetails.Builder setCustomerName(String customerName) {
			this.customerName = customerName;
			return this;
		}

		public LicenseDetails.Builder setProductName(String productName) {
			this.productName = productName;
			return this;
		}

		public LicenseDetails.Builder setProductVersion(String productVersion) {
			this.productVersion = productVersion;
			return this;
		}

		public LicenseDetails.Builder setLicenseType(LicenseType licenseType) {
			this.licenseType = licenseType;
			return this;
		}

		public LicenseDetails.Builder setLicenseTier(LicenseEdition licenseTier) {
			this.licenseTier = licenseTier;
			return this;
		}

		public LicenseDetails.Builder setTrial(boolean trial) {
			this.trial = trial;
			return this;
		}

		public LicenseDetails.Builder setOffline(boolean offline) {
			this.offline = offline;
			return this;
		}

		public LicenseDetails.Builder setPerpetual(boolean perpetual) {
			this.perpetual = perpetual;
			return this;
		}

		public LicenseDetails.Builder setActive(boolean active) {
			this.active = active;
			return this;
		}

		public LicenseDetails.Builder setRevoked(boolean revoked) {
			this.revoked = revoked;
			return this;
		}

		public LicenseDetails.Builder setStatusKey(ITranslationKey statusKey) {
			this.statusKey = statusKey;
			return this;
		}

		public LicenseDetails.Builder setAutoRenew(boolean autoRenew) {
			this.autoRenew = autoRenew;
			return this;
		}

		public LicenseDetails.Builder setIssuedAt(LocalDateTime issuedAt) {
			this.issuedAt = issuedAt;
			return this;
		}

		public LicenseDetails.Builder setExpiresAt(LocalDateTime expiresAt) {
			this.expiresAt = expiresAt;
			return this;
		}

		public LicenseDetails.Builder setLastCheckedAt(LocalDateTime lastCheckedAt) {
			this.lastCheckedAt = lastCheckedAt;
			return this;
		}

		public LicenseDetails.Builder setMachineId(String machineId) {
			this.machineId = machineId;
			return this;
		}

		public LicenseDetails.Builder setActivationCode(String activationCode) {
			this.activationCode = activationCode;
			return this;
		}

		public LicenseDetails.Builder setSupportUntil(LocalDateTime supportUntil) {
			this.supportUntil = supportUntil;
			return this;
		}

		/**
		 * Passing null here, or never calling it, leaves maxUsers null in the built object rather
		 * than 0.
		 */
		public LicenseDetails.Builder setMaxUsers(Integer maxUsers) {
			this.maxUsers = maxUsers;
			return this;
		}

		public LicenseDetails.Builder setMaxDevices(Integer maxDevices) {
			this.maxDevices = maxDevices;
			return this;
		}

		public LicenseDetails.Builder setEnterprise(Boolean enterprise) {
			this.enterprise = enterprise;
			return this;
		}

		public LicenseDetails.Builder setNotes(String notes) {
			this.notes = notes;
			return this;
		}

		/**
		 * Arguments pass by position into the Lombok constructor, so they must follow the field
		 * order above; reordering fields would swap same-typed values such as trial and offline
		 * without any compile error. Each call returns a new instance, so one Builder can be
		 * reused to build several.
		 */
		public LicenseDetails build() {
			return new LicenseDetails(licenseKey, customerName, productName, productVersion, licenseType, licenseTier,
					trial, offline, perpetual, active, revoked, statusKey, autoRenew, issuedAt, expiresAt, lastCheckedAt,
					machineId, activationCode, supportUntil, maxUsers, maxDevices, enterprise, notes);
		}
	}
}
