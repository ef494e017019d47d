/*
 * An effect of the quadratic type, created either empty or with a predictor and a dependent latent
 * variable. It adds no state beyond Effect.
 */
package com.solrirel.legacy.importer;

import com.solrirel.api.enums.ModelType;

final class QuadraticEffect extends Effect {

    QuadraticEffect() {
        super(ModelType.QUADRATIC_EFFECT);
    }

    QuadraticEffect(LatentVariable predictorVariable, LatentVariable dependentVariable) {
        super(ModelType.QUADRATIC_EFFECT, predictorVariable, dependentVariable);
    }

    public ModelType getModelType() {
        return ModelType.QUADRATIC_EFFECT;
    }
}
