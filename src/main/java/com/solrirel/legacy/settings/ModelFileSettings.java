/*
 * Maps a legacy XML settings document, rooted at a ModelFileSettings element, onto one object that
 * holds a settings section per algorithm, and exposes it through HumanReadableSettingsProvider.
 * The Simple XML framework fills each field from the child element named in its annotation. Lombok
 * generates the accessors. Every section is optional, so any field may be null after reading.
 */
package com.solrirel.legacy.settings;

import java.io.Serializable;

import lombok.Data;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import com.solrirel.HumanReadableSettingsProvider;

@Deprecated
@Data
@Root(name = "ModelFileSettings")
public class ModelFileSettings implements HumanReadableSettingsProvider, Serializable {

    /**
     * With required=false, a missing element leaves the field null instead of failing the read, so
     * callers must null-check each section.
     */
    @Element(name = "settings.general", required = false)
    private GeneralSettings generalSettings;

    @Element(name = "settings.data", required = false)
    private DataSettings dataSettings;

    @Element(name = "settings.algorithm.pls", required = false)
    private PlsAlgorithmSettings plsAlgorithmSettings;

    @Element(name = "settings.algorithm.plsc", required = false)
    private PlscAlgorithmSettings plscAlgorithmSettings;

    @Element(name = "settings.algorithm.blindfolding", required = false)
    private BlindfoldingSettings blindfoldingSettings;

    @Element(name = "settings.algorithm.bootstrapping", required = false)
    private BootstrappingAlgorithmSettings bootstrappingAlgorithmSettings;

    @Element(name = "settings.algorithm.bootstrappingc", required = false)
    private BootstrappingcAlgorithmSettings bootstrappingcAlgorithmSettings;

    /**
     * Simple matches element names exactly, so this name does not collide with
     * "settings.algorithm.bootstrapping" even though it shares that prefix.
     */
    @Element(name = "settings.algorithm.bootstrapping.process", required = false)
    private ProcessBootstrappingAlgorithmSettings processBootstrappingAlgorithmSettings;

    @Element(name = "settings.algorithm.fimix", required = false)
    private FimixAlgorithmSettings fimixAlgorithmSettings;

    /**
     * Lombok upper-cases only the first character here, so the accessors are
     * getTTestAlgorithmSettings and setTTestAlgorithmSettings.
     */
    @Element(name = "settings.algorithm.ttest", required = false)
    private TTestAlgorithmSettings tTestAlgorithmSettings;

    @Element(name = "settings.algorithm.ttestc", required = false)
    private TTestcAlgorithmSettings tTestcAlgorithmSettings;

    @Element(name = "settings.algorithm.pos", required = false)
    private PosAlgorithmSettings posAlgorithmSettings;

    @Element(name = "settings.algorithm.tetrad", required = false)
    private TetradAlgorithmSettings tetradAlgorithmSettings;

    @Element(name = "settings.algorithm.batch", required = false)
    private BatchAlgorithmSettings batchAlgorithmSettings;

    @Element(name = "settings.algorithm.ipa", required = false)
    private IpaAlgorithmSettings ipaAlgorithmSettings;

    @Element(name = "settings.algorithm.permutation", required = false)
    private PermutationAlgorithmSettings permutationAlgorithmSettings;

    @Element(name = "settings.algorithm.permutationc", required = false)
    private PermutationcAlgorithmSettings permutationcAlgorithmSettings;

    @Element(name = "settings.algorithm.plspms", required = false)
    private PlsPmsAlgorithmSettings plsPmsAlgorithmSettings;

    @Element(name = "settings.algorithm.predict", required = false)
    private PredictSettings predictSettings;

    @Element(name = "settings.algorithm.sem", required = false)
    private SemAlgorithmSetttings semAlgorithmSetttings;

    /**
     * Like every other section, it is read only when present and stays null otherwise.
     */
    @Element(name = "settings.algorithm.multipleregression", required = false)
    private MultipleRegressionAlgorithmSettings multipleRegressionAlgorithmSettings;
}
