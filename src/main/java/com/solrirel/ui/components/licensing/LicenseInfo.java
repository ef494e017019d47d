/*
 * An immutable license record that exposes its values through Lombok-generated getters and
 * implements License2. Instances come either from the all-arguments constructor or from the nested
 * Builder, whose build method forwards every builder field to that constructor. There is no
 * validation anywhere: any combination of flags, dates and limits is accepted exactly as given,
 * and the class itself has no setters.
 */
package com.solrirel.ui.components.licensing;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.services.LicenseEdition;
import com.solrirel.licensing.model.LicenseType;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public final class LicenseInfo implements License2 {
    private String licenseKey;
    private String licenseeName;
    private String productName;
    private String edition;
    private LicenseType licenseType;
    private LicenseEdition plan;
    private boolean trial;
    private boolean expired;
    private boolean offline;
    private boolean floating;
    private boolean readOnly;
    private ITranslationKey statusKey;
    private boolean valid;
    private LocalDateTime issuedAt;
    private LocalDateTime expiresAt;
    private LocalDateTime graceUntil;
    private String contactInfo;
    private String organization;
    private LocalDateTime lastChecked;
    /**
     * The limits and autoRenew are boxed types, so they stay null when never supplied, unlike the
     * primitive flags, which default to false.
     */
    private Integer maxUsers;
    private Integer maxCores;
    private Boolean autoRenew;
    private String signature;

    /**
     * Each fluent method stores one value and returns the same builder, so calls can be chained in
     * any order and a later call for the same field overwrites the earlier one.
     */
    public static class Builder {
        private String licenseKey;
        private String licenseeName;
        private String productName;
        private String edition;
        private LicenseType licenseType;
        private LicenseEdition plan;
        /**
         * Primitive flags start at false, so a license built without calling valid(true) reports
         * itself as not valid and not trial.
         */
        private boolean trial = false;
        private boolean expired = false;
        private boolean offline = false;
        private boolean floating = false;
        private boolean readOnly = false;
        private ITranslationKey statusKey;
        private boolean valid = false;
        private LocalDateTime issuedAt;
        private LocalDateTime expiresAt;
        private LocalDateTime graceUntil;
        private String contactInfo;
        private String organization;
        private LocalDateTime lastChecked;
        private Integer maxUsers;
        private Integer maxCores;
        private Boolean autoRenew;
        private String signature;

        public Builder licenseKey(String licenseKey) {
            this.licenseKey = licenseKey;
            return this;
        }

        public Builder licenseeName(String licenseeName) {
            this.licenseeName = licenseeName;
            return this;
        }

        public Builder productName(String productName) {
            this.productName = productName;
            return this;
        }

        public Builder edition(String edition) {
            this.edition = edition;
            return this;
        }

        public Builder licenseType(LicenseType licenseType) {
            this.licenseType = licenseType;
            return this;
        }

        public Builder plan(LicenseEdition plan) {
            this.plan = plan;
            return this;
        }

        public Builder trial(boolean trial) {
            this.trial = trial;
            return this;
        }

        public Builder expired(boolean expired) {
            this.expired = expired;
            return this;
        }

        public Builder offline(boolean offline) {
            this.offline = offline;
            return this;
        }

        public Builder floating(boolean floating) {
            this.floating = floating;
            return this;
        }

        public Builder readOnly(boolean readOnly) {
            this.readOnly = readOnly;
            return this;
        }

        public Builder statusKey(ITranslationKey statusKey) {
            this.statusKey = statusKey;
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

        public Builder graceUntil(LocalDateTime graceUntil) {
            this.graceUntil = graceUntil;
            return this;
        }

        public Builder contactInfo(String contactInfo) {
            this.contactInfo = contactInfo;
            return this;
        }

        public Builder organization(String organization) {
            this.organization = organization;
            return this;
        }

        public Builder lastChecked(LocalDateTime lastChecked) {
            this.lastChecked = lastChecked;
            return this;
        }

        public Builder maxUsers(Integer maxUsers) {
            this.maxUsers = maxUsers;
            return this;
        }

        public Builder maxCores(Integer maxCores) {
            this.maxCores = maxCores;
            return this;
        }

        public Builder autoRenew(Boolean autoRenew) {
            this.autoRenew = autoRenew;
            return this;
        }

        public Builder signature(String signature) {
            this.signature = signature;
            return this;
        }

        /**
         * A builder may be reused: each call creates a new LicenseInfo from the builder's current
         * values, and fields set before an earlier build carry over. The argument list must follow
         * the declaration order of LicenseInfo's fields, since several neighbours share a type
         * (the String, boolean and LocalDateTime runs) and a swap there would still compile.
         */
        public LicenseInfo build() {
            return new LicenseInfo(licenseKey, licenseeName, productName, edition,
                    licenseType, plan, trial, expired, offline,
                    floating, readOnly, statusKey, valid, issuedAt,
                    expiresAt, graceUntil, contactInfo, organization, lastChecked,
                    maxUsers, maxCores, autoRenew, signature);
        }
    }
}
