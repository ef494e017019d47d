/*
 * Lombok generates a getter for each of the six fields and one constructor taking them all in
 * declared order, with no setters.
 */
package com.solrirel.analysis.activation.remote.check;

import com.solrirel.analysis.activation.remote.check.model.FeatureList;
import com.solrirel.common.i18n.ITranslationKey;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
final class ValidationResult {
    private double quantity;
    private double[] values;
    private boolean allowed;
    private ITranslationKey message;
    private ValidationDetail detail;
    private List<FeatureList.Entry> features;
}
