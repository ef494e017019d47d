/*
 * Holds one license's identity, status flags, timestamps and optional limits as a value object
 * whose fields are read through Lombok-generated getters and set only through constructors.
 * Instances come from the generated all-arguments constructor or from the nested Builder, which
 * collects values through chained setters and passes them by position to that constructor in
 * build(). Because that call is positional, the builder's argument order must follow the field
 * declaration order, and adding, removing or reordering a field needs the matching change in
 * build().
 */
package com.solrirel.license;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseManager;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Immutable snapshot of a license state.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public final class LicenseRecord implements License2 {
    private String licenseKey;
    private String productName;
    private String email;
    private String companyName;
    private LicenseManager.LicenseType licenseType;
    private LicenseManager.LicenseEdition edition;
    /**
     * Primitive flags are false after the no-args constructor and by default in the builder, and
     * Lombok names their getters isTrial(), isActivated() and so on rather than getX().
     */
    private boolean trial;
    private boolean activated;
    private boolean offline;
    private boolean expired;
    private boolean revoked;
    /**
     * Holds a translation key rather than display text, so the status wording is resolved wherever
     * the key is looked up.
     */
    private ITranslationKey statusKey;

    private boolean autoRenew;
    /**
     * LocalDateTime has no zone or offset, so comparing expiresAt or lastCheckedAt with the
     * current time is only meaningful against a clock in the same zone that produced these values.
     */
    private LocalDateTime issuedAt;
    private LocalDateTime expiresAt;
    private LocalDateTime lastCheckedAt;
    private String machineId;
    private String token;
    private LocalDateTime renewedAt;

    /**
     * Unlike the primitive flags, these boxed fields stay null when not supplied, so an unknown
     * seat count or grace period differs from zero; unboxing a null getter result into an int or
     * boolean throws NullPointerException.
     */
    private Integer seatCount;
    private Integer graceDays;
    private Boolean acknowledged;

    private String note;

    /**
     * Mutable accumulator whose setters each overwrite one value and return the same builder for
     * chaining, so calling a setter twice keeps only the last value.
     */
    public static class Builder {
        private String licenseKey;
        private String productName;
        private String email;
        private String companyName;
        private LicenseManager.LicenseType licenseType;
        private LicenseManager.LicenseEdition edition;
        /**
         * These initializers equal Java's default for boolean, so an unset flag builds a record
         * with false, the same as the no-args constructor.
         */
        private boolean trial = false;
        private boolean activated = false;
        private boolean offline = false;
        private boolean expired = false;
        private boolean revoked = false;
        private ITranslationKey statusKey;
        private boolean autoRenew = false;
        private LocalDateTime issuedAt;
        private LocalDateTime expiresAt;
        private LocalDateTime lastCheckedAt;
        private String machineId;
        private String token;
        private LocalDateTime renewedAt;

        /**
         * Left null when unset, matching the record's boxed fields.
         */
        private Integer seatCount;
        private Integer graceDays;
        private Boolean acknowledged;

        private String note;

        public Builder setLicenseKey(String licenseKey) { this.licenseKey = licenseKey; return this; }
        public Builder setProductName(String productName) { this.productName = productName; return this; }
        public Builder setEmail(String email) { this.email = email; return this; }
        public Builder setCompanyName(String companyName) { this.companyName = companyName; return this; }
        public Builder setLicenseType(LicenseManager.LicenseType licenseType) { this.licenseType = licenseType; return this; }
        public Builder setEdition(LicenseManager.LicenseEdition edition) { this.edition = edition; return this; }
        public Builder setTrial(boolean trial) { this.trial = trial; return this; }
        public Builder setActivated(boolean activated) { this.activated = activated; return this; }
        public Builder setOffline(boolean offline) { this.offline = offline; return this; }
        public Builder setExpired(boolean expired) { this.expired = expired; return this; }
        public Builder setRevoked(boolean revoked) { this.revoked = revoked; return this; }
        public Builder setStatusKey(ITranslationKey statusKey) { this.statusKey = statusKey; return this; }
        public Builder setAutoRenew(boolean autoRenew) { this.autoRenew = autoRenew; return this; }
        public Builder setIssuedAt(LocalDateTime issuedAt) { this.issuedAt = issuedAt; return this; }
        public Builder setExpiresAt(LocalDateTime expiresAt) { this.expiresAt = expiresAt; return this; }
        public Builder setLastCheckedAt(LocalDateTime lastCheckedAt) { this.lastCheckedAt = lastCheckedAt; return this; }
        public Builder setMachineId(String machineId) { this.machineId = machineId; return this; }
        public Builder setToken(String token) { this.token = token; return this; }
        public Builder setRenewedAt(LocalDateTime renewedAt) { this.renewedAt = renewedAt; return this; }
        public Builder setSeatCount(Integer seatCount) { this.seatCount = seatCount; return this; }
        public Builder setGraceDays(Integer graceDays) { this.graceDays = graceDays; return this; }
        public Builder setAcknowledged(Boolean acknowledged) { this.acknowledged = acknowledged; return this; }
        public Builder setNote(String note) { this.note = note; return this; }
        
        /**
         * Performs no validation: any field never set reaches the record as null or false, and
         * each call builds a new record from the current values, so one builder can yield several
         * records.
         */
        public LicenseRecord build() {
            // Arguments bind by position, so swapping two same-typed ones such as email and
            // companyName would still compile but store each value in the other's field.
            return new LicenseRecord(
                    this.licenseKey,
                    this.productName,
                    this.email,
                    this.companyName,
                    this.licenseType,
                    this.edition,
                    this.trial,
                    this.activated,
                    this.offline,
                    this.expired,
                    this.revoked,
                    this.statusKey,
                    this.autoRenew,
                    this.issuedAt,
                    this.expiresAt,
                    this.lastCheckedAt,
                    this.machineId,
                    this.token,
                    this.renewedAt,

                    this.seatCount,
                    this.graceDays,
                    this.acknowledged,

                    this.note
            );
        }
    }

}
