/*
 * Holds one license's details: holder identity, type and edition, state flags, status, dates,
 * plan, limits and signature. Lombok adds a getter for every field and both a no-argument and an
 * all-arguments constructor. The nested Builder collects values through chained setters that each
 * return the same builder, and build hands them to the all-arguments constructor in field
 * declaration order. Fields that are never set stay null, and the primitive flags stay false.
 */
package com.solrirel.analysis.integrity2;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseManager;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public final class LicenseInfo implements License2 {

    private String id;
    private String name;
    private String email;
    private String organization;

    private LicenseManager.LicenseType type;
    private LicenseManager.LicenseEdition edition;

    /**
     * These flags default to false, and nothing here ties them to valid or status.
     */
    private boolean trial;
    private boolean expired;
    private boolean suspended;
    private boolean offline;
    private boolean revoked;

    private ITranslationKey status;
    private boolean valid;

    private LocalDateTime issuedAt;
    private LocalDateTime expiresAt;
    private LocalDateTime renewedAt;

    private String plan;
    private String region;
    private LocalDateTime lastChecked;

    /**
     * The limits are boxed, so they can be null when never set, and unboxing a null one throws
     * NullPointerException.
     */
    private Integer maxUsers;
    private Integer maxDevices;

    /**
     * Unlike the primitive flags, active can be null as well as true or false.
     */
    private Boolean active;

    private String signature;

    /**
     * A builder can be reused: each build call creates a new LicenseInfo from the builder's
     * current values.
     */
    public static class Builder {
        private String id;
        private String name;
        private String email;
        private String organization;

        private LicenseManager.LicenseType type;
        private LicenseManager.LicenseEdition edition;

        /**
         * Explicit false is the same as the default and mirrors the outer class's no-argument
         * state.
         */
        private boolean trial = false;
        private boolean expired = false;
        private boolean suspended = false;
        private boolean offline = false;
        private boolean revoked = false;

        private ITranslationKey status;
        private boolean valid = false;

        private LocalDateTime issuedAt;
        private LocalDateTime expiresAt;
        private LocalDateTime renewedAt;

        private String plan;
        private String region;
        private LocalDateTime lastChecked;

        private Integer maxUsers;
        private Integer maxDevices;

        private Boolean active;

        private String signature;

        /**
         * Setters do no validation, so null or blank values pass straight through.
         */
        public Builder id(String id) { this.id = id; return this; }
        public Builder name(String name) { this.name = name; return this; }
        public Builder email(String email) { this.email = email; return this; }
        public Builder organization(String org) { this.organization = org; return this; }

        public Builder type(LicenseManager.LicenseType type) { this.type = type; return this; }
        public Builder edition(LicenseManager.LicenseEdition edition) { this.edition = edition; return this; }

        public Builder trial(boolean trial) { this.trial = trial; return this; }
        public Builder expired(boolean expired) { this.expired = expired; return this; }
        public Builder suspended(boolean suspended) { this.suspended = suspended; return this; }
        public Builder offline(boolean offline) { this.offline = offline; return this; }
        public Builder revoked(boolean revoked) { this.revoked = revoked; return this; }

        public Builder status(ITranslationKey status) { this.status = status; return this; }
        public Builder valid(boolean valid) { this.valid = valid; return this; }

        public Builder issuedAt(LocalDateTime issuedAt) { this.issuedAt = issuedAt; return this; }
        public Builder expiresAt(LocalDateTime expiresAt) { this.expiresAt = expiresAt; return this; }
        public Builder renewedAt(LocalDateTime renewedAt) { this.renewedAt = renewedAt; return this; }

        public Builder plan(String plan) { this.plan = plan; return this; }
        public Builder region(String region) { this.region = region; return this; }
        public Builder lastChecked(LocalDateTime lastChecked) { this.lastChecked = lastChecked; return this; }

        public Builder maxUsers(Integer maxUsers) { this.maxUsers = maxUsers; return this; }
        public Builder maxDevices(Integer maxDevices) { this.maxDevices = maxDevices; return this; }

        public Builder active(Boolean active) { this.active = active; return this; }

        public Builder signature(String signature) { this.signature = signature; return this; }

        /**
         * Passes all 23 values positionally; the order must match the field order above, or
         * same-typed values such as the strings or dates would silently swap.
         */
        public LicenseInfo build() {
            return new LicenseInfo(
                id, name, email, organization,
                type, edition,
                trial, expired, suspended, offline, revoked,
                status, valid,
                issuedAt, expiresAt, renewedAt,
                plan, region, lastChecked,
                maxUsers, maxDevices,
                active,
                signature
            );
        }
    }

}
