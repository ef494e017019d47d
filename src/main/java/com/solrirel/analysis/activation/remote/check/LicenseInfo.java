/*
 * Holds a license's identity, edition, status flags, dates and limits as a read-only data holder
 * that callers assemble through the nested Builder. Lombok's Getter annotation generates one
 * getter per field, and no setters exist on the outer class, so values are fixed once an instance
 * is constructed. The no-args constructor yields an instance whose references are null and whose
 * primitive flags are false. Builder.build() hands every collected value to the all-args
 * constructor in parameter order, which copies each one into its field unchanged.
 */
package com.solrirel.analysis.activation.remote.check;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.services.LicenseEdition;
import com.solrirel.licensing.model.LicenseType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * DTO que encapsula la información de la licencia.
 *
 * El mensaje de estado ({@link #statusMessage}) es una
 * {@link ITranslationKey}, de forma que se pueda traducir.
 */
@Getter
@NoArgsConstructor
public final class LicenseInfo implements License2 {
	private String licenseId;
	private String customerName;
	private String productCode;
	private String edition;
	private LicenseType licenseType;
	private LicenseEdition licenseSource; // Edition that contains the features
											// of this
											// license

	// Info de estado "activa/expirada/trial/offline"
	private boolean perpetual;
	/**
	 * Each status flag is stored exactly as supplied; neither the constructor nor the builder
	 * checks the flags against each other or against the dates below.
	 */
	private boolean expired;
	private boolean offline;
	private boolean trialMode;
	private boolean activated;

	// Mensaje de estado como clave de traducción
	private ITranslationKey statusMessage;

	private boolean inGracePeriod;
	private LocalDateTime issuedAt;
	private LocalDateTime expiresAt;
	private LocalDateTime validUntil;
	private String organization;
	private String contactEmail;
	private LocalDateTime lastCheckedAt;
	/**
	 * These limits are boxed types, so they stay null when never supplied, while the primitive
	 * flags above fall back to false.
	 */
	private Integer maxUsers;
	private Integer gracePeriodDays;
	private Boolean autoRenew;

	private String notes;

	/**
	 * Chained mutable collector: every setter stores its argument and returns this, so calls can
	 * be written in any order, and fields never set keep their defaults. Values are read only when
	 * build() runs, so one builder can produce several instances, and a setter called afterwards
	 * changes only later builds.
	 */
	public static class Builder {
		private String licenseId;
		private String customerName;
		private String productCode;
		private String edition;
		private LicenseType licenseType;
		private LicenseEdition licenseSource;

		/**
		 * The explicit false matches Java's default, so an unset flag builds the same as one set
		 * to false.
		 */
		private boolean perpetual = false;
		private boolean expired = false;
		private boolean offline = false;
		private boolean trialMode = false;
		private boolean activated = false;

		private ITranslationKey statusMessage;

		private boolean inGracePeriod = false;
		private LocalDateTime issuedAt;
		private LocalDateTime expiresAt;
		private LocalDateTime validUntil;
		private String organization;
		private String contactEmail;
		private LocalDateTime lastCheckedAt;
		private Integer maxUsers;
		private Integer gracePeriodDays;
		private Boolean autoRenew;
		private String notes;



		public Builder setLicenseId(String licenseId) {
			this.licenseId = licenseId;
			return this;
		}

		public Builder setCustomerName(String customerName) {
			this.customerName = customerName;
			return this;
		}

		public Builder setProductCode(String productCode) {
			this.productCode = productCode;
			return this;
		}

		public Builder setEdition(String edition) {
			this.edition = edition;
			return this;
		}

		public Builder setLicenseType(LicenseType licenseType) {
			this.licenseType = licenseType;
			return this;
		}

		public Builder setLicenseSource(LicenseEdition licenseSource) {
			this.licenseSource = licenseSource;
			return this;
		}

		public Builder setPerpetual(boolean perpetual) {
			this.perpetual = perpetual;
			return this;
		}

		public Builder setExpired(boolean expired) {
			this.expired = expired;
			return this;
		}

		public Builder setOffline(boolean offline) {
			this.offline = offline;
			return this;
		}

		public Builder setTrialMode(boolean trialMode) {
			this.trialMode = trialMode;
			return this;
		}

		public Builder setActivated(boolean activated) {
			this.activated = activated;
			return this;
		}

		public Builder setStatusMessage(ITranslationKey statusMessage) {
			this.statusMessage = statusMessage;
			return this;
		}

		public Builder setInGracePeriod(boolean inGracePeriod) {
			this.inGracePeriod = inGracePeriod;
			return this;
		}

		public Builder setIssuedAt(LocalDateTime issuedAt) {
			this.issuedAt = issuedAt;
			return this;
		}

		public Builder setExpiresAt(LocalDateTime expiresAt) {
			this.expiresAt = expiresAt;
			return this;
		}

		public Builder setValidUntil(LocalDateTime validUntil) {
			this.validUntil = validUntil;
			return this;
		}

		public Builder setOrganization(String organization) {
			this.organization = organization;
			return this;
		}

		public Builder setContactEmail(String contactEmail) {
			this.contactEmail = contactEmail;
			return this;
		}

		public Builder setLastCheckedAt(LocalDateTime lastCheckedAt) {
			this.lastCheckedAt = lastCheckedAt;
			return this;
		}

		public Builder setMaxUsers(Integer maxUsers) {
			this.maxUsers = maxUsers;
			return this;
		}

		public Builder setGracePeriodDays(Integer gracePeriodDays) {
			this.gracePeriodDays = gracePeriodDays;
			return this;
		}

		public Builder setAutoRenew(Boolean autoRenew) {
			this.autoRenew = autoRenew;
			return this;
		}

		public Builder setNotes(String notes) {
			this.notes = notes;
			return this;
		}





		/**
		 * Arguments must line up with the constructor's parameter order. Many neighbouring
		 * parameters share a type (several Strings, five booleans in a row, three LocalDateTimes),
		 * so swapping two of them still compiles and silently stores values in the wrong fields.
		 * Adding a field means updating the builder field, its setter, this call and the
		 * constructor together.
		 */
		public LicenseInfo build() {
			return new LicenseInfo(licenseId, customerName, productCode, edition,
					licenseType, licenseSource, perpetual, expired, offline,
					trialMode, activated, statusMessage, inGracePeriod, issuedAt,
					expiresAt, validUntil, organization, contactEmail,
					lastCheckedAt, maxUsers, gracePeriodDays, autoRenew, notes);
		}
	}

	/**
	 * Assigns each argument directly with no null checks or validation, so any null passed here,
	 * for example a missing licenseType, is simply returned later by its getter.
	 */
	public LicenseInfo(String licenseId, String customerName, String productCode, String edition, LicenseType licenseType, LicenseEdition licenseSource, boolean perpetual, boolean expired, boolean offline, boolean trialMode, boolean activated, ITranslationKey statusMessage, boolean inGracePeriod, LocalDateTime issuedAt, LocalDateTime expiresAt, LocalDateTime validUntil, String organization, String contactEmail, LocalDateTime lastCheckedAt, Integer maxUsers, Integer gracePeriodDays, Boolean autoRenew, String notes) {
		this.licenseId = licenseId;
		this.customerName = customerName;
		this.productCode = productCode;
		this.edition = edition;
		this.licenseType = licenseType;
		this.licenseSource = licenseSource;
		this.perpetual = perpetual;
		this.expired = expired;
		this.offline = offline;
		this.trialMode = trialMode;
		this.activated = activated;
		this.statusMessage = statusMessage;
		this.inGracePeriod = inGracePeriod;
		this.issuedAt = issuedAt;
		this.expiresAt = expiresAt;
		this.validUntil = validUntil;
		this.organization = organization;
		this.contactEmail = contactEmail;
		this.lastCheckedAt = lastCheckedAt;
		this.maxUsers = maxUsers;
		this.gracePeriodDays = gracePeriodDays;
		this.autoRenew = autoRenew;
		this.notes = notes;
	}
}
