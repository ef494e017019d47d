/*
 * Declares a subclass of AbstractCheck that adds no fields or methods of its own.
 */
package com.solrirel.analysis.activation2.security.nativelib;

import com.solrirel.analysis.license.AbstractCheck;

public class ChartPlot extends AbstractCheck {
}
