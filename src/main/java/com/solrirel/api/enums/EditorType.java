/*
 * Defines the five model editor kinds. Each kind carries its file extension, icon text, behavior
 * object, validator, main-menu label, the element types it constructs or may delete, and the
 * license feature it requires. The constructor runs once per constant and turns the element-type
 * arrays into sets. The short name, ring color and badge icon are chosen by switching on the
 * constant. Callers get the kinds either from sortedValues in display order or from activeValues,
 * which keeps only the kinds the license manager reports as licensed.
 */
package com.solrirel.api.enums;

import com.solrirel.logging.ErrorReporter;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensing.Feature;
import com.solrirel.math.matrix.LicenseManager;
import com.solrirel.model.graphic.Root;
import com.solrirel.model.graphic.behavior.CbsemModelBehavior;
import com.solrirel.model.graphic.behavior.GscaModelBehavior;
import com.solrirel.model.graphic.behavior.IModelBehavior;
import com.solrirel.model.graphic.behavior.MultipleRegressionBehavior;
import com.solrirel.model.graphic.behavior.PlsModelBehavior;
import com.solrirel.model.graphic.behavior.ProcessModelBehavior;
import com.solrirel.model.validation.GscaModelValidator;
import com.solrirel.model.validation.IModelValidator;
import com.solrirel.model.validation.MultipleRegressionValidator;
import com.solrirel.model.validation.PathModelValidator;
import com.solrirel.model.validation.PlsModelValidator;
import com.solrirel.model.validation.ProcessModelValidator;
import com.solrirel.ui.components.icon.RingIconBackgroundColor;
import com.solrirel.ui.components.icon.SmartIcon;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public enum EditorType implements HumanReadableSettingsProvider {
    /**
     * Arguments follow the constructor order: extension, icon text, behavior, validator, main-menu
     * key, construct-type array, deletable-type array, then the license feature.
     */
    PLS("splsm", "PLS", new PlsModelBehavior(), new PlsModelValidator(),
            Messages.MainToolbar_new_path_model,
            new ModelType[]{ModelType.LATENT_VARIABLE, ModelType.QUADRATIC_EFFECT, ModelType.GAUSSIAN_COPULA},
            new ModelType[]{ModelType.LATENT_VARIABLE, ModelType.QUADRATIC_EFFECT, ModelType.GAUSSIAN_COPULA,
                    ModelType.STANDARD_MANIFEST_VARIABLE, ModelType.CONNECTION_BETWEEN_LV_AND_LV, ModelType.CONNECTION_BETWEEN_LV_AND_MV,
                    ModelType.CONNECTION_FOR_PLS_MODERATION, ModelType.CONNECTION_BETWEEN_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION,
                    ModelType.CONNECTION_BETWEEN_GAUSSIAN_COPULA_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION,
                    ModelType.POSTIT}, Feature.PLS),
    /**
     * The empty construct array gives an empty construct set, while the deletable set still holds
     * the regression variable, intercept, copula and post-it types.
     */
    MULTIPLE_REGRESSION("splsrm", "MR", new MultipleRegressionBehavior(), new MultipleRegressionValidator(),
            Messages.MainToolbar_new_multiple_regression_model,
            new ModelType[]{},
            new ModelType[]{ModelType.REGRESSION_DEPENDENT_VARIABLE, ModelType.REGRESSION_INDEPENDENT_VARIABLE,
                    ModelType.REGRESSION_INTERCEPT, ModelType.GAUSSIAN_COPULA,
                    ModelType.CONNECTION_BETWEEN_GAUSSIAN_COPULA_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION,
                    ModelType.POSTIT}, Feature.MR),
    /**
     * GAUSSIAN_COPULA appears twice in the deletable array, and the HashSet built in the
     * constructor keeps a single entry for it.
     */
    PROCESS("splspm", "PRC", new ProcessModelBehavior(), new ProcessModelValidator(),
            Messages.MainToolbar_new_process_model,
            new ModelType[]{ModelType.PROCESS_MODEL_CONTROL_VARIABLE, ModelType.PROCESS_MODEL_LATENT_VARIABLE, ModelType.PROCESS_MODEL_QUADRATIC_EFFECT,
                    ModelType.GAUSSIAN_COPULA},
            new ModelType[]{ModelType.PROCESS_MODEL_CONTROL_VARIABLE, ModelType.PROCESS_MODEL_LATENT_VARIABLE, ModelType.PROCESS_MODEL_QUADRATIC_EFFECT,
                    ModelType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE, ModelType.POSTIT, ModelType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_CV, ModelType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV,
                    ModelType.CONNECTION_FOR_PROCESS_MODERATION, ModelType.CONNECTION_BETWEEN_PROCESS_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION, ModelType.GAUSSIAN_COPULA},
            Feature.PRC),
    /**
     * This constant uses PathModelValidator rather than a type-specific validator, and the
     * error-term-to-LV correlation type appears twice in its deletable array, which collapses to
     * one set entry.
     */
    CBSEM("splscb", "CBS", new CbsemModelBehavior(), new PathModelValidator(),
            Messages.MainToolbar_new_cbsem_model,
            new ModelType[]{ModelType.CBSEM_LATENT_VARIABLE},
            new ModelType[]{ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE, ModelType.CBSEM_LATENT_VARIABLE, ModelType.CBSEM_CONNECTION_FOR_MODERATION,
                    ModelType.CBSEM_CONNECTION_BETWEEN_LV_AND_LV, ModelType.CBSEM_CONNECTION_BETWEEN_MV_AND_MV, ModelType.CBSEM_CONNECTION_BETWEEN_LV_AND_MV,
                    ModelType.CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_LV, ModelType.CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_MV,
                    ModelType.CBSEM_CORRELATION_CONNECTION_BETWEEN_MV_AND_MV, ModelType.CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_ERROR_TERM,
                    ModelType.CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_LV, ModelType.CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_LV,
                    ModelType.CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_MV, ModelType.POSTIT},
            Feature.CB),
    GSCA("splsge", "GSC", new GscaModelBehavior(), new GscaModelValidator(),
            Messages.MainToolbar_new_gsca_model,
            new ModelType[]{ModelType.GSCA_LATENT_VARIABLE},
            new ModelType[]{ModelType.GSCA_STANDARD_MANIFEST_VARIABLE, ModelType.GSCA_LATENT_VARIABLE, ModelType.GSCA_CONNECTION_BETWEEN_LV_AND_LV,
                    ModelType.GSCA_CONNECTION_BETWEEN_LV_AND_MV, ModelType.QUADRATIC_EFFECT, ModelType.GAUSSIAN_COPULA, ModelType.CONNECTION_BETWEEN_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION,
                    ModelType.CONNECTION_BETWEEN_GAUSSIAN_COPULA_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION, ModelType.CONNECTION_FOR_GSCA_MODERATION, ModelType.POSTIT},
            Feature.GSCA);

    private final String fileExtension;

    private final String iconText;

    private final IModelValidator validator;

    private final ITranslationKey translationKeyMainMenu;

    private final IModelBehavior behavior;

    /**
     * Both type sets are HashSets, so membership checks do not depend on array order and iteration
     * order is not the declaration order.
     */
    private final Set<ModelType> constructModelTypes;

    private final Set<ModelType> deletableModelTypes;

    private final Feature requiredLicenseFeature;

    /**
     * The default branch runs only if a constant has no matching case, in which case it throws
     * IllegalArgumentException; the same pattern is used for the ring color and icon lookups.
     */
    public ITranslationKey getShortName() {
        switch (this) {
            case PLS -> {
                return Messages.EditorType_PLS;
            }
            case CBSEM -> {
                return Messages.EditorType_CBSEM;
            }
            case GSCA -> {
                return Messages.EditorType_GSCA;
            }
            case PROCESS -> {
                return Messages.EditorType_PROCESS;
            }
            case MULTIPLE_REGRESSION -> {
                return Messages.EditorType_MULTIPLE_REGRESSION;
            }
            default -> throw new IllegalArgumentException();
        }
    }

    /**
     * Picks the accent color that matches the constant, using the same switch-and-throw pattern as
     * getShortName.
     */
    public RingIconBackgroundColor getRingColor() {
        switch (this) {
            case PLS -> {
                return RingIconBackgroundColor.ACCENT_PLS;
            }
            case CBSEM -> {
                return RingIconBackgroundColor.ACCENT_CBSEM;
            }
            case GSCA -> {
                return RingIconBackgroundColor.ACCENT_GSCA;
            }
            case PROCESS -> {
                return RingIconBackgroundColor.ACCENT_PROCESS;
            }
            case MULTIPLE_REGRESSION -> {
                return RingIconBackgroundColor.ACCENT_REGRESSION;
            }
            default -> throw new IllegalArgumentException();
        }
    }

    /**
     * Returns the badge icon for the constant; an unmatched constant throws
     * IllegalArgumentException.
     */
    public SmartIcon getIcon() {
        switch (this) {
            case PLS -> {
                return SmartIcon.plsBadge;
            }
            case CBSEM -> {
                return SmartIcon.cbsemBadge;
            }
            case GSCA -> {
                return SmartIcon.gscBadge;
            }
            case PROCESS -> {
                return SmartIcon.processBadge;
            }
            case MULTIPLE_REGRESSION -> {
                return SmartIcon.regressionBadge;
            }
            default -> throw new IllegalArgumentException();
        }
    }

    public ITranslationKey getTranslationKeyMainMenu() {
        return translationKeyMainMenu;
    }

    EditorType(String fileExtension, String iconText, IModelBehavior behavior,
               IModelValidator validator, ITranslationKey translationKeyMainMenu,
               ModelType[] constructModelTypes, ModelType[] deletableModelTypes, Feature requiredLicenseFeature) {
        this.fileExtension = fileExtension;
        this.iconText = iconText;
        this.behavior = behavior;
        this.validator = validator;
        this.translationKeyMainMenu = translationKeyMainMenu;
        // Arrays.asList wraps the argument array and the HashSet copies its elements, so the set
        // does not follow later writes to the array, and repeated entries become one.
        this.constructModelTypes = new HashSet<>(Arrays.asList(constructModelTypes));
        this.deletableModelTypes = new HashSet<>(Arrays.asList(deletableModelTypes));
        this.requiredLicenseFeature = requiredLicenseFeature;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public IModelBehavior behavior() {
        return behavior;
    }

    /**
     * Runs the validator on the model root. Any Exception it throws is passed to ErrorReporter and
     * swallowed, so the caller continues normally and cannot detect the failure from this call.
     */
    public void validate(Root root) {
        try {
            validator.validate(root);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * @return all editor types in display order
     */
    public static EditorType[] sortedValues() {
        // Builds a new array on each call, so a caller may reorder it freely; this display order
        // differs from values(), which yields PLS, MULTIPLE_REGRESSION, PROCESS, CBSEM, GSCA.
        return new EditorType[]{PLS, CBSEM, GSCA, PROCESS, MULTIPLE_REGRESSION};
    }

    public static EditorType[] activeValues() {
        // Filters values() in declaration order, not display order, asking the license manager
        // singleton about each type's feature; if no feature is licensed the result is an empty
        // array.
        return Arrays.stream(values())
                .filter(type -> LicenseManager.getInstance().hasFeature(type.getRequiredLicenseFeature()))
                .toArray(EditorType[]::new);
    }

    public Feature getRequiredLicenseFeature() {
        return requiredLicenseFeature;
    }

    /**
     * Returns the stored set itself rather than a copy, so any change a caller makes is seen by
     * every later caller of this constant; the same holds for the deletable set.
     */
    public Set<ModelType> getConstructModelTypes() {
        return constructModelTypes;
    }

    public Set<ModelType> getDeletableModelTypes() {
        return deletableModelTypes;
    }
}
