/*
 * Holds one decorator ID per decorator type plus a path weighting, and lets callers read or write
 * an ID by DecoratorType instead of by field. The type-keyed getter and setter map onto the same
 * eight fields, so a value written through one is seen by the other and by the Lombok accessors.
 * migrate builds a fresh instance from the legacy algorithm settings.
 */
package com.solrirel.api.settings;

import com.solrirel.UnsupportedLicenseOperation;
import com.solrirel.api.enums.DecoratorType;
import com.solrirel.api.enums.PathWeighting;
import com.solrirel.HumanReadableSettingsProvider;

import lombok.Data;

@Data
public class DecoratorSettings implements HumanReadableSettingsProvider {

    /**
     * Every ID field starts null, and null is stored and returned as is by the type-keyed
     * accessors.
     */
    private String innerModelDecoratorId;
    private String outerModelDecoratorId;
    private String indicatorDecoratorId;
    private String independentDecoratorId;
    private String dependentDecoratorId;
    private String constructDecoratorId;
    private String correlationsDecoratorId;
    private String errorTermDecoratorId;

    private PathWeighting pathWeighting;


    /**
     * Returns the field paired with the given type. Any DecoratorType constant not listed throws
     * UnsupportedLicenseOperation, and a null type makes the switch throw NullPointerException.
     */
    public String getActiveDecorationId(DecoratorType type){
        switch (type) {
            case CONSTRUCT ->  {
                return this.constructDecoratorId;
            }
            case INDICATOR ->  {
                return this.indicatorDecoratorId;
            }
            case INNER_MODEL ->  {
                return this.innerModelDecoratorId;
            }
            case OUTER_MODEL ->  {
                return this.outerModelDecoratorId;
            }
            case INDEPENDENT ->  {
                return this.independentDecoratorId;
            }
            case DEPENDENT ->  {
                return this.dependentDecoratorId;
            }
            case CORRELATIONS ->  {
                return this.correlationsDecoratorId;
            }
            case ERROR_TERM -> {
                return this.errorTermDecoratorId;
            }
            default -> throw new UnsupportedLicenseOperation();
        }
    }

    /**
     * Must mirror getActiveDecorationId case for case, or a value written for a type would be read
     * from a different field. Unlisted types throw the same exception.
     */
    public void setActiveDecorationId(DecoratorType type, String decoratorId){
        switch (type) {
            case CONSTRUCT -> this.constructDecoratorId = decoratorId;
            case INDICATOR -> this.indicatorDecoratorId = decoratorId;
            case INNER_MODEL -> this.innerModelDecoratorId = decoratorId;
            case OUTER_MODEL -> this.outerModelDecoratorId = decoratorId;
            case INDEPENDENT -> this.independentDecoratorId = decoratorId;
            case DEPENDENT -> this.dependentDecoratorId = decoratorId;
            case CORRELATIONS -> this.correlationsDecoratorId = decoratorId;
            case ERROR_TERM -> this.errorTermDecoratorId = decoratorId;
            default -> throw new UnsupportedLicenseOperation();
        }
    }

    /**
     * Copies six IDs one to one. The error term ID is not copied and stays null.
     */
    public static DecoratorSettings migrate(com.solrirel.legacy.settings.AbstractAlgorithmSettings algorithmSettings) {
        DecoratorSettings settings = new DecoratorSettings();
        settings.setConstructDecoratorId(algorithmSettings.getConstructDecoratorId());
        settings.setDependentDecoratorId(algorithmSettings.getDependentDecoratorId());
        settings.setIndependentDecoratorId(algorithmSettings.getIndependentDecoratorId());
        settings.setIndicatorDecoratorId(algorithmSettings.getIndicatorDecoratorId());
        settings.setInnerModelDecoratorId(algorithmSettings.getInnerModelDecoratorId());
        settings.setOuterModelDecoratorId(algorithmSettings.getOuterModelDecoratorId());
        // Sets the correlations ID to null explicitly rather than reading it from the legacy
        // settings.
        settings.setCorrelationsDecoratorId(null);
        // The legacy path weighting is converted by MigrationHelper.migrateEnum into this
        // package's PathWeighting enum.
        settings.setPathWeighting(
                MigrationHelper.migrateEnum(
                    PathWeighting.class,
                        algorithmSettings.getPathWeighting()
        ));
        return settings;
    }
}
