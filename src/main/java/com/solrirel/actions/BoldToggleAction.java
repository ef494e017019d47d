package com.solrirel.actions;

import com.solrirel.api.enums.EditorType;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensing.Feature;
import com.solrirel.model.actions.CompositeCondition;
import com.solrirel.model.actions.Condition;
import com.solrirel.model.actions.ConditionFactory;
import com.solrirel.model.graphic.GraphicStyle;
import com.solrirel.math.matrix.LicenseManager;
import com.solrirel.ui.dialogs.LicenseRequiredDialog;
import com.solrirel.ui.license4.EditorContext;
import com.solrirel.ui.components.icon.SmartIcon;
import com.solrirel.ui.startup.StartupCheck;

import java.util.List;

import javafx.beans.value.ObservableBooleanValue;

public class BoldToggleAction extends EditorAction {

   public BoldToggleAction(EditorContext context) {
      super(context);
   }

   @Override
   protected Condition createCondition(EditorContext context) {
      if (!LicenseManager.getInstance().hasFeature(Feature.MOFNT)) {
         new LicenseRequiredDialog().showDialog();
         return null;
      }
      LicenseManager.getInstance().enableFeature(Feature.MOFNT);
      CompositeCondition result = new CompositeCondition();
      List<GraphicStyle> bms = selected(context, GraphicStyle.class);
      GraphicStyle first = bms.get(0);
      bms.forEach(bm -> {
         result.add(new ConditionFactory<>(bm,
                 !first.getFontBold(),
                 GraphicStyle::getFontBold,
                 GraphicStyle::setFontBold));
      });
      return result;
   }

   @Override
   protected ObservableBooleanValue createEnabledValue(EditorType editorType, StartupCheck group) {
      return group.fontStyleEnabled;
   }

   @Override
   public SmartIcon getIcon() {
      return SmartIcon.bold;
   }

   @Override
   public ITranslationKey getTitle() {
      return Messages.PathModelEditorToolbar_bold;
   }

}
