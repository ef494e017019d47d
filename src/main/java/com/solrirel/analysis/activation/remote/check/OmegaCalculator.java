/*
 * Builds a per-group workspace of model matrices and turns it into a fit value Ω, derivative
 * outputs and standard errors for one set of parameter values. The constructor copies each group's
 * loadings, inner paths, residual and intercept matrices, with NaN and positive infinity zeroed,
 * and adds every parameter's value into the matrices it touches. computeOutput then reads that
 * shared workspace to form each group's implied covariance Σ, its inverse and mean term. It passes
 * these to ServerLicenseBackend.evaluate for Ω, and for ML and GLS models it feeds signed,
 * weighted derivatives into a DialogOwner builder. Everything is packed into a Calculation with
 * one ScaledItem per group.
 */
package com.solrirel.analysis.activation.remote.check;

import com.solrirel.UnsupportedLicenseOperation;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.activation.remote.LatentVariable;
import com.solrirel.analysis.activation.remote.check.ModelSpecification.Model;
import com.solrirel.analysis.activation.remote.check.ModelSpecification.Parameter;
import com.solrirel.analysis.activation.remote.check.ModelSpecification.ParameterType;
import com.solrirel.math.matrix.IndexPair;
import com.solrirel.math.matrix.Matrix;

import lombok.Data;

/**
 * Computes Ω and its derivatives for each group of a model.
 */
final class OmegaCalculator {
    /**
     * Each of these arrays is indexed by group number and holds that group's working copy after
     * parameter values were added.
     */
    private Matrix<IManifestVariable, LatentVariable>[] loadings;
    private Matrix<LatentVariable, LatentVariable>[] innerPaths;
    private Matrix<LatentVariable, LatentVariable>[] latentResiduals;
    private Matrix<IManifestVariable, IManifestVariable>[] indicatorResiduals;
    /**
     * Both intercept arrays keep null entries when the model has no mean structure.
     */
    private Matrix<IManifestVariable, String>[] manifestIntercepts;
    private Matrix<LatentVariable, String>[] latentIntercepts;

    private Model model;
    /**
     * When true, every derivative output is multiplied by -1 along with the group weight.
     */
    private boolean negated;
    /**
     * Indexed by Parameter.getIndex(). The reference is kept as given, and computeOutput stores a
     * clone in the result.
     */
    private double[] parameterValues;

    /**
     * Creates a part to compute Ω.
     *
     * @param model The base model to do the calculation with.
     * @param negated Whether the derivative outputs should be negated.
     * @param parameterValues The parameter values.
     */
    public OmegaCalculator(Model model,
                           boolean negated,
                           double[] parameterValues) {
        this.model = model;
        this.negated = negated;
        this.parameterValues = parameterValues;

        // Copy the model matrices of each group into our new workspace.
        Model.Group[] groups = model.groupArray();
        // Arrays are sized by the group count, so a group's matrices sit at the same index as the
        // group.
        loadings = new Matrix[groups.length];
        innerPaths = new Matrix[groups.length];
        latentResiduals = new Matrix[groups.length];
        indicatorResiduals = new Matrix[groups.length];
        manifestIntercepts = new Matrix[groups.length];
        latentIntercepts = new Matrix[groups.length];
        for (int i = 0; i < groups.length; i++) {
            Model.Group group = groups[i];
            loadings[i] = replaceNonFinite(group.getLoadings().getMatrix());
            innerPaths[i] = replaceNonFinite(group.getInnerPaths().getMatrix());
            latentResiduals[i] = replaceNonFinite(group.getLatentResiduals().getMatrix());
            indicatorResiduals[i] = replaceNonFinite(group.getIndicatorResiduals().getMatrix());
            if (model.hasMeanStructure()) {
                manifestIntercepts[i] = replaceNonFinite(group.getManifestIntercepts().getMatrix());
                latentIntercepts[i] = replaceNonFinite(group.getLatentIntercepts().getMatrix());
            }
        }

        // Apply the parameter values.
        for (Parameter parameter : model.getParameters()) {
            // One matrix per group listed in the parameter, so a parameter shared by groups 0 and
            // 2 is added into both groups' matrices.
            for (Matrix matrix : matricesFor(parameter)) {
                for (IndexPair pair : parameter.getPairs()) {
                    // The value is added to the copied entry, so a fixed starting value plus a
                    // parameter value of 0.3 gives their sum, and a pair listed twice receives the
                    // value twice.
                    matrix.addAt(pair, parameterValues[parameter.getIndex()]);
                }

                // PSI and THETA hold covariances, so each off-diagonal pair is mirrored to keep the
                // matrix symmetric.
                if (parameter.getType() == ParameterType.PSI ||
                        parameter.getType() == ParameterType.THETA) {
                    for (IndexPair pair : parameter.getPairs()) {
                        // Diagonal pairs are skipped here so they are not added a second time; a
                        // pair (2,1) with value 0.3 also adds 0.3 at (1,2).
                        if (pair.getRow() != pair.getColumn())
                        matrix.addAt(pair.transposed(), parameterValues[parameter.getIndex()]);
                    }
                }
            }
        }
    }

    /**
     * Fills in the model results after analysis.
     *
     * @return The calculation object with the model results.
     */
    public Calculation computeOutput() {
        // The loop bounds below come from getGroups, while the workspace arrays were sized from
        // groupArray.
        int groups = model.getGroups();

        // Model-implied covariances, their inverses and mean terms per group.
        Matrix[] sigmas = new Matrix[groups];
        Matrix[] sigmaInverses = new Matrix[groups];
        Matrix[] meanTerms = new Matrix[groups];
        Matrix[] loadingsAdjusted = new Matrix[groups];
        Matrix[] inverseTransposed = new Matrix[groups];

        for (int i = 0; i < groups; i++) {
            // Transposed inverse of (I - B).
            Matrix identity = innerPaths[i].emptyLike();
            for (int i1 = 0; i1 < identity.rows(); i1++) {
                identity.set(i1, i1, 1.0d);
            }

            // (I - B) is inverted and then transposed. The transposed form is kept for the
            // normalized loadings and stored as beta in the result.
            inverseTransposed[i] = identity.subtract(innerPaths[i]).inverse().transpose();
            if (model.isNormalized()) {
                // With normalization the loadings are multiplied by the transposed inverse;
                // otherwise the raw loadings are used, and every later product uses whichever was
                // chosen.
                loadingsAdjusted[i] = loadings[i].multiply(inverseTransposed[i]);
            } else {
                loadingsAdjusted[i] = loadings[i];
            }

            // Σ is the adjusted loadings times Ψ times their transpose, plus Θ.
            sigmas[i] = loadingsAdjusted[i]
                    .multiply(latentResiduals[i].multiply(loadingsAdjusted[i].transpose()))
                    .add(indicatorResiduals[i]);
            // Copying the upper triangle down hands derive and evaluate an exactly symmetric Σ,
            // even where the products leave rounding differences.
            symmetrize(sigmas[i]);
            // Its result is stored as the inverse and used as Σ⁻¹ in omegaOf.
            sigmaInverses[i] = ServerLicenseBackend.derive(sigmas[i]);

            // The mean term stays null without a mean structure; omegaOf only reads it when a mean
            // structure exists.
            meanTerms[i] = null;
            if (model.hasMeanStructure()) {
                meanTerms[i] = manifestIntercepts[i].add(loadingsAdjusted[i].multiply(latentIntercepts[i]));
            }
        }

        // A single Ω value is computed across all groups at once.
        double omega = ServerLicenseBackend.evaluate(model, sigmas, sigmaInverses, meanTerms);

        DialogOwner.Builder omegaBuilder = DialogOwner.builder();
        for (int i = 0; i < groups; i++) {
            Model.Group group = model.getGroup(i);

            // Sign and group weight applied to the outputs.
            double sign = (negated ? -1.0d : 1.0d) * model.getWeight(i);

            // Only the ML and GLS estimators add derivative outputs. Groups fitted by any other
            // estimator contribute nothing to the builder.
            if (model.getEstimator() == Estimator.ML || model.getEstimator() == Estimator.GLS) {
                OmegaOutput omegaOutput = omegaOf(sigmas[i],
                        sigmaInverses[i],
                        meanTerms[i],
                        model,
                        group.getCrossMatrix(),
                        group.getCovarianceMatrix(),
                        group.getWeightMatrix(),
                        group.getSampleSize());
                // This is the transpose of the adjusted loadings, not of the raw ones.
                Matrix loadingsT = loadingsAdjusted[i].transpose();

                if (model.isNormalized()) {
                    // Transposing back gives the plain inverse of (I - B).
                    Matrix inverseBeta = inverseTransposed[i].transpose();
                    // inner is Ωσ times the adjusted loadings, Ψ and the inverse of (I - B), and
                    // it is shared by both outputs below.
                    Matrix inner = omegaOutput.getOmegaSigma()
                            .multiply(loadingsAdjusted[i].multiply(latentResiduals[i].multiply(inverseBeta)));

                    if (model.hasMeanStructure()) {
                        Matrix meanPart = omegaOutput.getOmegaMu()
                                .multiply(latentIntercepts[i].transpose().multiply(inverseBeta));
                        // Unlike the line above, this uses the raw loadings between two factors of
                        // the inverse of (I - B).
                        Matrix second = inverseBeta.multiply(loadings[i].transpose()
                                        .multiply(omegaOutput.getOmegaMu().multiply(latentIntercepts[i].transpose())))
                                .multiply(inverseBeta);

                        omegaBuilder.omegaMu(meanPart.add(inner).scale(sign));
                        omegaBuilder.omegaSigma(second.add(loadingsT.multiply(inner)).scale(sign).transpose());
                    } else {
                        omegaBuilder.omegaMu(inner.scale(sign));
                        omegaBuilder.omegaSigma(loadingsT.multiply(inner).scale(sign).transpose());
                    }
                } else {
                    // Without normalization the Ωσ term uses the raw loadings and Ψ only, and no
                    // omegaSigma matrix is produced.
                    Matrix sigmaPart = omegaOutput.getOmegaSigma().multiply(loadings[i]).multiply(latentResiduals[i]);

                    if (model.hasMeanStructure()) {
                        omegaBuilder.omegaMu(omegaOutput.getOmegaMu().multiply(latentIntercepts[i].transpose()).add(sigmaPart).scale(sign));
                    } else {
                        omegaBuilder.omegaMu(sigmaPart.scale(sign));
                    }
                    omegaBuilder.omegaSigma(null);
                }

                // Only the diagonal is halved, so a diagonal entry of 4.0 becomes 2.0 while
                // off-diagonal entries keep their full value.
                Matrix sigmaHalf = loadingsT.multiply(omegaOutput.getOmegaSigma().multiply(loadingsAdjusted[i])).scale(sign);
                for (int x = 0; x < sigmaHalf.rows(); x++) {
                    sigmaHalf.set(x, x, 0.5d * sigmaHalf.get(x, x));
                }
                omegaBuilder.sigmaLatent(sigmaHalf);

                // Same halving, applied to the signed Ωσ itself rather than its projection onto
                // the latent variables.
                Matrix omegaHalf = omegaOutput.getOmegaSigma().scale(sign);
                for (int x = 0; x < omegaHalf.rows(); x++) {
                    omegaHalf.set(x, x, 0.5d * omegaHalf.get(x, x));
                }
                omegaBuilder.omegaSigmaHalf(omegaHalf);

                // Mean derivatives exist only with a mean structure, because omegaMu comes from
                // the mean difference in omegaOf.
                if (model.hasMeanStructure()) {
                    omegaBuilder.derivativeMu(omegaOutput.getOmegaMu().scale(sign));
                    omegaBuilder.derivativeSigma(omegaOutput.getOmegaMu()
                            .transpose()
                            .multiply(loadingsAdjusted[i])
                            .transpose()
                            .scale(sign));
                }
            }
        }

        // Standard errors come from the builder's Jacobian, evaluated against the model's
        // parameter list after all groups were added.
        double[] standardErrors = omegaBuilder.jacobian().setDiagonal(model.getParameters());

        Calculation.Builder calculation = Calculation.builder();
        // Cloning gives the result its own array, so later writes to the caller's array do not
        // change it.
        calculation.parameterValues(parameterValues.clone());
        calculation.omega(omega);
        calculation.standardErrors(standardErrors);
        // Each item carries that group's workspace and derived matrices; beta holds the transposed
        // inverse of (I - B), not B itself.
        for (int i = 0; i < groups; i++) {
            calculation.addItem(Calculation.ScaledItem.builder()
                    .group(i)
                    .loadings(loadings[i])
                    .innerPaths(innerPaths[i])
                    .latentResiduals(latentResiduals[i])
                    .indicatorResiduals(indicatorResiduals[i])
                    .manifestIntercepts(manifestIntercepts[i])
                    .latentIntercepts(latentIntercepts[i])
                    .sigma(sigmas[i])
                    .sigmaInverse(sigmaInverses[i])
                    .beta(inverseTransposed[i])
                    .meanTerm(meanTerms[i])
                    .build());
        }

        return calculation.build();
    }

    /**
     * Lombok generates the constructor for both final fields and their getters; toString is
     * replaced with a fixed label.
     */
    @Data
    private static class OmegaOutput {
        private final Matrix<IManifestVariable, String> omegaMu;
        private final Matrix<IManifestVariable, IManifestVariable> omegaSigma;

        @Override
        public String toString() {
            return "Calculation.OmegaOutput(omegaMu=" + getOmegaMu() + ", omegaSigma=" + getOmegaSigma() + ")";
        }
    }

    /**
     * Returns a mean derivative and a covariance derivative for one group. The mean derivative
     * stays null unless the model has a mean structure and cross moments are given.
     */
    private static OmegaOutput omegaOf(Matrix<IManifestVariable, IManifestVariable> sigma,
                                       Matrix<IManifestVariable, IManifestVariable> sigmaInverse,
                                       Matrix<IManifestVariable, String> meanTerm,
                                       Model model,
                                       Matrix<String, IManifestVariable> cross,
                                       Matrix<IManifestVariable, IManifestVariable> covariance,
                                       Matrix<IManifestVariable, IManifestVariable> weight,
                                       int n) {
        Matrix matrix = null;

        switch (model.getEstimator()) {
            case ML:
                // With means, the covariance is widened by the outer product of the mean
                // difference. Reassigning the parameter only changes this local reference.
                if (model.hasMeanStructure() && cross != null) {
                    // Difference between the sample cross-product moments and the structure mean estimation.
                    Matrix mean = cross.transpose().subtract(meanTerm);
                    covariance = covariance.add(mean.multiply(mean.transpose()));
                    // This is (meanᵀ Σ⁻¹)ᵀ, giving a column per mean-term column.
                    matrix = mean.transpose().multiply(sigmaInverse).transpose();
                }

                // Differentiation matrix over V.
                Matrix d2 = sigmaInverse.multiply(covariance.subtract(sigma)).multiply(sigmaInverse);
                return new OmegaCalculator.OmegaOutput(matrix, d2);
            case GLS:
                if (model.hasMeanStructure() && cross != null) {
                    // Difference between the sample cross-product moments and the structure mean estimation.
                    Matrix mean = cross.transpose().subtract(meanTerm);
                    // GLS weights the mean difference by the weight matrix instead of Σ⁻¹, and the
                    // covariance is not widened.
                    matrix = mean.transpose().multiply(weight).transpose();
                }

                // Differentiation matrix over V.
                d2 = weight.multiply(covariance.subtract(sigma)).multiply(weight).scale((n - 1d)/n);
                return new OmegaCalculator.OmegaOutput(matrix, d2);
            default:
                // computeOutput only calls this for ML and GLS, so this branch is reached only by
                // other callers.
                throw new UnsupportedLicenseOperation();
        }
    }

    /**
     * Replaces the lower triangle of the given matrix with the values of the upper triangle.
     *
     * @param matrix The matrix to mirror.
     * @param <R> The row label type.
     * @param <C> The column label type.
     */
    private static <R, C> void symmetrize(Matrix<R, C> matrix) {
        for (int r = 0; r < matrix.rows(); r++) {
            // Only entries below the diagonal are written; in a 3x3 matrix, (1,0), (2,0) and (2,1)
            // take the values at (0,1), (0,2) and (1,2).
            for (int c = 0; c < r; c++) {
                matrix.set(r, c, matrix.get(c, r));
            }
        }
    }

    /**
     * Copies the given matrix and replaces NaN and positive infinity with zero.
     *
     * @param matrix The matrix with the faulty values.
     * @param <R> The row label type.
     * @param <C> The column label type.
     * @return A new matrix with NaN and positive infinity values replaced by 0d.
     */
    private static <R, C> Matrix<R, C> replaceNonFinite(Matrix<R, C> matrix) {
        // Working on a copy leaves the group's own matrix unchanged; negative infinity is not
        // among the replaced values.
        Matrix result = matrix.copy2();
        result.replace(Double.NaN, 0d);
        result.replace(Double.POSITIVE_INFINITY, 0d);
        return result;
    }

    /**
     * @param contribution The parameter contribution description.
     *
     * @return An array with the matrices occurred in the contribution.
     */
    private Matrix[] matricesFor(Parameter contribution) {
        // The parameter's indices are group numbers; indices [0, 2] of a LAMBDA parameter return
        // loadings[0] and loadings[2].
        switch (contribution.getType()) {
            case LAMBDA:
                return contribution.getIndices().stream().map(integer -> loadings[integer]).toArray(length -> new Matrix[length]);
            case BETA:
                return contribution.getIndices().stream().map(integer -> innerPaths[integer]).toArray(length -> new Matrix[length]);
            case PSI:
                return contribution.getIndices().stream().map(integer -> latentResiduals[integer]).toArray(length -> new Matrix[length]);
            case THETA:
                return contribution.getIndices().stream().map(integer -> indicatorResiduals[integer]).toArray(length -> new Matrix[length]);
            case NU:
                return contribution.getIndices().stream().map(integer -> manifestIntercepts[integer]).toArray(length -> new Matrix[length]);
            case ALPHA:
                return contribution.getIndices().stream().map(integer -> latentIntercepts[integer]).toArray(length -> new Matrix[length]);
            default:
                throw new UnsupportedLicenseOperation();
        }
    }
}
