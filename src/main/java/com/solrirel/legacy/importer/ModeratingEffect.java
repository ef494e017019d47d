/*
 * An effect of the moderating type that keeps a third latent variable as moderator, alongside the
 * predictor and dependent variables held by Effect.
 */
package com.solrirel.legacy.importer;

import com.solrirel.api.enums.ModelType;

final class ModeratingEffect extends Effect {

    public static final String MODERATOR_VARIABLE_KEY = "moderatorVariable";

    /**
     * Null after the no-argument constructor until setModeratorVariable is called; neither
     * constructor checks for null.
     */
    private LatentVariable moderatorVariable;

    ModeratingEffect() {
        super(ModelType.MODERATING_EFFECT);
    }

    ModeratingEffect(LatentVariable predictorVariable, LatentVariable dependentVariable, LatentVariable moderatorVariable) {
        super(ModelType.MODERATING_EFFECT, predictorVariable, dependentVariable);
        this.moderatorVariable = moderatorVariable;
    }

    public void setModeratorVariable(LatentVariable moderatorVariable) {
        this.moderatorVariable = moderatorVariable;
    }

    public LatentVariable getModeratorVariable() {
        return moderatorVariable;
    }

    /**
     * Returns the constant rather than a stored field; it matches the type passed to the super
     * constructor.
     */
    public ModelType getModelType() {
        return ModelType.MODERATING_EFFECT;
    }
}
