/*
 * Represents a named group with a UUID identity and a case count. Equality and hash code depend
 * only on the id, while ordering compares names. So two groups with equal names but different ids
 * are unequal, yet compareTo returns zero for them. Static helpers convert a legacy group and
 * resolve groups against a list by matching ids.
 */
package com.solrirel.api.settings;

import com.solrirel.Checks;
import com.solrirel.HumanReadableSettingsProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class VirtualGroup implements HumanReadableSettingsProvider, Comparable {
    
    private UUID id;

    private String name;

    private int cases;

    @Override
    public int compareTo(Object obj) {
        // Anything other than a VirtualGroup is rejected through Checks.requireTrue. A null name
        // on this group throws NullPointerException.
        Checks.requireTrue(obj instanceof VirtualGroup);
        return this.getName().compareTo(((VirtualGroup) obj).getName());
    }

    @Override
    public int hashCode() {
        // The id must be set before the group goes into a hash-based collection, or this throws
        // NullPointerException.
        return id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof VirtualGroup) {
            return id.equals(((VirtualGroup) obj).getId());
        }
        return false;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * A missing legacy id gets a fresh random UUID, so migrating the same id-less legacy group
     * twice yields two unequal groups. A malformed id string makes UUID.fromString throw
     * IllegalArgumentException.
     */
    public static VirtualGroup migrateFrom(com.solrirel.legacy.settings.VirtualGroup legacy) {
        if (legacy == null) {
            return null;
        }

        return new VirtualGroup(
            legacy.getId() != null ? UUID.fromString(legacy.getId()) : UUID.randomUUID(), 
            legacy.getName(), 
            legacy.getCases());
    }

    /**
     * Returns the first group in the list whose id equals the target's id. It returns null when
     * the target is null, the list is null or empty, or nothing matches. A list entry with a null
     * id throws.
     */
    public static final VirtualGroup matchAndMap(VirtualGroup target, List<VirtualGroup> groups) {
        if (target == null || CollectionUtils.isEmpty(groups)) {
            return null;
        }
        return groups.stream().filter((virtualGroup) -> virtualGroup.getId().equals(target.getId()))
                .findFirst().orElse(null);
    }

    /**
     * Each non-null target is replaced by its counterpart from the list, and unmatched targets are
     * dropped. Empty input on either side gives a new empty HashSet.
     */
    public static final Set<VirtualGroup> matchAndMap(Set<VirtualGroup> targets, List<VirtualGroup> groups) {
        if (CollectionUtils.isEmpty(targets) || CollectionUtils.isEmpty(groups)) {
            return new HashSet<>();
        }
        return targets.stream()
                .filter(Objects::nonNull)
                .map((target) -> matchAndMap(target, groups))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }
}
