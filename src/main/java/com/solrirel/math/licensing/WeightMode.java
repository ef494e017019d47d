package com.solrirel.math.licensing;

/**
 * Which cases and weights the variances and covariances of {@link EffectStats} use.
 */
public enum WeightMode {
    /** Every case, unweighted. */
    DEFAULT,
    /** Only the cases where no value involved is the missing-value marker, unweighted. */
    PAIRWISE,
    /** Like PAIRWISE, with each case weighted. */
    PAIRWISE_WEIGHTED,
    /** Every case, weighted. */
    WEIGHTED
}
