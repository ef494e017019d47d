package com.solrirel.model.validation;

import static com.solrirel.api.enums.ModelType.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.MeasurementModelType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.ScaleType;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.common.i18n.Messages;
import com.solrirel.model.ModelFixture;
import com.solrirel.model.graphic.ConnectionState;
import com.solrirel.model.graphic.Node;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Each editor type's validator, reached through Root.validateModel: the invalid elements of a
 * small wrong model carry the message of the rule they break, a correct model stays valid.
 */
class ValidatorsTest {

	private static Map<String, String> validate(ModelFixture f) {
		f.root().validateModel(true);
		return f.marks();
	}

	/** A latent variable with its indicators, reflective. */
	private static Node latent(ModelFixture f, ModelType lv, ModelType mv, ModelType loading, String name, String... indicators) {
		Node node = f.node(lv, name);
		for (String indicator : indicators) {
			f.connect(node, f.node(mv, indicator), loading);
		}
		return node;
	}

	@Test
	void pls() {
		var f = new ModelFixture(EditorType.PLS);
		Node a = latent(f, LATENT_VARIABLE, STANDARD_MANIFEST_VARIABLE, CONNECTION_BETWEEN_LV_AND_MV, "A", "a1", "a2");
		Node b = latent(f, LATENT_VARIABLE, STANDARD_MANIFEST_VARIABLE, CONNECTION_BETWEEN_LV_AND_MV, "B", "b1");
		f.connect(a, b, CONNECTION_BETWEEN_LV_AND_LV);
		assertEquals(Map.of(), validate(f));
		assertTrue(f.root().isValid());

		Node c = f.node(LATENT_VARIABLE, "C");
		f.connect(b, c, CONNECTION_BETWEEN_LV_AND_LV);
		f.connect(c, a, CONNECTION_BETWEEN_LV_AND_LV);
		f.node(STANDARD_MANIFEST_VARIABLE, "loose");
		String cycle = Messages.PathModelEditor_this_connection_is_part_of_a_cycle.name();
		assertEquals(Map.of("C", Messages.PathModelEditor_this_latent_variable_has_no_indicators.name(),
				"loose", Messages.PathModelEditor_this_manifest_variable_os_not_connected_to_a_latent_variable.name(),
				"A->B", cycle, "B->C", cycle, "C->A", cycle), validate(f));
		Messages.fillMissingTranslationsWithDefaultValues();
		assertEquals("PathModelEditor_this_latent_variable_has_no_indicators", EditorType.PLS.behavior().nodeTooltipProperty(c).getValue());
	}

	@Test
	void multipleRegression() {
		var f = new ModelFixture(EditorType.MULTIPLE_REGRESSION);
		Node y = f.node(REGRESSION_DEPENDENT_VARIABLE, "Y");
		y.setIndicatorName("Y");
		for (String name : new String[] { "X1", "X2" }) {
			Node x = f.node(REGRESSION_INDEPENDENT_VARIABLE, name);
			x.setIndicatorName(name);
			f.connect(x, y, CONNECTION_BETWEEN_DEPENDENT_AND_INDEPENDENT_VARIABLE);
		}
		f.connect(f.node(REGRESSION_INTERCEPT, "I"), y, CONNECTION_BETWEEN_DEPENDENT_AND_INTERCEPT);
		assertEquals(Map.of(), validate(f));

		f.connect(f.node(REGRESSION_INTERCEPT, "I2"), y, CONNECTION_BETWEEN_DEPENDENT_AND_INTERCEPT);
		f.node(REGRESSION_INDEPENDENT_VARIABLE, "X3");
		Node again = f.node(REGRESSION_INDEPENDENT_VARIABLE, "X4");
		again.setIndicatorName("Y");
		f.connect(again, y, CONNECTION_BETWEEN_DEPENDENT_AND_INDEPENDENT_VARIABLE);
		Node y2 = f.node(REGRESSION_DEPENDENT_VARIABLE, "Y2");
		assertEquals(Map.of("I", Messages.PathModelEditor_only_one_intercept_is_allowed.name(),
				"I2", Messages.PathModelEditor_only_one_intercept_is_allowed.name(),
				"X3", Messages.PathModelEditor_the_variable_is_not_connected_to_the_dependent_variable.name(),
				"X4", Messages.PathModelEditor_the_indicator_is_already_used_for_another_variable.name(),
				"Y", Messages.PathModelEditor_there_are_more_than_one_dependent_variables.name(),
				"Y2", Messages.PathModelEditor_there_are_more_than_one_dependent_variables.name()), validate(f));

		var empty = new ModelFixture(EditorType.MULTIPLE_REGRESSION);
		validate(empty);
		assertFalse(empty.root().isValid());
	}

	@Test
	void process() {
		var f = new ModelFixture(EditorType.PROCESS);
		ModelType mv = PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE;
		Node x = latent(f, PROCESS_MODEL_LATENT_VARIABLE, mv, CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_MV, "X", "x1");
		Node y = latent(f, PROCESS_MODEL_LATENT_VARIABLE, mv, CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_MV, "Y", "y1");
		Node c = latent(f, PROCESS_MODEL_CONTROL_VARIABLE, mv, CONNECTION_BETWEEN_PROCESS_CV_AND_PROCESS_MV, "C", "c1");
		f.connect(x, y, CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV);
		f.connect(c, y, CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_CV);
		assertEquals(Map.of(), validate(f));

		f.connect(c, x, CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_CV);
		f.node(PROCESS_MODEL_LATENT_VARIABLE, "Z");
		assertEquals(Map.of("C->X", Messages.PathModelEditor_control_variables_can_only_be_connected_to_endogenous_constructs.name(),
				"Z", Messages.PathModelEditor_this_latent_variable_is_not_connected_to_other_latent_variables.name()), validate(f));
	}

	@Test
	void cbsem() {
		var f = new ModelFixture(EditorType.CBSEM);
		Node a = cbsemLatent(f, "A", "a1", "a2", "a3");
		Node b = cbsemLatent(f, "B", "b1", "b2", "b3");
		f.connect(a, b, CBSEM_CONNECTION_BETWEEN_LV_AND_LV);
		Node eb = f.node(CBSEM_ERROR_TERM, "eB");
		f.connect(eb, b, CBSEM_CONNECTION_BETWEEN_LV_AND_ERROR_TERM);
		assertEquals(Map.of(), validate(f));

		f.root().removeConnection(eb.getOutgoingConnections().get(0));
		Node c = cbsemLatent(f, "C", "c1", "c2");
		c.getOutgoingConnections().stream().filter(l -> l.getTarget().getName().equals("c2")).findFirst().orElseThrow().getTarget()
				.setIndicatorName("a1");
		f.connect(b, c, CBSEM_CONNECTION_BETWEEN_LV_AND_LV);
		Node c3 = f.node(CBSEM_STANDARD_MANIFEST_VARIABLE, "c3");
		f.connect(c, c3, CBSEM_CONNECTION_BETWEEN_LV_AND_MV);
		f.connect(f.node(CBSEM_ERROR_TERM, "eA"), a, CBSEM_CONNECTION_BETWEEN_LV_AND_ERROR_TERM);
		assertEquals(Map.of("B", Messages.PathModelEditor_this_variable_has_no_error_term.name(),
				"C", Messages.PathModelEditor_this_variable_has_no_error_term.name(),
				"c2", Messages.PathModelEditor_this_manifest_variable_is_already_used.name(),
				"c3", Messages.PathModelEditor_this_variable_has_no_error_term.name(),
				"eA", Messages.PathModelEditor_this_error_term_is_unnecessary.name()), validate(f));
	}

	@Test
	void cbsemHigherOrderConstructNeedsTwoLowerOrderConstructs() {
		var f = new ModelFixture(EditorType.CBSEM);
		Node h = f.node(CBSEM_LATENT_VARIABLE, "H");
		h.setMeasurementModelType(MeasurementModelType.REFLECTIVE);
		for (String name : new String[] { "A", "B" }) {
			Node lower = cbsemLatent(f, name, name + "1", name + "2", name + "3");
			f.connect(h, lower, CBSEM_CONNECTION_BETWEEN_LV_AND_LV).setSourceState(ConnectionState.of("1"));
			f.connect(f.node(CBSEM_ERROR_TERM, "e" + name), lower, CBSEM_CONNECTION_BETWEEN_LV_AND_ERROR_TERM);
		}
		assertEquals(Map.of(), validate(f));

		f.root().removeConnection(h.getOutgoingConnections().get(0));
		assertEquals(Messages.PathModelEditor_higher_order_constructs_need_at_least_2_successor_constructs.name(), validate(f).get("H"));
	}

	/** A reflective CB-SEM construct whose first loading is fixed to 1, each indicator with its error term. */
	private static Node cbsemLatent(ModelFixture f, String name, String... indicators) {
		Node lv = latent(f, CBSEM_LATENT_VARIABLE, CBSEM_STANDARD_MANIFEST_VARIABLE, CBSEM_CONNECTION_BETWEEN_LV_AND_MV, name, indicators);
		lv.setMeasurementModelType(MeasurementModelType.REFLECTIVE);
		lv.getOutgoingConnections().get(0).setSourceState(ConnectionState.of("1"));
		lv.getOutgoingConnections().forEach(l -> f.connect(f.node(CBSEM_ERROR_TERM, "e" + l.getTarget().getName()), l.getTarget(),
				CBSEM_CONNECTION_BETWEEN_MV_AND_ERROR_TERM));
		return lv;
	}

	@Test
	void gsca() {
		var f = new ModelFixture(EditorType.GSCA);
		Node a = latent(f, GSCA_LATENT_VARIABLE, GSCA_STANDARD_MANIFEST_VARIABLE, GSCA_CONNECTION_BETWEEN_LV_AND_MV, "A", "a1", "a2");
		Node b = latent(f, GSCA_LATENT_VARIABLE, GSCA_STANDARD_MANIFEST_VARIABLE, GSCA_CONNECTION_BETWEEN_LV_AND_MV, "B", "b1");
		f.connect(a, b, GSCA_CONNECTION_BETWEEN_LV_AND_LV);
		assertEquals(Map.of(), validate(f));

		var details = new IndicatorDetails();
		details.setScaleInformation(new ScaleInformation());
		details.getScaleInformation().setType(ScaleType.CATEGORICAL);
		Node a1 = a.outgoingNeighborsOfTypes(true, GSCA_STANDARD_MANIFEST_VARIABLE).get(0);
		a1.setIndicatorDetails(details);
		Node c = latent(f, GSCA_LATENT_VARIABLE, GSCA_STANDARD_MANIFEST_VARIABLE, GSCA_CONNECTION_BETWEEN_LV_AND_MV, "C", "c1");
		c.setCaption("A");
		f.connect(b, c, GSCA_CONNECTION_BETWEEN_LV_AND_LV);
		f.connect(a, b, CONNECTION_BETWEEN_LV_AND_LV);
		Map<String, String> marks = validate(f);
		assertEquals(Messages.PathModelEditor_categorical_indicators_cannot_be_used.name(),
				marks.get(a1.getName()));
		assertEquals(Messages.PathModelEditor_construct_report_name_must_be_unique.name(), marks.get("A"));
		assertEquals(Messages.PathModelEditor_construct_report_name_must_be_unique.name(), marks.get("C"));
		assertEquals(Messages.PathModelEditor_this_connection_conflicts_with_another_connection_between_the_same_latent_variables.name()
				+ "|" + Messages.PathModelEditor_this_connection_conflicts_with_another_connection_between_the_same_latent_variables.name(),
				marks.get("A->B"));
		assertEquals(4, marks.size());
	}
}
