package com.solrirel.analysis.activation.remote2;

/**
 * An element of a model as the algorithms and reports name it: a construct or an indicator.
 */
public interface ScaledItem {

	/** The name shown in reports. */
	String getCaption();
}
