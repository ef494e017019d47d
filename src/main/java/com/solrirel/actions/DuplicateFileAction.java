package com.solrirel.actions;

import com.solrirel.activation.Project2;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.licensecheck.EventBus;
import com.solrirel.common.licensecheck.EventBusHolder;
import com.solrirel.common.licensecheck.EventType;
import com.solrirel.ui.components.icon.SmartIcon;
import com.solrirel.ui.dialogs.NameInputDialog;
import com.solrirel.ui.nativecheck.ImportHandlerFactory;
import com.solrirel.ui.nativecheck.WorkspaceViewModel;

import javafx.beans.binding.BooleanExpression;
import javafx.scene.Node;

public class DuplicateFileAction extends Action {

   private WorkspaceViewModel workspaceContext = ImportHandlerFactory.getViewModel();

   private EventBus eventBus = EventBusHolder.getEventBus();

   @Override
   public BooleanExpression disabledCondition() {
      return workspaceContext.targetSelectedProperty().not();
   }

   @Override
   protected void performAction(Node actionSource) {
      promptDuplicate(workspaceContext.getCursorTarget());
   }

   private void promptDuplicate(Project2 dataFile) {
      final NameInputDialog nameDlg = new NameInputDialog(dataFile.getPath(), dataFile);
      nameDlg.showDialog().ifPresent(name-> {
         name = name + "." + dataFile.getExtension();
         Project2 child = dataFile.createChild(dataFile.getPath(), name);
         if (child != null) {
            eventBus.publish(EventType.RESOURCE_ADDED, child);
         }
      });
   }

   @Override
   public SmartIcon getIcon() {
      return SmartIcon.copy;
   }

   @Override
   public ITranslationKey getTitle() {
      return Messages.main_menu_file_duplicate;
   }

}
