package com.solrirel.activation;

/**
 * Watches an algorithm's run over the data of one project file.
 */
public interface AlgorithmObserver {
}
