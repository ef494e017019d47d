/*
 * Holds imported license data that implements License2: Lombok generates a getter per field, a
 * no-argument constructor and an all-arguments constructor, and the nested Builder gathers values
 * through chained with-calls before build() hands them to that constructor. Validity and the
 * message are taken straight from two stored fields rather than from any date or status logic.
 */
package com.solrirel.legacy.importer;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseManager;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * License data, created through the fluent {@link Builder}.
 */
@Getter
@AllArgsConstructor
@NoArgsConstructor
public final class ImportedLicense implements License2 {

    private String key;

    private String name;

    private String description;

    private String code;

    private LicenseManager.LicenseType type;

    private LicenseManager.LicenseEdition category;

    private boolean enabled;

    private boolean trial;

    private boolean expired;

    private boolean suspended;

    private boolean perpetual;

    private ITranslationKey messageKey;

    private boolean active;

    private LocalDateTime startDate;

    private LocalDateTime endDate;

    private LocalDateTime expiryDate;

    private String serialNumber;

    private String ownerName;

    private LocalDateTime lastCheckDate;

    /**
     * The boxed types here let null mean a value that was never supplied, whereas the primitive
     * booleans above fall back to false.
     */
    private Integer maxUsers;

    private Integer gracePeriodDays;

    private Boolean autoRenew;

    private String notes;

    /**
     * A free-text type kept alongside the enum field type; separate builder methods set each one,
     * and nothing keeps the two consistent.
     */
    private String licenseType;

    /**
     * Returns the enabled flag alone, so a license built with enabled true and expired or
     * suspended true still reports valid, and none of the dates are checked.
     */
    @Override
    public boolean isValid() {
        return enabled;
    }

    /**
     * Exposes messageKey under the interface's name; it stays null unless withMessageKey was
     * called.
     */
    @Override
    public ITranslationKey getMessage() {
        return messageKey;
    }

    /**
     * Every setting starts at null or false, so build() on a fresh Builder yields the same state
     * as the no-argument constructor.
     */
    public static class Builder {
        private String key;
        private String name;
        private String description;
        private String code;
        private LicenseManager.LicenseType type;
        private LicenseManager.LicenseEdition category;
        private boolean enabled = false;
        private boolean trial = false;
        private boolean expired = false;
        private boolean suspended = false;
        private boolean perpetual = false;
        private ITranslationKey messageKey;
        private boolean active = false;
        private LocalDateTime startDate;
        private LocalDateTime endDate;
        private LocalDateTime expiryDate;
        private String serialNumber;
        private String ownerName;
        private LocalDateTime lastCheckDate;
        private Integer maxUsers;
        private Integer gracePeriodDays;
        private Boolean autoRenew;
        private String notes;
        private String licenseType;

        /**
         * Each with-method overwrites the stored value and returns this, so calls chain and the
         * last call for a field wins; null is accepted without any check.
         */
        public Builder withKey(String key) {
            this.key = key;
            return this;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder withCode(String code) {
            this.code = code;
            return this;
        }

        public Builder withType(LicenseManager.LicenseType type) {
            this.type = type;
            return this;
        }

        public Builder withCategory(LicenseManager.LicenseEdition category) {
            this.category = category;
            return this;
        }

        public Builder withEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder withTrial(boolean trial) {
            this.trial = trial;
            return this;
        }

        public Builder withExpired(boolean expired) {
            this.expired = expired;
            return this;
        }

        public Builder withSuspended(boolean suspended) {
            this.suspended = suspended;
            return this;
        }

        public Builder withPerpetual(boolean perpetual) {
            this.perpetual = perpetual;
            return this;
        }

        public Builder withMessageKey(ITranslationKey messageKey) {
            this.messageKey = messageKey;
            return this;
        }

        public Builder withActive(boolean active) {
            this.active = active;
            return this;
        }

        public Builder withStartDate(LocalDateTime startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder withEndDate(LocalDateTime endDate) {
            this.endDate = endDate;
            return this;
        }

        public Builder withExpiryDate(LocalDateTime expiryDate) {
            this.expiryDate = expiryDate;
            return this;
        }

        public Builder withSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
            return this;
        }

        public Builder withOwnerName(String ownerName) {
            this.ownerName = ownerName;
            return this;
        }

        public Builder withLastCheckDate(LocalDateTime lastCheckDate) {
            this.lastCheckDate = lastCheckDate;
            return this;
        }

        public Builder withMaxUsers(Integer maxUsers) {
            this.maxUsers = maxUsers;
            return this;
        }

        public Builder withGracePeriodDays(Integer gracePeriodDays) {
            this.gracePeriodDays = gracePeriodDays;
            return this;
        }

        public Builder withAutoRenew(Boolean autoRenew) {
            this.autoRenew = autoRenew;
            return this;
        }

        public Builder withNotes(String notes) {
            this.notes = notes;
            return this;
        }

        public Builder withLicenseType(String licenseType) {
            this.licenseType = licenseType;
            return this;
        }

        /**
         * Arguments go by position to the Lombok constructor, whose parameters follow field
         * declaration order; reordering or inserting a field in the outer class shifts them, and
         * because neighbours often share a type (several Strings, five consecutive booleans, three
         * consecutive dates) a mismatch can still compile and silently swap values. Each call
         * creates a new object from the builder's current state, so one Builder can produce
         * several licenses.
         */
        public ImportedLicense build() {
            return new ImportedLicense(key, name, description, code,
                    type, category, enabled, trial, expired,
                    suspended, perpetual, messageKey, active, startDate,
                    endDate, expiryDate, serialNumber, ownerName, lastCheckDate,
                    maxUsers, gracePeriodDays, autoRenew, notes, licenseType);
        }
    }
}
