package com.solrirel.analysis;

/**
 * Marks what an algorithm computes (see AbstractAlgorithm's second type parameter); its report
 * (AbstractAlgorithmReport) reads it.
 */
public interface AnalysisResult {
}
