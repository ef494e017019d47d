/*
 * Holds the details of one license as a plain value object that a fluent builder fills in. Callers
 * can use the no-argument constructor, the all-arguments constructor, or chain the builder's with-
 * methods and then call build(). build() passes every builder field to the all-arguments
 * constructor in declaration order. The builder keeps its own copy of each field, so a built
 * instance only sees the values present when build() runs.
 */
package com.solrirel.analysis.activation3;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.services.LicenseEdition;
import com.solrirel.licensing.model.LicenseType;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Rappresenta i dettagli di una licenza. I getter derivano da @Getter.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public final class LicenseInfo implements License2 {
    /**
     * Lombok's all-arguments constructor takes its parameters in the order these fields are
     * declared, and build() below relies on that exact order, so moving or inserting a field here
     * shifts every argument after it.
     */
    private String                      licenseKey;
    private String                      productName;
    private String                      customerName;
    private String                      customerEmail;
    private LicenseType                 licenseType;
    private LicenseEdition              edition;

    /**
     * These primitive flags are false when the no-argument constructor or the builder leaves them
     * unset. None of them is derived from the dates below, so expired and expiresAt can disagree
     * if the caller sets them that way.
     */
    private boolean                     trial;
    private boolean                     offline;
    private boolean                     floating;
    private boolean                     expired;
    private boolean                     revoked;

    /**
     * status and valid are stored independently, and nothing in this class computes one from the
     * other.
     */
    private ITranslationKey             status;
    private boolean                     valid;

    private LocalDateTime               issuedAt;
    private LocalDateTime               expiresAt;
    private LocalDateTime               lastCheckedAt;

    private String                      machineId;
    private String                      seatName;
    private LocalDateTime               graceUntil;

    /**
     * Unlike the primitive flags, these boxed types stay null when not provided, so callers of the
     * getters must handle a null seat count, seat limit or upgradable value. No check relates
     * seatCount to maxSeats.
     */
    private Integer                     seatCount;
    private Integer                     maxSeats;

    private Boolean                     upgradable;
    private String                      notes;

    /**
     * Fluent builder with one setter per field. Each with- method overwrites one field and returns
     * the same builder, so a repeated call keeps the last value given.
     */
    public static class LicenseInfoBuilder {
        private String                      licenseKey;
        private String                      productName;
        private String                      customerName;
        private String                      customerEmail;
        private LicenseType                 licenseType;
        private LicenseEdition              edition;
        /**
         * These explicit false initialisers match Java's default for boolean fields, so leaving a
         * flag out of the chain gives false. For example, withTrial(true).build() yields trial
         * true and the other four flags false.
         */
        private boolean                     trial = false;
        private boolean                     offline = false;
        private boolean                     floating = false;
        private boolean                     expired = false;
        private boolean                     revoked = false;
        private ITranslationKey             status;
        private boolean                     valid = false;
        private LocalDateTime               issuedAt;
        private LocalDateTime               expiresAt;
        private LocalDateTime               lastCheckedAt;
        private String                      machineId;
        private String                      seatName;
        private LocalDateTime               graceUntil;
        private Integer                     seatCount;
        private Integer                     maxSeats;
        private Boolean                     upgradable;
        private String                      notes;

        public LicenseInfoBuilder withLicenseKey(String licenseKey) {
            this.licenseKey = licenseKey;
            return this;
        }

        public LicenseInfoBuilder withProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public LicenseInfoBuilder withCustomerName(String customerName) {
            this.customerName = customerName;
            return this;
        }

        public LicenseInfoBuilder withCustomerEmail(String customerEmail) {
            this.customerEmail = customerEmail;
            return this;
        }

        public LicenseInfoBuilder withLicenseType(LicenseType licenseType) {
            this.licenseType = licenseType;
            return this;
        }

        public LicenseInfoBuilder withEdition(LicenseEdition edition) {
            this.edition = edition;
            return this;
        }

        public LicenseInfoBuilder withTrial(boolean trial) {
            this.trial = trial;
            return this;
        }

        public LicenseInfoBuilder withOffline(boolean offline) {
            this.offline = offline;
            return this;
        }

        public LicenseInfoBuilder withFloating(boolean floating) {
            this.floating = floating;
            return this;
        }

        public LicenseInfoBuilder withExpired(boolean expired) {
            this.expired = expired;
            return this;
        }

        public LicenseInfoBuilder withRevoked(boolean revoked) {
            this.revoked = revoked;
            return this;
        }

        public LicenseInfoBuilder withStatus(ITranslationKey status) {
            this.status = status;
            return this;
        }

        /**
         * valid is taken as given and not checked against expired or revoked, so build() accepts
         * valid true together with revoked true.
         */
        public LicenseInfoBuilder withValid(boolean valid) {
            this.valid = valid;
            return this;
        }

        public LicenseInfoBuilder withIssuedAt(LocalDateTime issuedAt) {
            this.issuedAt = issuedAt;
            return this;
        }

        public LicenseInfoBuilder withExpiresAt(LocalDateTime expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public LicenseInfoBuilder withLastCheckedAt(LocalDateTime lastCheckedAt) {
            this.lastCheckedAt = lastCheckedAt;
            return this;
        }

        public LicenseInfoBuilder withMachineId(String machineId) {
            this.machineId = machineId;
            return this;
        }

        public LicenseInfoBuilder withSeatName(String seatName) {
            this.seatName = seatName;
            return this;
        }

        /**
         * No ordering is enforced between graceUntil, expiresAt and issuedAt, and any combination,
         * including null, is stored unchanged.
         */
        public LicenseInfoBuilder withGraceUntil(LocalDateTime graceUntil) {
            this.graceUntil = graceUntil;
            return this;
        }

        public LicenseInfoBuilder withSeatCount(Integer seatCount) {
            this.seatCount = seatCount;
            return this;
        }

        public LicenseInfoBuilder withMaxSeats(Integer maxSeats) {
            this.maxSeats = maxSeats;
            return this;
        }

        public LicenseInfoBuilder withUpgradable(Boolean upgradable) {
            this.upgradable = upgradable;
            return this;
        }

        public LicenseInfoBuilder withNotes(String notes) {
            this.notes = notes;
            return this;
        }

        /**
         * Each call creates a new instance from the builder's current fields, so the builder can
         * be reused and later with- calls do not change instances already built.
         */
        public LicenseInfo build() {
            // These arguments must stay in field-declaration order. Neighbouring parameters often
            // share a type (five booleans, and runs of String and LocalDateTime), so a swap would
            // still compile but would put values in the wrong fields.
            return new LicenseInfo(
                    this.licenseKey,
                    this.productName,
                    this.customerName,
                    this.customerEmail,
                    this.licenseType,
                    this.edition,
                    this.trial,
                    this.offline,
                    this.floating,
                    this.expired,
                    this.revoked,
                    this.status,
                    this.valid,
                    this.issuedAt,
                    this.expiresAt,
                    this.lastCheckedAt,
                    this.machineId,
                    this.seatName,
                    this.graceUntil,
                    this.seatCount,
                    this.maxSeats,
                    this.upgradable,
                    this.notes
                );
        }
    }
}
