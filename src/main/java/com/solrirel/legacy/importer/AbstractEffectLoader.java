/*
 * Reads an effect's XML element, links the effect to its dependent and predictor latent variables
 * and sets its build strategy and factor treatment. The two variables are looked up by id in a map
 * of nodes that were loaded earlier. A missing or unparsable build strategy or factor treatment
 * attribute falls back to a default. Each subclass binds the type parameter to one effect type,
 * and load hands the node on to loadRelations.
 */
package com.solrirel.legacy.importer;

import com.solrirel.api.enums.IndicatorTreatment;
import com.solrirel.legacy.settings.Approach;

import java.util.Map;

import org.jdom2.Element;

abstract class AbstractEffectLoader<T extends Effect> extends BaseLoader {

    private static final String BUILD_STRATEGY_ATTR = "buildStrategy";

    private static final String PREDICTOR_LV_ID_ATTR = "predictorLvID";
    private static final String DEPENDENT_LV_ID_ATTR = "dependentLvID";

    private static final String FACTOR_TREATMENT_ATTR = "factorTreatment";

    /**
     * Both latent variables must already be in modelNodes under the ids named by the element. An
     * id that names a node of another kind fails the cast with ClassCastException, and the asserts
     * only run when assertions are enabled.
     */
    protected void loadRelations(Element el, T effect, Map<Integer, ModelNode> modelNodes) {
        LatentVariable rel = (LatentVariable) modelNodes.get(getIdAttribute(el, DEPENDENT_LV_ID_ATTR, 0));
        assert (rel != null);
        effect.setDependentVariable(rel);

        rel = (LatentVariable) modelNodes.get(getIdAttribute(el, PREDICTOR_LV_ID_ATTR, 0));
        assert (rel != null);
        effect.setPredictorVariable(rel);

        // Any exception here, such as NumberFormatException when the attribute is absent or not a
        // number, selects the product indicator approach.
        try {
            effect.setBuildStrategy(Approach.fromId(Long.parseLong(el.getAttributeValue(BUILD_STRATEGY_ATTR))));
        } catch (Exception e) {
            effect.setBuildStrategy(Approach.PRODUCT_INDICATOR_APPROACH);
        }
        // Same rule: any failure to read or resolve the id gives mean-centered treatment.
        try {
            effect.setFactorTreatment(IndicatorTreatment.fromId(Long.parseLong(el.getAttributeValue(FACTOR_TREATMENT_ATTR))));
        } catch (Exception e) {
            effect.setFactorTreatment(IndicatorTreatment.MEAN_CENTERED);
        }
    }

    @Override
    protected void load(Element el, ModelNode node, Map modelNodes) {
        // The cast is unchecked and at run time is only checked against Effect, so node must be an
        // effect of the subclass's type.
        loadRelations(el, (T)node, modelNodes);
    }

}
