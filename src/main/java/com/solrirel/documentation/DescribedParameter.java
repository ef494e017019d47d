package com.solrirel.documentation;

/**
 * A parameter or algorithm with a label in the user's language.
 */
public interface DescribedParameter {
	String getLabel();
}
