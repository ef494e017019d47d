package com.solrirel.ui.calculationwizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solrirel.FxThread;
import com.solrirel.common.i18n.Messages;
import com.solrirel.documentation.Algorithms;
import com.solrirel.documentation.DescribedParameter;

import java.util.ArrayList;
import java.util.List;

import javafx.event.Event;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.Test;

class FormGridBuilderTest {

	@Test
	void aRowLabelNamesItsControlAndOpensTheParameterDocumentation() throws Exception {
		List<DescribedParameter> opened = new ArrayList<>();
		FxThread.run(() -> {
			GridPane grid = new GridPane();
			FormGridBuilder form = new FormGridBuilder(grid, opened::add);
			CheckBox box = new CheckBox();
			form.addCheckBoxRow(Messages.common_save, Algorithms.PLS, box, false);

			Label label = (Label) grid.getChildren().get(0);
			assertSame(box, label.getLabelFor());
			assertEquals(1, GridPane.getColumnIndex(box));
			Event.fireEvent(label, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false,
					false, false, true, false, false, true, false, true, null));
		});
		assertEquals(List.of(Algorithms.PLS), opened);
	}
}
