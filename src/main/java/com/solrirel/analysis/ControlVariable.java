package com.solrirel.analysis;

import com.solrirel.analysis.activation.remote2.ScaledItem;

/**
 * A control variable of a PROCESS model: measured by indicators like a construct, it enters the
 * regressions of the endogenous constructs it points at, but no effect runs through it.
 */
public interface ControlVariable extends ScaledItem {
}
