/*
 * Lists image export formats, each with a description key built by Messages.UNTRANSLATED from the
 * format's literal name, exposed through a Lombok getter.
 */
package com.solrirel.api.enums;

import com.solrirel.NamedEnum;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Enumeration of all supported graphic formats.
 */
@AllArgsConstructor
public enum GraphicExportFormat implements NamedEnum {


    PNG(Messages.UNTRANSLATED("PNG")),
    SVG(Messages.UNTRANSLATED("SVG"));

    @Getter
    private ITranslationKey description;

}
