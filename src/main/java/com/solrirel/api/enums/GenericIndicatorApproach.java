/*
 * Lists four indicator approaches and maps each to its translation key for display through the
 * switch in getTranslationKey.
 */
package com.solrirel.api.enums;

import com.solrirel.NamedEnum;
import com.solrirel.UnsupportedLicenseOperation;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

public enum GenericIndicatorApproach implements NamedEnum {

    PRODUCT_INDICATORS, MEAN_CENTERING, DOUBLE_MEAN_CENTERING,
    ORTHOGONALIZATION;

    /**
     * Each of the four constants has its own case, so the default throw is reached only by a
     * constant that has no case here.
     */
    public ITranslationKey getTranslationKey() {
        switch (this) {
            case PRODUCT_INDICATORS:
                return Messages.GenericIndicatorApproach_PRODUCT_INDICATORS;
            case DOUBLE_MEAN_CENTERING:
                return Messages.GenericIndicatorApproach_DOUBLE_MEAN_CENTERING;
            case MEAN_CENTERING:
                return Messages.GenericIndicatorApproach_MEAN_CENTERING;
            case ORTHOGONALIZATION:
                return Messages.GenericIndicatorApproach_ORTHOGONALIZATION;
            default:
                throw new UnsupportedLicenseOperation();
        }
    }
}
