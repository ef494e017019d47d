/*
 * Holds one license record as a flat value object. Lombok generates a getter for every field, a
 * no-argument constructor that leaves objects null and flags false, and a constructor taking every
 * field in declaration order. The nested Builder collects values one at a time and calls that full
 * constructor from build. There are no setters, so values are fixed once either constructor or the
 * Builder has run.
 */
package com.solrirel.analysis.integrity.verification.binary;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.services.LicenseEdition;
import com.solrirel.licensing.services.LicenseType;

import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * The all-arguments constructor takes its parameters in field declaration order, and build passes
 * them by position. Reordering or inserting a field without updating build either fails to compile
 * or, where neighbouring fields share a type such as the four leading Strings, silently swaps
 * their values.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class LicenseInfo implements License2 {

    /**
     * FieldDefaults makes these fields private but not final, so outside code reads them only
     * through the generated getters.
     */
    String licenseId;
    String productName;
    String customerName;
    String customerEmail;

    LicenseType licenseType;
    LicenseEdition licenseEdition;

    /**
     * These flags are independent primitives with no rules tying them together, so a record can be
     * both trial and perpetual unless the caller prevents it.
     */
    boolean trial;
    boolean offline;
    boolean perpetual;
    boolean floating;
    boolean suspended;
    
    ITranslationKey statusMessage;
    /**
     * Valid is stored exactly as given and is never derived from suspended, expiresAt or any other
     * field in this class.
     */
    boolean valid;

    LocalDateTime issuedAt;
    LocalDateTime expiresAt;
    LocalDateTime lastCheckedAt;

    String machineFingerprint;
    String signature;
    LocalDateTime activatedAt;

    /**
     * These three are boxed, so they can be null, which tells an unset value apart from zero or
     * false. Callers that unbox a getter result must handle null.
     */
    Integer seatCount;
    Integer gracePeriodDays;
    Boolean autoRenew;

    String notes;

    /**
     * Builder keeps its own copy of every field and each setter returns this for chaining. Nothing
     * is validated, so an unset field reaches LicenseInfo as null or false.
     */
    public static class Builder {
        private String licenseId;
        private String productName;
        private String customerName;
        private String customerEmail;
        private LicenseType licenseType;
        private LicenseEdition licenseEdition;
        /**
         * These initialisers equal Java's boolean default, so a builder with no flag calls yields
         * the same flags as the no-argument constructor.
         */
        private boolean trial = false;
        private boolean offline = false;
        private boolean perpetual = false;
        private boolean floating = false;
        private boolean suspended = false;
        private ITranslationKey statusMessage;
        private boolean valid = false;
        private LocalDateTime issuedAt;
        private LocalDateTime expiresAt;
        private LocalDateTime lastCheckedAt;
        private String machineFingerprint;
        private String signature;
        private LocalDateTime activatedAt;
        private Integer seatCount;
        private Integer gracePeriodDays;
        private Boolean autoRenew;
        private String notes;

        public Builder licenseId(String licenseId) {
            this.licenseId = licenseId;
            return this;
        }

        public Builder productName(String productName) {
            this.productName = productName;
            return this;
        }

        public Builder customerName(String customerName) {
            this.customerName = customerName;
            return this;
        }

        public Builder customerEmail(String customerEmail) {
            this.customerEmail = customerEmail;
            return this;
        }

        public Builder licenseType(LicenseType licenseType) {
            this.licenseType = licenseType;
            return this;
        }

        public Builder licenseEdition(LicenseEdition licenseEdition) {
            this.licenseEdition = licenseEdition;
            return this;
        }

        public Builder trial(boolean trial) {
            this.trial = trial;
            return this;
        }

        public Builder offline(boolean offline) {
            this.offline = offline;
            return this;
        }

        public Builder perpetual(boolean perpetual) {
            this.perpetual = perpetual;
            return this;
        }

        public Builder floating(boolean floating) {
            this.floating = floating;
            return this;
        }

        public Builder suspended(boolean suspended) {
            this.suspended = suspended;
            return this;
        }

        public Builder statusMessage(ITranslationKey statusMessage) {
            this.statusMessage = statusMessage;
            return this;
        }

        public Builder valid(boolean valid) {
            this.valid = valid;
            return this;
        }

        public Builder issuedAt(LocalDateTime issuedAt) {
            this.issuedAt = issuedAt;
            return this;
        }

        public Builder expiresAt(LocalDateTime expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public Builder lastCheckedAt(LocalDateTime lastCheckedAt) {
            this.lastCheckedAt = lastCheckedAt;
            return this;
        }

        public Builder machineFingerprint(String machineFingerprint) {
            this.machineFingerprint = machineFingerprint;
            return this;
        }

        public Builder signature(String signature) {
            this.signature = signature;
            return this;
        }

        public Builder activatedAt(LocalDateTime activatedAt) {
            this.activatedAt = activatedAt;
            return this;
        }

        public Builder seatCount(Integer seatCount) {
            this.seatCount = seatCount;
            return this;
        }

        public Builder gracePeriodDays(Integer gracePeriodDays) {
            this.gracePeriodDays = gracePeriodDays;
            return this;
        }

        public Builder autoRenew(Boolean autoRenew) {
            this.autoRenew = autoRenew;
            return this;
        }

        public Builder notes(String notes) {
            this.notes = notes;
            return this;
        }

        /**
         * Each call creates a new instance from the builder's current values without resetting
         * them. One builder can therefore produce several licenses that share every field not
         * changed between calls.
         */
        public LicenseInfo build() {
            return new LicenseInfo(licenseId, productName, customerName, customerEmail,
                    licenseType, licenseEdition, trial, offline, perpetual,
                    floating, suspended, statusMessage, valid, issuedAt,
                    expiresAt, lastCheckedAt, machineFingerprint, signature, activatedAt,
                    seatCount, gracePeriodDays, autoRenew, notes);
        }
    }
}
