/*
 * Holds one license record's fields and exposes them through the License2 interface. Values are
 * set either through the all-argument constructor or through the nested builder, whose chained
 * setters collect values and whose build method hands them to that constructor in one call. No
 * setters are declared, so once built the record is read only through its getters. The no-argument
 * constructor yields an instance whose references are null and whose booleans are false.
 */
package com.solrirel.analysis.integrity6;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseManager;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Lombok generates a getter for every field, named isX for the primitive booleans (for example
 * isTrial) and getX for the rest, including the boxed autoRenew. The all-args constructor takes
 * the fields in declaration order.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public final class LicenseInfo implements License2
{
   private String licenseKey;

   private String customerName;
   private String email;
   private String organization;

   private LicenseManager.LicenseType edition;
   private LicenseManager.LicenseEdition plan;

   /**
    * Primitive flags default to false when no value is given, so an unset flag cannot be told
    * apart from an explicit false.
    */
   private boolean trial;
   private boolean perpetual;
   private boolean offline;
   private boolean suspended;
   private boolean revoked;

   private ITranslationKey statusLabel;
   private boolean active;

   /**
    * LocalDateTime carries no time zone, so comparing these instants across machines depends on
    * every producer using the same zone.
    */
   private LocalDateTime issuedAt;
   private LocalDateTime expiresAt;
   private LocalDateTime maintenanceUntil;

   private String productName;
   private String domain;
   private LocalDateTime lastCheckedAt;

   /**
    * Boxed types let these stay null, distinguishing a missing value from zero. Callers unboxing
    * them must check for null first.
    */
   private Integer seatCount;
   private Integer maxUsers;

   private Boolean autoRenew;
   private String notes;

   /**
    * Mirrors every field of the outer class. Fields never set on the builder reach the record as
    * null or false, since build performs no validation.
    */
   public static class LicenseInfoBuilder
   {
      private String licenseKey;

      private String customerName;
      private String email;
      private String organization;

      private LicenseManager.LicenseType edition;
      private LicenseManager.LicenseEdition plan;

      private boolean trial;
      private boolean perpetual;
      private boolean offline;
      private boolean suspended;
      private boolean revoked;

      private ITranslationKey statusLabel;
      private boolean active;

      private LocalDateTime issuedAt;
      private LocalDateTime expiresAt;
      private LocalDateTime maintenanceUntil;

      private String productName;
      private String domain;
      private LocalDateTime lastCheckedAt;

      private Integer seatCount;
      private Integer maxUsers;

      private Boolean autoRenew;
      private String notes;

      /**
       * Each setter stores its argument unchanged and returns this so calls can be chained.
       * Calling one twice keeps only the last value.
       */
      public LicenseInfoBuilder licenseKey(String licenseKey)
      {
         this.licenseKey = licenseKey;
         return this;
      }

      public LicenseInfoBuilder customerName(String customerName)
      {
         this.customerName = customerName;
         return this;
      }

      public LicenseInfoBuilder email(String email)
      {
         this.email = email;
         return this;
      }

      public LicenseInfoBuilder organization(String organization)
      {
         this.organization = organization;
         return this;
      }

      public LicenseInfoBuilder edition(LicenseManager.LicenseType edition)
      {
         this.edition = edition;
         return this;
      }

      public LicenseInfoBuilder plan(LicenseManager.LicenseEdition plan)
      {
         this.plan = plan;
         return this;
      }

      public LicenseInfoBuilder trial(boolean trial)
      {
         this.trial = trial;
         return this;
      }

      public LicenseInfoBuilder perpetual(boolean perpetual)
      {
         this.perpetual = perpetual;
         return this;
      }

      public LicenseInfoBuilder offline(boolean offline)
      {
         this.offline = offline;
         return this;
      }

      public LicenseInfoBuilder suspended(boolean suspended)
      {
         this.suspended = suspended;
         return this;
      }

      public LicenseInfoBuilder revoked(boolean revoked)
      {
         this.revoked = revoked;
         return this;
      }

      public LicenseInfoBuilder statusLabel(ITranslationKey statusLabel)
      {
         this.statusLabel = statusLabel;
         return this;
      }

      public LicenseInfoBuilder active(boolean active)
      {
         this.active = active;
         return this;
      }

      public LicenseInfoBuilder issuedAt(LocalDateTime issuedAt)
      {
         this.issuedAt = issuedAt;
         return this;
      }

      public LicenseInfoBuilder expiresAt(LocalDateTime expiresAt)
      {
         this.expiresAt = expiresAt;
         return this;
      }

      public LicenseInfoBuilder maintenanceUntil(LocalDateTime maintenanceUntil)
      {
         this.maintenanceUntil = maintenanceUntil;
         return this;
      }

      public LicenseInfoBuilder productName(String productName)
      {
         this.productName = productName;
         return this;
      }

      public LicenseInfoBuilder domain(String domain)
      {
         this.domain = domain;
         return this;
      }

      public LicenseInfoBuilder lastCheckedAt(LocalDateTime lastCheckedAt)
      {
         this.lastCheckedAt = lastCheckedAt;
         return this;
      }

      public LicenseInfoBuilder seatCount(Integer seatCount)
      {
         this.seatCount = seatCount;
         return this;
      }

      public LicenseInfoBuilder maxUsers(Integer maxUsers)
      {
         this.maxUsers = maxUsers;
         return this;
      }

      public LicenseInfoBuilder autoRenew(Boolean autoRenew)
      {
         this.autoRenew = autoRenew;
         return this;
      }

      public LicenseInfoBuilder notes(String notes)
      {
         this.notes = notes;
         return this;
      }

      /**
       * Arguments must stay in the same order as the outer class's field declarations, because the
       * Lombok constructor follows that order. Several neighbours share a type: customerName,
       * email and organization are all String, and trial through revoked are all boolean.
       * Reordering either side would still compile yet silently put values in the wrong fields.
       */
      public LicenseInfo build()
      {
         return new LicenseInfo(licenseKey, customerName, email, organization,
               edition, plan, trial, perpetual, offline,
               suspended, revoked, statusLabel, active, issuedAt,
               expiresAt, maintenanceUntil, productName, domain, lastCheckedAt,
               seatCount, maxUsers, autoRenew, notes);
      }
   }
}
