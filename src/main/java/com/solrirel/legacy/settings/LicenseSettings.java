/*
 * Holds one license record as a set of private fields and builds it through a nested fluent
 * builder. Lombok generates a getter for every field, a public no-argument constructor and a
 * public constructor taking all twenty-three fields in declaration order. The builder collects
 * values through chained setters that each return the same builder. Its build method passes those
 * values by position to the all-arguments constructor. The outer class has no setters, so its
 * fields are not reassigned once construction returns.
 */
package com.solrirel.legacy.settings;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseManager;

import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
public final class LicenseSettings implements License2 {
    /**
     * The order of these fields fixes the parameter order of the generated all-arguments
     * constructor, which build() depends on.
     */
    private String customerName;
    private String productCode;
    private String licenseKey;
    private String orderId;
    private LicenseManager.LicenseType licenseType;
    private LicenseManager.LicenseEdition licensePlan;
    private boolean trial;
    private boolean perpetual;
    private boolean offline;
    private boolean autoRenew;
    private boolean suspended;
    private ITranslationKey statusMessage;
    private boolean verified;
    private LocalDateTime issuedAt;
    private LocalDateTime expiresAt;
    private LocalDateTime activatedAt;
    private String planName;
    private String notes;
    private LocalDateTime lastCheckedAt;
    /**
     * seatCount, maxDevices and renewable are boxed types that may hold null, unlike the primitive
     * flags above; unboxing them without a null check throws NullPointerException.
     */
    private Integer seatCount;
    private Integer maxDevices;
    private Boolean renewable;
    private String reference;

    /**
     * Fluent builder for {@link LicenseSettings}.
     */
    public static class LicenseSettingsBuilder {
        private String customerName;
        private String productCode;
        private String licenseKey;
        private String orderId;
        private LicenseManager.LicenseType licenseType;
        private LicenseManager.LicenseEdition licensePlan;
        /**
         * An explicit false here equals the Java default for a boolean field.
         */
        private boolean trial = false;
        private boolean perpetual = false;
        private boolean offline = false;
        private boolean autoRenew = false;
        private boolean suspended = false;
        private ITranslationKey statusMessage;
        private boolean verified = false;
        private LocalDateTime issuedAt;
        private LocalDateTime expiresAt;
        private LocalDateTime activatedAt;
        private String planName;
        private String notes;
        private LocalDateTime lastCheckedAt;
        private Integer seatCount;
        private Integer maxDevices;
        private Boolean renewable;
        private String reference;

        /**
         * Each setter stores its argument without checks and accepts null; a later call for the
         * same field overwrites an earlier one.
         */
        public LicenseSettingsBuilder setCustomerName(String customerName) {
            this.customerName = customerName;
            return this;
        }

        public LicenseSettingsBuilder setProductCode(String productCode) {
            this.productCode = productCode;
            return this;
        }

        public LicenseSettingsBuilder setLicenseKey(String licenseKey) {
            this.licenseKey = licenseKey;
            return this;
        }

        public LicenseSettingsBuilder setOrderId(String orderId) {
            this.orderId = orderId;
            return this;
        }

        public LicenseSettingsBuilder setLicenseType(LicenseManager.LicenseType licenseType) {
            this.licenseType = licenseType;
            return this;
        }

        public LicenseSettingsBuilder setLicensePlan(LicenseManager.LicenseEdition licensePlan) {
            this.licensePlan = licensePlan;
            return this;
        }

        public LicenseSettingsBuilder setTrial(boolean trial) {
            this.trial = trial;
            return this;
        }

        public LicenseSettingsBuilder setPerpetual(boolean perpetual) {
            this.perpetual = perpetual;
            return this;
        }

        public LicenseSettingsBuilder setOffline(boolean offline) {
            this.offline = offline;
            return this;
        }

        public LicenseSettingsBuilder setAutoRenew(boolean autoRenew) {
            this.autoRenew = autoRenew;
            return this;
        }

        public LicenseSettingsBuilder setSuspended(boolean suspended) {
            this.suspended = suspended;
            return this;
        }

        public LicenseSettingsBuilder setStatusMessage(ITranslationKey statusMessage) {
            this.statusMessage = statusMessage;
            return this;
        }

        public LicenseSettingsBuilder setVerified(boolean verified) {
            this.verified = verified;
            return this;
        }

        public LicenseSettingsBuilder setIssuedAt(LocalDateTime issuedAt) {
            this.issuedAt = issuedAt;
            return this;
        }

        public LicenseSettingsBuilder setExpiresAt(LocalDateTime expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public LicenseSettingsBuilder setActivatedAt(LocalDateTime activatedAt) {
            this.activatedAt = activatedAt;
            return this;
        }

        public LicenseSettingsBuilder setPlanName(String planName) {
            this.planName = planName;
            return this;
        }

        public LicenseSettingsBuilder setNotes(String notes) {
            this.notes = notes;
            return this;
        }

        public LicenseSettingsBuilder setLastCheckedAt(LocalDateTime lastCheckedAt) {
            this.lastCheckedAt = lastCheckedAt;
            return this;
        }

        public LicenseSettingsBuilder setSeatCount(Integer seatCount) {
            this.seatCount = seatCount;
            return this;
        }

        public LicenseSettingsBuilder setMaxDevices(Integer maxDevices) {
            this.maxDevices = maxDevices;
            return this;
        }

        public LicenseSettingsBuilder setRenewable(Boolean renewable) {
            this.renewable = renewable;
            return this;
        }

        public LicenseSettingsBuilder setReference(String reference) {
            this.reference = reference;
            return this;
        }

        /**
         * Passes the fields by position, so this argument list must follow the outer class's field
         * order. Swapping two fields of the same type, such as two Strings or two booleans, would
         * still compile but exchange their values. Each call creates a new instance from the
         * builder's current state, so one builder can produce several objects: calling build, then
         * setTrial(true), then build again gives a second copy that differs only in being a trial.
         */
        public LicenseSettings build() {
            return new LicenseSettings(customerName, productCode, licenseKey, orderId,
                    licenseType, licensePlan, trial, perpetual, offline,
                    autoRenew, suspended, statusMessage, verified, issuedAt,
                    expiresAt, activatedAt, planName, notes, lastCheckedAt,
                    seatCount, maxDevices, renewable, reference);
        }
    }
}
