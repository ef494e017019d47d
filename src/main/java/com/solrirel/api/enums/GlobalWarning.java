/*
 * Defines global warnings. Each constant carries a translation key for its label and a URL string,
 * both set through the Lombok-generated constructor in argument order, and findById resolves a
 * constant from a text id.
 */
package com.solrirel.api.enums;

import com.solrirel.NamedEnum;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
public enum GlobalWarning implements NamedEnum {

    CBSEM_MANY_BOOTSTRAPPING_SAMPLE_FAILURES(
            Messages.GlobalWarning_cbsem_bootstrapping_samples_failed,
            "https://www.vendor.example/faq/app4/cbsem-bootstrapping-issues");
    @Getter
    private ITranslationKey label;
    @Getter
    private String url;

    /**
     * Compares the id with each constant name ignoring case, so the constant's name in lower case
     * still matches it. A null, empty or whitespace-only id, or one that matches no name, returns
     * null rather than throwing.
     */
    static public GlobalWarning findById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }

        for (GlobalWarning it: values()) {
            if (it.name().equalsIgnoreCase(id)) {
                return it;
            }
        }
        return null;
    }
}
