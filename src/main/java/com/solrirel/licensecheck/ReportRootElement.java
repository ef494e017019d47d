/*
 * Adapts a graphic Root to ChartDescriptor, titling the report with the root's report name passed
 * through untranslated and always marking it reportable.
 */
package com.solrirel.licensecheck;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.model.graphic.Root;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class ReportRootElement implements ChartDescriptor {

  private Root root;

  @Override
  public ITranslationKey getReportTitle() {
    return Messages.UNTRANSLATED(root.getNameInReport());
  }

  @Override
  public boolean isReportable() {
    return true;
  }
}
