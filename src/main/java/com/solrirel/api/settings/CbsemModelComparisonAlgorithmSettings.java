package com.solrirel.api.settings;

import static lombok.AccessLevel.PUBLIC;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.MeanStructureStrategy;
import com.solrirel.api.enums.MeasurementInvarianceSetup;
import com.solrirel.common.i18n.Messages;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Setter;

/**
 * Holds all the settings of a model comparison run
 * 
 *
 */
@Data
@EqualsAndHashCode(callSuper=true)
public class CbsemModelComparisonAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {
	
	/** name of the comparison model file  */
	@Setter(PUBLIC)
	private String comparisonModelFileName;
		
	/**
	 * Specifies how the mean structure of the first model is handled
	 */
	@Setter(PUBLIC)
	private MeanStructureStrategy meanStructureStrategy1 = MeanStructureStrategy.AUTO_CONSTRAINT_LVS;
	
	/** Specifies how the mean structure of the second model is handled */
	@Setter(PUBLIC)
	private MeanStructureStrategy meanStructureStrategy2 = MeanStructureStrategy.AUTO_CONSTRAINT_LVS;
	
	/** If True, the resulting model implies correlations between all latent variables */
	@Setter(PUBLIC)
	private boolean implyLatentVariableCorrelations1 = false;
	
	/** If True, the resulting model implies correlations between all latent variables */
	@Setter(PUBLIC)
	private boolean implyLatentVariableCorrelations2 = false;
	
	/** If True, the variance of causal indicators is set to 1 */
	@Setter(PUBLIC)
	private boolean implyCausalIndicatorVarianceOfOne1 = false;
	
	/** If True, the variance of causal indicators is set to 1 */
	@Setter(PUBLIC)
	private boolean implyCausalIndicatorVarianceOfOne2 = false;
	
	/** If True, correlations between the causal indicators of each construct are implied */
	@Setter(PUBLIC)
	private boolean implyCausalIndicatorCorrelationsPerConstruct1 = false;
	
	/** If True, correlations between the causal indicators of each construct are implied */
	@Setter(PUBLIC)
	private boolean implyCausalIndicatorCorrelationsPerConstruct2 = false;
	
	/** The groups used for a multi-group model comparison */
	@Setter(PUBLIC)
	private Set<VirtualGroup> groups = new HashSet<>();
	
	/** Measurement invariance setup of the first model */
	@Setter(PUBLIC)
	private MeasurementInvarianceSetup setup1 = MeasurementInvarianceSetup.MODEL1;

	/**
	 * Measurement invariance setup of the second model
	 */
	@Setter(PUBLIC)
	private MeasurementInvarianceSetup setup2 = MeasurementInvarianceSetup.MODEL1;
	
	
	@Override
	public HeaderMatrix<String,String,String> getHumanReadableSettings(AlgorithmPlugin plugin) {
		SettingsToStringBuilder builder = new SettingsToStringBuilder(Messages.Report_model_comparison_algorithm.translation());		
		// There are two value columns, one per model, and every addLine below passes the
		// first-model value before the second-model value.
		builder.setColumnHeaders(List.of(Messages.Report_settings_model_1.translation(), Messages.Report_settings_model_2.translation()));
		// The file name belongs only to the comparison model, so the first-model column is left
		// empty; the multigroup comparison (the same settings) compares no model file.
		if(plugin!=AlgorithmPlugin.CBSEM_MGA_MODELCOMPARISON) builder.addLine(Messages.ModelComparison_Comparison_model_file.translation(), "", comparisonModelFileName);		
		// Groups are shown only for the multi-group comparison plugin, and the same set fills both
		// columns.
		if(plugin==AlgorithmPlugin.CBSEM_MGA_MODELCOMPARISON) builder.addLine(Messages.Report_groups.translation(), groups,groups);			
		builder.addLine(Messages.CbsemBasicAlgorithm_imply_lv_correlations.translation(),implyLatentVariableCorrelations1,implyLatentVariableCorrelations2);
		builder.addLine(Messages.CbsemBasicAlgorithm_imply_causal_indicator_correlations_ff.translation(),implyCausalIndicatorCorrelationsPerConstruct1,implyCausalIndicatorCorrelationsPerConstruct2);
		builder.addLine(Messages.CbsemBasicAlgorithm_imply_causal_indicator_variance_ff.translation(),implyCausalIndicatorVarianceOfOne1,implyCausalIndicatorVarianceOfOne2);
		// The strategy and setup fields are dereferenced here, so none of them may be null when
		// the report is built.
		builder.addLine(Messages.CbsemBasicAlgorithm_mean_structure.translation(),meanStructureStrategy1.getLabel().translation(),meanStructureStrategy2.getLabel().translation());
		// Setups are reported by their short name here.
		builder.addLine(Messages.CbsemBasicAlgorithm_measurement_invariance_setup.translation(),setup1.getShortName().translation(),setup2.getShortName().translation());
		return builder.create();
	}	
	

}
