/*
 * Holds one license's identity, customer, type and tier, status flags, dates, limits and signature
 * data as a read-only value. Lombok generates a getter for every field plus no-args and all-args
 * constructors, and there are no setters, so values stay as constructed. The nested Builder
 * collects values by chained calls and hands them to the all-args constructor.
 */
package com.solrirel.analysis.integrity.verification;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.services.LicenseEdition;
import com.solrirel.licensing.services.LicenseType;

import java.time.LocalDateTime;

import lombok.Getter;

/**
 * The generated all-args constructor takes parameters in field declaration order, which
 * Builder.build depends on.
 */
@Getter
@lombok.AllArgsConstructor
@lombok.NoArgsConstructor
public final class LicenseDetails implements License2 {

  private String licenseKey;
  private String productName;
  private String customerName;
  private String email;

  private LicenseType licenseType;
  private LicenseEdition licenseTier;

  /**
   * Primitive flags read false when built through the no-args constructor.
   */
  private boolean active;
  private boolean trial;
  private boolean expired;
  private boolean offlineAllowed;
  private boolean revoked;
  private ITranslationKey statusMessage;

  private boolean lifetime;

  private LocalDateTime issuedAt;
  private LocalDateTime expiresAt;
  private LocalDateTime renewedAt;

  private String serialNumber;
  private String signature;
  private LocalDateTime lastValidatedAt;
  /**
   * Boxed types let these be null, meaning unset, unlike the primitive flags.
   */
  private Integer maxUsers;
  private Integer maxDevices;
  private Boolean beta;
  @Getter
  private String note;

  /**
   * No validation is done; unset reference fields stay null and flags stay false, and each setter
   * returns this for chaining.
   */
  public static class Builder {
    private String licenseKey;
    private String productName;
    private String customerName;
    private String email;
    private LicenseType licenseType;
    private LicenseEdition licenseTier;
    /**
     * Explicit false matches the Java default, so a fresh Builder and the no-args constructor
     * agree.
     */
    private boolean active = false;
    private boolean trial = false;
    private boolean expired = false;
    private boolean offlineAllowed = false;
    private boolean revoked = false;
    private ITranslationKey statusMessage;
    private boolean lifetime = false;
    private LocalDateTime issuedAt;
    private LocalDateTime expiresAt;
    private LocalDateTime renewedAt;
    private String serialNumber;
    private String signature;
    private LocalDateTime lastValidatedAt;
    private Integer maxUsers;
    private Integer maxDevices;
    private Boolean beta;
    private String note;

    public Builder licenseKey(String licenseKey) {
      this.licenseKey = licenseKey;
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

    public Builder email(String email) {
      this.email = email;
      return this;
    }

    public Builder licenseType(LicenseType licenseType) {
      this.licenseType = licenseType;
      return this;
    }

    public Builder licenseTier(LicenseEdition licenseTier) {
      this.licenseTier = licenseTier;
      return this;
    }

    public Builder active(boolean active) {
      this.active = active;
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

    public Builder offlineAllowed(boolean offlineAllowed) {
      this.offlineAllowed = offlineAllowed;
      return this;
    }

    public Builder revoked(boolean revoked) {
      this.revoked = revoked;
      return this;
    }

    public Builder statusMessage(ITranslationKey statusMessage) {
      this.statusMessage = statusMessage;
      return this;
    }

    public Builder lifetime(boolean lifetime) {
      this.lifetime = lifetime;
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

    public Builder renewedAt(LocalDateTime renewedAt) {
      this.renewedAt = renewedAt;
      return this;
    }

    public Builder serialNumber(String serialNumber) {
      this.serialNumber = serialNumber;
      return this;
    }

    public Builder signature(String signature) {
      this.signature = signature;
      return this;
    }

    public Builder lastValidatedAt(LocalDateTime lastValidatedAt) {
      this.lastValidatedAt = lastValidatedAt;
      return this;
    }

    public Builder maxUsers(Integer maxUsers) {
      this.maxUsers = maxUsers;
      return this;
    }

    public Builder maxDevices(Integer maxDevices) {
      this.maxDevices = maxDevices;
      return this;
    }

    public Builder beta(Boolean beta) {
      this.beta = beta;
      return this;
    }

    public Builder note(String note) {
      this.note = note;
      return this;
    }

    /**
     * Arguments must follow the field declaration order exactly; swapping two of the same type,
     * for example customerName and email, compiles but silently exchanges their values. Each call
     * creates a new instance from the Builder's current values, so one Builder can produce several
     * objects.
     */
    public LicenseDetails build() {
      return new LicenseDetails(licenseKey, productName, customerName, email,
          licenseType, licenseTier, active, trial, expired,
          offlineAllowed, revoked, statusMessage, lifetime, issuedAt,
          expiresAt, renewedAt, serialNumber, signature, lastValidatedAt,
          maxUsers, maxDevices, beta, note);
    }
  }
}
