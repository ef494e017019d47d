package com.solrirel.math.licensing;

public enum WeightMode {
    DEFAULT,
    PAIRWISE,
    PAIRWISE_WEIGHTED,
    WEIGHTED
}
