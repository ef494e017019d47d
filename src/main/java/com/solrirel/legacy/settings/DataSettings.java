package com.solrirel.legacy.settings;

import com.solrirel.HumanReadableSettingsProvider;

import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Settings for the data of a calculation.
 *
 */
@Deprecated
@Data
@Root(strict = false)
@EqualsAndHashCode(callSuper = true)
public class DataSettings extends AbstractSettings implements HumanReadableSettingsProvider {

    /**
     * The algorithm to be used for missing values.
     */
    @Attribute(name = "algorithm", required = false)
    private MissingValueAlgorithmEnum algorithm = MissingValueAlgorithmEnum.NONE;

    /**
     * The convergence level for the results
     */
    @Attribute(name = "convergenceLevel", required = false, empty = "null")
    private int convergenceLevel;

    /**
     * Group entries.
     */
    @ElementList(name = "selectedGroups", type = VirtualGroup.class, inline = true, required = false)
    private Set<VirtualGroup> selectedGroups;

    /**
     * Switch to skip the complete dataset.
     */
    @Attribute(name = "skipCompleteDataset", required = false)
    private boolean skipCompleteDataset;

    /**
     * The model name
     */
    @Attribute(name = "modelName", required = false, empty = "null")
    private String modelName;

    /**
     * The weighting Vector
     */
    @Attribute(name = "weightingVector", required = false)
    private String weightingVector;

    /**
     * The selected groups
     */
    private Set<VirtualGroup> selectedGroupsProperty;
}
