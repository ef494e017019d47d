/*
 * Holds the data of one license as a License2 value. Lombok generates a getter for every field, no
 * setters, a public no-argument constructor and an all-arguments constructor. The nested builder
 * gathers values through chained with-calls, and its build method passes them to the all-arguments
 * constructor, so a record exposes no way to change its fields once built.
 */
package com.solrirel.activation.report;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.services.LicenseEdition;
import com.solrirel.licensing.model.LicenseType;

import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Setter(AccessLevel.NONE)
@AllArgsConstructor
@SuppressWarnings("java:S107")
public final class LicenseRecord implements License2 {

    private String licenseKey;

    private String product;

    private String customerName;

    private String contactEmail;

    private LicenseType licenseType;

    private LicenseEdition fallbackLicense;

    /**
     * The primitive flags default to false when unset, while the wrapper fields below, such as
     * seatCount and priority, stay null.
     */
    private boolean valid;

    private boolean expired;

    private boolean trial;

    private boolean perpetual;

    private boolean offline;

    private ITranslationKey statusKey;

    private boolean revoked;

    /**
     * These timestamps are LocalDateTime values, so they carry no zone or offset.
     */
    private LocalDateTime issuedAt;

    private LocalDateTime expiresAt;
    
    private LocalDateTime graceUntil;

    private String orderId;

    private String reference;

    private LocalDateTime lastCheckedAt;
    
    /**
     * Integer rather than int, so an absent seat count stays distinct from zero.
     */
    private Integer seatCount;

    private Integer maxUsers;

    private Boolean priority;

    private String signature;


	/**
	 * Each with-call overwrites one field and returns the same builder for chaining, so when a
	 * field is set twice the last value wins.
	 */
	public static class LicenseRecordBuilder {


		 /**
		  * Mirrors the record's fields one to one; any field added to the record needs a copy here
		  * and a place in build.
		  */
		 private String licenseKey;

	        private String product;

	        private String customerName;

	        private String contactEmail;

	        private LicenseType licenseType;

	        private LicenseEdition fallbackLicense;

	        /**
	         * An explicit false matches both the Java default and the state of a record made with
	         * the no-argument constructor.
	         */
	        private boolean valid = false;

	        private boolean expired = false;

	        private boolean trial = false;

	        private boolean perpetual = false;

	        private boolean offline = false;

	        private ITranslationKey statusKey;

	        private boolean revoked = false;

	        private LocalDateTime issuedAt;

	        private LocalDateTime expiresAt;
	        
	        private LocalDateTime graceUntil;

	        private String orderId;

	        private String reference;

	        private LocalDateTime lastCheckedAt;
	        
	        private Integer seatCount;

	        private Integer maxUsers;

	        private Boolean priority;

	        private String signature;

	        /**
	         * No validation happens here: null or empty keys pass through unchanged, as the stub
	         * provider's empty key shows.
	         */
	        public LicenseRecordBuilder withLicenseKey(String licenseKey) {
	            this.licenseKey = licenseKey;
	            return this;
	        }

	        public LicenseRecordBuilder withProduct(String product) {
	            this.product = product;
	            return this;
	        }

	        public LicenseRecordBuilder withCustomerName(String customerName) {
	            this.customerName = customerName;
	            return this;
	        }

	        public LicenseRecordBuilder withContactEmail(String contactEmail) {
	            this.contactEmail = contactEmail;
	            return this;
	        }

	        public LicenseRecordBuilder withLicenseType(LicenseType licenseType) {
	            this.licenseType = licenseType;
	            return this;
	        }

	        public LicenseRecordBuilder withFallbackLicense(LicenseEdition fallbackLicense) {
	            this.fallbackLicense = fallbackLicense;
	            return this;
	        }

	        public LicenseRecordBuilder withValid(boolean valid) {
	            this.valid = valid;
	            return this;
	        }

	        public LicenseRecordBuilder withExpired(boolean expired) {
	            this.expired = expired;
	            return this;
	        }

	        public LicenseRecordBuilder withTrial(boolean trial) {
	            this.trial = trial;
	            return this;
	        }

	        public LicenseRecordBuilder withPerpetual(boolean perpetual) {
	            this.perpetual = perpetual;
	            return this;
	        }

	        public LicenseRecordBuilder withOffline(boolean offline) {
	            this.offline = offline;
	            return this;
	        }

	        public LicenseRecordBuilder withStatusKey(ITranslationKey statusKey) {
	            this.statusKey = statusKey;
	            return this;
	        }

	        public LicenseRecordBuilder withRevoked(boolean revoked) {
	            this.revoked = revoked;
	            return this;
	        }

	        public LicenseRecordBuilder withIssuedAt(LocalDateTime issuedAt) {
	            this.issuedAt = issuedAt;
	            return this;
	        }

	        public LicenseRecordBuilder withExpiresAt(LocalDateTime expiresAt) {
	            this.expiresAt = expiresAt;
	            return this;
	        }

	        public LicenseRecordBuilder withGraceUntil(LocalDateTime graceUntil) {
	            this.graceUntil = graceUntil;
	            return this;
	        }

	        public LicenseRecordBuilder withOrderId(String orderId) {
	            this.orderId = orderId;
	            return this;
	        }

	        public LicenseRecordBuilder withReference(String reference) {
	            this.reference = reference;
	            return this;
	        }

	        public LicenseRecordBuilder withLastCheckedAt(LocalDateTime lastCheckedAt) {
	            this.lastCheckedAt = lastCheckedAt;
	            return this;
	        }

	        /**
	         * Accepts null, which leaves the seat count unset on the built record.
	         */
	        public LicenseRecordBuilder withSeatCount(Integer value) {
	            this.seatCount = value;
	            return this;
	        }
	        
	        public LicenseRecordBuilder withMaxUsers(Integer maxUsers) {
	            this.maxUsers = maxUsers;
	            return this;
	        }

	        public LicenseRecordBuilder withPriority(Boolean priority) {
	            this.priority = priority;
	            return this;
	        }

	        public LicenseRecordBuilder withSignature(String signature) {
	            this.signature = signature;
	            return this;
	        }

	        /**
	         * Arguments go in field declaration order, licenseKey first and signature last;
	         * swapping two of the same type, such as orderId and reference, would still compile
	         * but store each in the other's field. The builder keeps its values, so calling build
	         * twice gives two separate records with the same contents.
	         */
	        public LicenseRecord build() {
	            return new LicenseRecord(
	                    this.licenseKey,
	                    this.product,
	                    this.customerName,
	                    this.contactEmail,
	                    this.licenseType,
	                    this.fallbackLicense,
	                    this.valid,
	                    this.expired,
	                    this.trial,
	                    this.perpetual,
	                    this.offline,
	                    this.statusKey,
	                    this.revoked,
	                    this.issuedAt,
	                    this.expiresAt,
	                    this.graceUntil,
	                    this.orderId,
	                    this.reference,
	                    this.lastCheckedAt,
	                    this.seatCount,
	                    this.maxUsers,
	                    this.priority,
	                    this.signature);
	        }
				
	}
	
}
