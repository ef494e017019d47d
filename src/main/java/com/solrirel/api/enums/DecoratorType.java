/*
 * Lists the result levels that can be decorated, each carrying six flags for what it decorates:
 * directed, undirected, correlation and special-effect connections, variables, and variable
 * tooltips. Lombok generates the constructor and getters for these flags. Each level maps to a
 * result navigation translation key. A level is stored as its name and read back by a
 * case-insensitive match, with null for unknown or blank input.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

import java.util.Arrays;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Decoration levels
 *
 */
@AllArgsConstructor
@Getter
public enum DecoratorType implements HumanReadableSettingsProvider {
    // @formatter:off
    INNER_MODEL(true, false, false, true, false, false),
    /**
     * Arguments follow the field order below, so OUTER_MODEL and INDEPENDENT set the same two
     * flags, undirected and special-effect connections.
     */
    OUTER_MODEL(false, true, false, true, false, false),
    /**
     * CONSTRUCT, INDICATOR, DEPENDENT and ERROR_TERM decorate only variables and their tooltips.
     */
    CONSTRUCT(false, false, false, false, true, true),
    INDICATOR(false, false, false, false, true, true),
    DEPENDENT(false, false, false, false, true, true),
    INDEPENDENT(false, true, false, true, false, false),
    /**
     * The only level that sets the correlation connection flag.
     */
    CORRELATIONS(false, false, true, false, false, false),
    ERROR_TERM(false, false, false, false, true, true);
    // @formatter:on

    private final boolean decoratesDirectedConnections;
    private final boolean decoratesUndirectedConnections;
    private final boolean decoratesCorrelationConnections;
    private final boolean decoratesSpecialEffectConnections;
    private final boolean decoratesVariables;
    private final boolean decoratesVariablesTooltips;

    /**
     * Every constant has a case, so the null default is reached by none of them.
     */
    public ITranslationKey getTranslationKey() {
        switch (this) {
        case INNER_MODEL:
            return Messages.ResultNavigationView_inner_model;
        case OUTER_MODEL:
            return Messages.ResultNavigationView_outer_model;
        case CONSTRUCT:
            return Messages.ResultNavigationView_constructs;
        case INDICATOR:
            return Messages.ResultNavigationView_indicators;
        case DEPENDENT:
            return Messages.ResultNavigationView_dependent;
        case INDEPENDENT:
            return Messages.ResultNavigationView_independent;
        case CORRELATIONS:
            return Messages.ResultNavigationView_correlations;
        case ERROR_TERM:
            return Messages.ResultNavigationView_error_terms;
        default:
            return null;
        }
    }

    /**
     * Streams the constants in declaration order.
     */
    public static Stream<DecoratorType> stream() {
        return Arrays.stream(values());
    }

    /**
     * This method is used to write the content of this class somewhere to and transport
     *
     */
    public String toTransportableString() {
        // The stored form is the constant name, so renaming a constant stops older stored strings
        // from resolving.
        return name();
    }

    /**
     * Creates an {@link DecoratorType} from an string which was created using
     * {@link DecoratorType#toTransportableString()}
     * 
     * @param transportable
     * @return null if the transportable string could not be resolved!
     */
    public static DecoratorType fromTransportableString(String transportable) {
        // Null, empty and whitespace-only input return null before any name is compared.
        if (StringUtils.isBlank(transportable)) {
            return null;
        }
        for (DecoratorType type : values()) {
            // Comparison ignores case, so "outer_model" resolves to OUTER_MODEL; a string that
            // matches no name falls through to null.
            if (type.name().equalsIgnoreCase(transportable)) {
                return type;
            }
        }
        return null;
    }
}
