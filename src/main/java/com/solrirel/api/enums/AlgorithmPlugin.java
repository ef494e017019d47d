/*
 * Lists each analysis the application can run as an enum constant, and bundles for each one its
 * capability flags, an editor type, an icon and two suppliers: one that builds the setup tab and
 * one that builds the computation. Each row passes two-valued marker enums. The constructor turns
 * most of them into booleans and stores the rest, and the is/supports accessors answer capability
 * questions from those fields. Per-constant switches map every constant to its license feature,
 * documentation entry, labels, website page and a list of related plugins. A constant is persisted
 * by its name through toTransportableString and restored without regard to case by
 * fromTransportableString.
 */
package com.solrirel.api.enums;

import static com.solrirel.common.i18n.Messages.*;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.cbsem.algorithms.basic.CbsemBasicTab;
import com.solrirel.analysis.activation.remote.check.ValidationModels;
import com.solrirel.analysis.bootstrap.cbsem.CbsemBootstrappingAlgorithm;
import com.solrirel.analysis.cbsem.algorithms.bootstrapping.CbsemBootstrappingTab;
import com.solrirel.analysis.cbsem.algorithms.measurementinvariance.CbsemMeasurementInvarianceAlgorithm;
import com.solrirel.analysis.cbsem.algorithms.mga.CbsemMgaSetupTab;
import com.solrirel.analysis.cbsem.algorithms.mgamodelcomparison.CbsemMgaModelComparisonTab;
import com.solrirel.analysis.cbsem.algorithms.modelcomparison.CbsemModelComparisonFactory;
import com.solrirel.analysis.cbsem.invariance.CbsemMeasurementInvarianceTab;
import com.solrirel.analysis.integrity5.CbsemModelComparisonTab;
import com.solrirel.analysis.bootstrap.BootstrappingTab;
import com.solrirel.analysis.fimix.integrity.PlsAlgorithm;
import com.solrirel.analysis.floatinglicense.PlsPredictAlgorithm;
import com.solrirel.analysis.activation.util.GscaBasicAlgorithm;
import com.solrirel.analysis.gsca.algorithms.basic.GscaBasicTab;
import com.solrirel.analysis.activation.remote.GscaBootstrappingAlgorithm;
import com.solrirel.analysis.gsca.algorithms.bootstrapping.GscaBootstrappingTab;
import com.solrirel.analysis.pls.algorithms.bootstrapping.BootstrappingAlgorithm;
import com.solrirel.analysis.pls.algorithms.modelcomparison.ModelComparisonAlgorithm;
import com.solrirel.analysis.pls.algorithms.modelcomparison.ModelComparisonTab;
import com.solrirel.analysis.pls.algorithms.consistentbootstrapping.ConsistentBootstrappingTab;
import com.solrirel.analysis.pls.algorithms.consistentmga.MgaConsistentSetupTab;
import com.solrirel.analysis.pls.algorithms.consistentpermutation.PermutationConsistentSetupTab;
import com.solrirel.analysis.pls.algorithms.mga.MgaAlgorithm;
import com.solrirel.analysis.pls.algorithms.mga.MgaSetupTab;
import com.solrirel.analysis.pls.algorithms.permutation.PermutationAlgorithm;
import com.solrirel.analysis.pls.algorithms.permutation.PermutationSetupTab;
import com.solrirel.analysis.pls.algorithms.pls.ConsistentPlsAlgorithm;
import com.solrirel.analysis.pls.algorithms.pls.ConsistentPlsSetupTab;
import com.solrirel.analysis.pls.algorithms.pls.PlsSetupTab;
import com.solrirel.analysis.pls.algorithms.predict.PredictSetupTab;
import com.solrirel.analysis.activation.FimixTab;
import com.solrirel.analysis.pls.algorithms.cta.CtaAlgorithm;
import com.solrirel.analysis.pls.algorithms.cta.CtaSetupTab;
import com.solrirel.analysis.pls.algorithms.fimix.FimixAlgorithm;
import com.solrirel.analysis.pls.algorithms.ipma.IpaAlgorithm;
import com.solrirel.analysis.pls.algorithms.pos.PosAlgorithm;
import com.solrirel.analysis.pls.algorithms.pos.PosSetupTab;
import com.solrirel.analysis.ipa.IpaAlgorithmTab;
import com.solrirel.analysis.pls.algorithms.ordbootstrapping.OrdBootstrappingAlgorithm;
import com.solrirel.analysis.activation.usage.OrdBootstrappingAlgorithmTab;
import com.solrirel.analysis.pls.algorithms.ordpls.OrdPlsAlgorithm;
import com.solrirel.analysis.pls.algorithms.ordpls.OrdPlsSetupTab;
import com.solrirel.analysis.licensing.probe.ProcessBootstrappingAlgorithm;
import com.solrirel.analysis.process.algorithms.bootstrapping.ProcessBootstrappingTab;
import com.solrirel.analysis.licensecheck.ProcessAlgorithmTab;
import com.solrirel.analysis.process.algorithms.pathanalysis.ProcessAlgorithm;
import com.solrirel.analysis.licensing.report.LogisticRegressionTab;
import com.solrirel.analysis.algorithms.MultipleRegressionTab;
import com.solrirel.analysis.regression.algorithms.logisticregression.LogisticRegressionAlgorithm;
import com.solrirel.analysis.regression.algorithms.multipleregression.MultipleRegressionAlgorithm;
import com.solrirel.analysis.regression.algorithms.multipleregression.MultipleRegressionBootstrappingAlgorithm;
import com.solrirel.analysis.regression.algorithms.multipleregression.MultipleRegressionBootstrappingTab;
import com.solrirel.analysis.regression.algorithms.nca.NcaAlgorithm;
import com.solrirel.analysis.regression.algorithms.nca.NcaSetupTab;
import com.solrirel.analysis.regression.algorithms.ncapermutation.NcaPermutationAlgorithm;
import com.solrirel.analysis.permutation.NcaPermutationTab;
import com.solrirel.analysis.pca.PcaAlgorithmFactory;
import com.solrirel.analysis.pca.PcaSetupTab;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.documentation.Algorithms;
import com.solrirel.licensing.Feature;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.components.icon.SmartIcon;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementing HumanReadableSettingsProvider is what requires toTransportableString below. The
 * constant names therefore double as the persisted form, so renaming a constant changes what gets
 * stored and read back.
 */
public enum AlgorithmPlugin implements HumanReadableSettingsProvider {

	/**
	 * Arguments in order are: covariance input allowed, segmentation, multigroup, data groups,
	 * weighting, path highlighting, consistency, missing-value treatment, editor type, icon,
	 * setup-tab supplier and algorithm supplier. Only the first is a raw boolean; the rest are
	 * marker enums, so each flag can be read at the row.
	 */
	PLS(true, Segmentation.NOT_SEGMENTING, MultiGroup.MULTIGROUP, DataGroups.DATAGROUPS_OPTIONAL, Weighting.WEIGHTING,
			PathHiglighting.HIGHLIGHTING, Consistent.NORMAL, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
			EditorType.PLS, SmartIcon.ALGORITHM, PlsSetupTab::new, PlsAlgorithm::new), //
	/**
	 * The three PCA rows share PcaSetupTab::new and differ in their editor type and in the
	 * PcaAlgorithmFactory method they call. Only PLS_PCA appears in the standard PLS menu order
	 * below.
	 */
	PLS_PCA(true, Segmentation.NOT_SEGMENTING, MultiGroup.MULTIGROUP, DataGroups.DATAGROUPS_OPTIONAL, Weighting.WEIGHTING,
			PathHiglighting.HIGHLIGHTING, Consistent.NORMAL, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
			EditorType.PLS, SmartIcon.ALGORITHM, PcaSetupTab::new, PcaAlgorithmFactory::createPls), //
	CBSEM_PCA(true, Segmentation.NOT_SEGMENTING, MultiGroup.MULTIGROUP, DataGroups.DATAGROUPS_OPTIONAL, Weighting.WEIGHTING,
			PathHiglighting.HIGHLIGHTING, Consistent.NORMAL, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
			EditorType.CBSEM, SmartIcon.ALGORITHM, PcaSetupTab::new, PcaAlgorithmFactory::createCbsem), //
	GSCA_PCA(true, Segmentation.NOT_SEGMENTING, MultiGroup.MULTIGROUP, DataGroups.DATAGROUPS_OPTIONAL, Weighting.WEIGHTING,
			PathHiglighting.HIGHLIGHTING, Consistent.NORMAL, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
			EditorType.GSCA, SmartIcon.ALGORITHM, PcaSetupTab::new, PcaAlgorithmFactory::createGsca), //
	/**
	 * Starts with false, so unlike PLS it does not accept covariances as input. Its related-plugin
	 * list is PLS and PREDICT.
	 */
	MODELCOMPARISON(false, Segmentation.NOT_SEGMENTING, MultiGroup.MULTIGROUP, DataGroups.DATAGROUPS_OPTIONAL,
			Weighting.WEIGHTING, PathHiglighting.HIGHLIGHTING, Consistent.NORMAL,
			MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS, EditorType.PLS, SmartIcon.ALGORITHM, ModelComparisonTab::new,
			ModelComparisonAlgorithm::new), //
	/**
	 * Consistent.CONSISTENT sets usesConsistentPls. The four rows marked this way are exactly the
	 * ones returned by plsConsistentAlgorithmsInMenuOrder.
	 */
	PLSC(true, Segmentation.NOT_SEGMENTING, MultiGroup.MULTIGROUP, DataGroups.DATAGROUPS_OPTIONAL, Weighting.WEIGHTING,
			PathHiglighting.HIGHLIGHTING, Consistent.CONSISTENT, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
			EditorType.PLS, SmartIcon.ALGORITHM, ConsistentPlsSetupTab::new, ConsistentPlsAlgorithm::new), //
	ORDPLS(false, Segmentation.NOT_SEGMENTING, MultiGroup.MULTIGROUP, DataGroups.DATAGROUPS_OPTIONAL, Weighting.WEIGHTING,
			PathHiglighting.HIGHLIGHTING, Consistent.NORMAL, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
			EditorType.PLS, SmartIcon.ALGORITHM, OrdPlsSetupTab::new, OrdPlsAlgorithm::new), //
	/**
	 * BOOTSTRAPPING and BOOTSTRAPPINGC build the same BootstrappingAlgorithm class and differ only
	 * in the constructor flag (false here, true below), in the Consistent marker and in the setup
	 * tab.
	 */
	BOOTSTRAPPING(false, Segmentation.NOT_SEGMENTING, MultiGroup.MULTIGROUP, DataGroups.DATAGROUPS_OPTIONAL,
			Weighting.WEIGHTING, PathHiglighting.HIGHLIGHTING, Consistent.NORMAL,
			MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS, EditorType.PLS, SmartIcon.ALGORITHM_ADVANCED,
			BootstrappingTab::new, () -> new BootstrappingAlgorithm(false)), //
	ORDBOOTSTRAPPING(false, Segmentation.NOT_SEGMENTING, MultiGroup.MULTIGROUP, DataGroups.DATAGROUPS_OPTIONAL,
			Weighting.WEIGHTING, PathHiglighting.HIGHLIGHTING, Consistent.NORMAL,
			MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS, EditorType.PLS, SmartIcon.ALGORITHM_ADVANCED,
			OrdBootstrappingAlgorithmTab::new, OrdBootstrappingAlgorithm::new), //
	BOOTSTRAPPINGC(false, Segmentation.NOT_SEGMENTING, MultiGroup.MULTIGROUP, DataGroups.DATAGROUPS_OPTIONAL,
			Weighting.WEIGHTING, PathHiglighting.HIGHLIGHTING, Consistent.CONSISTENT,
			MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS, EditorType.PLS, SmartIcon.ALGORITHM_ADVANCED,
			ConsistentBootstrappingTab::new, () -> new BootstrappingAlgorithm(true)), //
	CTAPLS(false, Segmentation.NOT_SEGMENTING, MultiGroup.MULTIGROUP, DataGroups.DATAGROUPS_OPTIONAL, Weighting.WEIGHTING,
			PathHiglighting.HIGHLIGHTING, Consistent.NORMAL, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
			EditorType.PLS, SmartIcon.ALGORITHM_ADVANCED, CtaSetupTab::new, CtaAlgorithm::new), //
	IPA(false, Segmentation.NOT_SEGMENTING, MultiGroup.MULTIGROUP, DataGroups.DATAGROUPS_OPTIONAL, Weighting.WEIGHTING,
			PathHiglighting.HIGHLIGHTING, Consistent.NORMAL, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
			EditorType.PLS, SmartIcon.ALGORITHM, IpaAlgorithmTab::new, IpaAlgorithm::new), //
	/**
	 * PREDICT is the only row with NO_HIGHLIGHTING, so isPathHighlightingPossible is false for it
	 * alone. It also turns off weighting.
	 */
	PREDICT(false, Segmentation.NOT_SEGMENTING, MultiGroup.MULTIGROUP, DataGroups.DATAGROUPS_OPTIONAL,
			Weighting.NO_WEIGHTING, PathHiglighting.NO_HIGHLIGHTING, Consistent.NORMAL,
			MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS, EditorType.PLS, SmartIcon.ALGORITHM_ADVANCED,
			PredictSetupTab::new, PlsPredictAlgorithm::new), //
	/**
	 * FIMIX and POS are the only SEGMENTING rows. They are also the only ones whose
	 * getSegmentDecorationLabel gives the segment label, and they refuse pairwise deletion through
	 * NO_PAIRWISE_DELETION.
	 */
	FIMIX(false, Segmentation.SEGMENTING, MultiGroup.MULTIGROUP, DataGroups.DATAGROUPS_OPTIONAL, Weighting.NO_WEIGHTING,
			PathHiglighting.HIGHLIGHTING, Consistent.NORMAL, MissingValueTreatment.NO_PAIRWISE_DELETION, EditorType.PLS,
			SmartIcon.ALGORITHM_GROUPS, FimixTab::new, FimixAlgorithm::new), //
	POS(false, Segmentation.SEGMENTING, MultiGroup.MULTIGROUP, DataGroups.DATAGROUPS_OPTIONAL, Weighting.NO_WEIGHTING,
			PathHiglighting.HIGHLIGHTING, Consistent.NORMAL, MissingValueTreatment.NO_PAIRWISE_DELETION, EditorType.PLS,
			SmartIcon.ALGORITHM_GROUPS, PosSetupTab::new, PosAlgorithm::new), //
	/**
	 * Group-comparison rows pair NO_MULTIGROUP with DATAGROUPS_MANDATORY. The run must be given
	 * data groups, and isMultigroupPossible reports false.
	 */
	MGA(false, Segmentation.NOT_SEGMENTING, MultiGroup.NO_MULTIGROUP, DataGroups.DATAGROUPS_MANDATORY, Weighting.WEIGHTING,
			PathHiglighting.HIGHLIGHTING, Consistent.NORMAL, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
			EditorType.PLS, SmartIcon.ALGORITHM_GROUPS, MgaSetupTab::new, () -> new MgaAlgorithm(false)), //
	/**
	 * Same MgaAlgorithm class as MGA, built with true instead of false and paired with the
	 * consistent setup tab.
	 */
	MGAC(false, Segmentation.NOT_SEGMENTING, MultiGroup.NO_MULTIGROUP, DataGroups.DATAGROUPS_MANDATORY, Weighting.WEIGHTING,
			PathHiglighting.HIGHLIGHTING, Consistent.CONSISTENT, MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS,
			EditorType.PLS, SmartIcon.ALGORITHM_GROUPS, MgaConsistentSetupTab::new, () -> new MgaAlgorithm(true)), //
	/**
	 * PERMUTATION and PERMUTATIONC follow the MGA pattern: one algorithm class, a boolean
	 * constructor flag, mandatory data groups and no multigroup.
	 */
	PERMUTATION(false, Segmentation.NOT_SEGMENTING, MultiGroup.NO_MULTIGROUP, DataGroups.DATAGROUPS_MANDATORY,
			Weighting.WEIGHTING, PathHiglighting.HIGHLIGHTING, Consistent.NORMAL,
			MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS, EditorType.PLS, SmartIcon.ALGORITHM_GROUPS,
			PermutationSetupTab::new, () -> new PermutationAlgorithm(false)), //
	PERMUTATIONC(false, Segmentation.NOT_SEGMENTING, MultiGroup.NO_MULTIGROUP, DataGroups.DATAGROUPS_MANDATORY,
			Weighting.WEIGHTING, PathHiglighting.HIGHLIGHTING, Consistent.CONSISTENT,
			MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS, EditorType.PLS, SmartIcon.ALGORITHM_GROUPS,
			PermutationConsistentSetupTab::new, () -> new PermutationAlgorithm(true)), //
	/**
	 * The PROCESS editor type sets these two rows apart from the PLS rows. Neither supports a
	 * weighting vector.
	 */
	PROCESS(false, Segmentation.NOT_SEGMENTING, MultiGroup.MULTIGROUP, DataGroups.DATAGROUPS_OPTIONAL,
			Weighting.NO_WEIGHTING, PathHiglighting.HIGHLIGHTING, Consistent.NORMAL,
			MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS, EditorType.PROCESS, SmartIcon.ALGORITHM,
			ProcessAlgorithmTab::new, ProcessAlgorithm::new), //
	PROCESS_BOOTSTRAPPING(false, Segmentation.NOT_SEGMENTING, MultiGroup.MULTIGROUP, DataGroups.DATAGROUPS_OPTIONAL,
			Weighting.NO_WEIGHTING, PathHiglighting.HIGHLIGHTING, Consistent.NORMAL,
			MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS, EditorType.PROCESS, SmartIcon.ALGORITHM_ADVANCED,
			ProcessBootstrappingTab::new, ProcessBootstrappingAlgorithm::new), //
	/**
	 * MultipleRegressionAlgorithm takes false here. The bootstrapping variant below uses its own
	 * algorithm class rather than this flag. The regression rows both refuse pairwise deletion.
	 */
	MULTIPLE_REGRESSION(false, Segmentation.NOT_SEGMENTING, MultiGroup.MULTIGROUP, DataGroups.DATAGROUPS_OPTIONAL,
			Weighting.WEIGHTING, PathHiglighting.HIGHLIGHTING, Consistent.NORMAL,
			MissingValueTreatment.NO_PAIRWISE_DELETION, EditorType.MULTIPLE_REGRESSION, SmartIcon.ALGORITHM,
			MultipleRegressionTab::new, () -> new MultipleRegressionAlgorithm(false)), //
	MULTIPLE_REGRESSION_BOOTSTRAPPING(false, Segmentation.NOT_SEGMENTING, MultiGroup.MULTIGROUP,
			DataGroups.DATAGROUPS_OPTIONAL, Weighting.WEIGHTING, PathHiglighting.HIGHLIGHTING, Consistent.NORMAL,
			MissingValueTreatment.NO_PAIRWISE_DELETION, EditorType.MULTIPLE_REGRESSION, SmartIcon.ALGORITHM_ADVANCED,
			MultipleRegressionBootstrappingTab::new, MultipleRegressionBootstrappingAlgorithm::new), //
	/**
	 * The two NCA rows use the MULTIPLE_REGRESSION editor type but, unlike the regression rows,
	 * allow every missing-value treatment and turn off weighting.
	 */
	NECESSARY_CONDITION_ANALYSIS(false, Segmentation.NOT_SEGMENTING, MultiGroup.MULTIGROUP,
			DataGroups.DATAGROUPS_OPTIONAL, Weighting.NO_WEIGHTING, PathHiglighting.HIGHLIGHTING, Consistent.NORMAL,
			MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS, EditorType.MULTIPLE_REGRESSION, SmartIcon.ALGORITHM,
			NcaSetupTab::new, NcaAlgorithm::new), //
	NECESSARY_CONDITION_ANALYSIS_PERMUTATION(false, Segmentation.NOT_SEGMENTING, MultiGroup.MULTIGROUP,
			DataGroups.DATAGROUPS_OPTIONAL, Weighting.NO_WEIGHTING, PathHiglighting.HIGHLIGHTING, Consistent.NORMAL,
			MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS, EditorType.MULTIPLE_REGRESSION,
			SmartIcon.ALGORITHM_ADVANCED, NcaPermutationTab::new, NcaPermutationAlgorithm::new), //
	LOGISTIC_REGRESSION(false, Segmentation.NOT_SEGMENTING, MultiGroup.MULTIGROUP, DataGroups.DATAGROUPS_OPTIONAL,
			Weighting.NO_WEIGHTING, PathHiglighting.HIGHLIGHTING, Consistent.NORMAL,
			MissingValueTreatment.NO_PAIRWISE_DELETION, EditorType.MULTIPLE_REGRESSION, SmartIcon.ALGORITHM,
			LogisticRegressionTab::new, LogisticRegressionAlgorithm::new), //
	/**
	 * CB-SEM basic and CB-SEM MGA obtain their algorithm from ValidationModels factory methods
	 * through lambdas, not constructor references. Each call to prepareAlgorithm returns whatever
	 * that factory yields.
	 */
	CBSEM_BASIC(true, Segmentation.NOT_SEGMENTING, MultiGroup.MULTIGROUP, DataGroups.DATAGROUPS_OPTIONAL,
			Weighting.NO_WEIGHTING, PathHiglighting.HIGHLIGHTING, Consistent.NORMAL,
			MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS, EditorType.CBSEM, SmartIcon.ALGORITHM, CbsemBasicTab::new,
			() -> ValidationModels.createBasicAlgorithm()), //
	CBSEM_MGA(true, Segmentation.NOT_SEGMENTING, MultiGroup.NO_MULTIGROUP, DataGroups.DATAGROUPS_MANDATORY,
			Weighting.NO_WEIGHTING, PathHiglighting.HIGHLIGHTING, Consistent.NORMAL,
			MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS, EditorType.CBSEM, SmartIcon.ALGORITHM,
			CbsemMgaSetupTab::new, () -> ValidationModels.createMgaAlgorithm()), //
	CBSEM_MEASUREMENT_INVARIANCE(true, Segmentation.NOT_SEGMENTING, MultiGroup.NO_MULTIGROUP,
			DataGroups.DATAGROUPS_MANDATORY, Weighting.NO_WEIGHTING, PathHiglighting.HIGHLIGHTING, Consistent.NORMAL,
			MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS, EditorType.CBSEM, SmartIcon.ALGORITHM,
			CbsemMeasurementInvarianceTab::new, CbsemMeasurementInvarianceAlgorithm::new), //
	/**
	 * NO_MULTIGROUP with only optional data groups; this is the one row where the two group
	 * markers do not come as a mandatory/no-multigroup pair.
	 */
	CBSEM_MODELCOMPARISON(true, Segmentation.NOT_SEGMENTING, MultiGroup.NO_MULTIGROUP, DataGroups.DATAGROUPS_OPTIONAL,
			Weighting.NO_WEIGHTING, PathHiglighting.HIGHLIGHTING, Consistent.NORMAL,
			MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS, EditorType.CBSEM, SmartIcon.ALGORITHM,
			CbsemModelComparisonTab::new, CbsemModelComparisonFactory::createModelComparison), //
	CBSEM_MGA_MODELCOMPARISON(true, Segmentation.NOT_SEGMENTING, MultiGroup.NO_MULTIGROUP,
			DataGroups.DATAGROUPS_MANDATORY, Weighting.NO_WEIGHTING, PathHiglighting.HIGHLIGHTING, Consistent.NORMAL,
			MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS, EditorType.CBSEM, SmartIcon.ALGORITHM,
			CbsemMgaModelComparisonTab::new, CbsemModelComparisonFactory::createMgaModelComparison), //
	/**
	 * The only CB-SEM row that starts with false, so supportsCovariancesAsInputFile is false for
	 * CB-SEM bootstrapping while the other CB-SEM rows accept covariances.
	 */
	CBSEM_BOOTSTRAPPING(false, Segmentation.NOT_SEGMENTING, MultiGroup.MULTIGROUP, DataGroups.DATAGROUPS_OPTIONAL,
			Weighting.NO_WEIGHTING, PathHiglighting.HIGHLIGHTING, Consistent.NORMAL,
			MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS, EditorType.CBSEM, SmartIcon.ALGORITHM_ADVANCED,
			CbsemBootstrappingTab::new, CbsemBootstrappingAlgorithm::new), //
	/**
	 * Both GSCA rows turn off covariance input and weighting. GSCA_BASIC has no case in
	 * getDependentAlgorithms and so falls through to the empty list.
	 */
	GSCA_BASIC(false, Segmentation.NOT_SEGMENTING, MultiGroup.MULTIGROUP, DataGroups.DATAGROUPS_OPTIONAL,
			Weighting.NO_WEIGHTING, PathHiglighting.HIGHLIGHTING, Consistent.NORMAL,
			MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS, EditorType.GSCA, SmartIcon.ALGORITHM_ADVANCED,
			GscaBasicTab::new, GscaBasicAlgorithm::new), //
	GSCA_BOOTSTRAPPING(false, Segmentation.NOT_SEGMENTING, MultiGroup.MULTIGROUP, DataGroups.DATAGROUPS_OPTIONAL,
			Weighting.NO_WEIGHTING, PathHiglighting.HIGHLIGHTING, Consistent.NORMAL,
			MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS, EditorType.GSCA, SmartIcon.ALGORITHM_ADVANCED,
			GscaBootstrappingTab::new, GscaBootstrappingAlgorithm::new), //
	/**
	 * The semicolon ends the constant list. Nested types, fields and methods must follow it.
	 */
	;

	/**
	 * These marker enums exist only as readable constructor arguments. The constructor turns
	 * Consistent, PathHiglighting, Segmentation and Weighting into booleans and keeps the other
	 * three as enum fields.
	 */
	public enum Consistent {
		CONSISTENT, NORMAL
	}

	/**
	 * DATAGROUPS_MANDATORY is the only value that isDatagroupsAreMandatory treats as true.
	 */
	public enum DataGroups {
		DATAGROUPS_MANDATORY, DATAGROUPS_OPTIONAL
	}

	/**
	 * NO_PAIRWISE_DELETION makes isSupported reject only PAIRWISE_DELETION.
	 * ALL_MISSING_VALUE_TREATMENTS accepts any value.
	 */
	public enum MissingValueTreatment {
		ALL_MISSING_VALUE_TREATMENTS, NO_PAIRWISE_DELETION
	}

	/**
	 * Stored as is and compared in isMultigroupPossible.
	 */
	public enum MultiGroup {
		MULTIGROUP, NO_MULTIGROUP
	}

	/**
	 * Becomes pathHighlightingPossible, which is true only for HIGHLIGHTING.
	 */
	public enum PathHiglighting {
		HIGHLIGHTING, NO_HIGHLIGHTING
	}

	/**
	 * Becomes segmentationAlgorithm, which is true only for SEGMENTING.
	 */
	public enum Segmentation {
		SEGMENTING, NOT_SEGMENTING
	}

	/**
	 * Becomes supportsWeightingVector, which is true only for WEIGHTING.
	 */
	public enum Weighting {
		WEIGHTING, NO_WEIGHTING
	}

	/**
	 * Returns the four consistent-PLS plugins in menu order. Each call builds a new array, so
	 * callers may reorder or change it without affecting other callers.
	 */
	public static AlgorithmPlugin[] plsConsistentAlgorithmsInMenuOrder() {
		return Stream.of(PLSC, BOOTSTRAPPINGC, MGAC, PERMUTATIONC).toArray(AlgorithmPlugin[]::new);
	}

	/**
	 * The two ordinal PLS plugins, ORDPLS then ORDBOOTSTRAPPING, in a new array on each call.
	 */
	public static AlgorithmPlugin[] plsOrdinalAlgorithmsInMenuOrder() {
		return Stream.of(ORDPLS, ORDBOOTSTRAPPING).toArray(AlgorithmPlugin[]::new);
	}

	/**
	 * Eleven standard PLS entries in menu order, with PLS_PCA last. CBSEM_PCA and GSCA_PCA are not
	 * included, nor are the consistent or ordinal variants returned by the two methods above.
	 */
	public static AlgorithmPlugin[] plsStandardAlgorithmsInMenuOrder() {
		return Stream.of(PLS, BOOTSTRAPPING, CTAPLS, IPA, PREDICT, FIMIX, POS, MODELCOMPARISON, MGA, PERMUTATION, PLS_PCA) //
				.toArray(AlgorithmPlugin[]::new);
	}

	/**
	 * True for FIMIX and POS only.
	 */
	private final boolean segmentationAlgorithm;
	private final boolean supportsWeightingVector;
	/**
	 * The one flag passed as a raw boolean. In the shown rows it is true for PLS, PLSC, the three
	 * PCA rows and every CB-SEM row except CBSEM_BOOTSTRAPPING.
	 */
	private final boolean supportsCovariancesAsInputFile;
	private final SmartIcon icon;
	private final EditorType editorType;
	private final boolean pathHighlightingPossible;
	/**
	 * True for PLSC, BOOTSTRAPPINGC, MGAC and PERMUTATIONC.
	 */
	private final boolean usesConsistentPls;
	/**
	 * Kept as enum values instead of booleans; isMultigroupPossible, isDatagroupsAreMandatory and
	 * isSupported compare against them on each call.
	 */
	private MultiGroup multigroup;
	/**
	 * The wildcard types let each row supply its own tab and algorithm subclasses. Callers get
	 * back only the bounded abstract types.
	 */
	private final Supplier<? extends AbstractFxAlgorithmTab<? extends AbstractSettings>> uiSupplier;
	private final Supplier<? extends AbstractAlgorithm<? extends AbstractAnalysis, ? extends AnalysisResult>> algorithmSupplier;
	private DataGroups datagroups;
	private MissingValueTreatment missingValueTreatment;

	/**
	 * Private, as enum constructors must be. It stores the arguments and nothing more, so a
	 * plugin's capabilities are fixed when its constant is initialised.
	 */
	private AlgorithmPlugin(boolean supportsCovariancesAsInputFile, Segmentation segmentation, MultiGroup multigroup,
			DataGroups datagroups, Weighting weighting, PathHiglighting higlighting, Consistent consistent,
			MissingValueTreatment missingValueTreatment, EditorType editorType, SmartIcon icon,
			Supplier<? extends AbstractFxAlgorithmTab<? extends AbstractSettings>> uiSupplier,
			Supplier<? extends AbstractAlgorithm<? extends AbstractAnalysis, ? extends AnalysisResult>> algorithmSupplier) {
		// Each comparison reduces a two-valued marker to a boolean. Example:
		// Segmentation.SEGMENTING gives true, NOT_SEGMENTING gives false.
		this.segmentationAlgorithm = segmentation == Segmentation.SEGMENTING;
		this.supportsCovariancesAsInputFile = supportsCovariancesAsInputFile;
		this.multigroup = multigroup;
		this.datagroups = datagroups;
		this.supportsWeightingVector = weighting == Weighting.WEIGHTING;
		this.pathHighlightingPossible = higlighting == PathHiglighting.HIGHLIGHTING;
		this.usesConsistentPls = consistent == Consistent.CONSISTENT;
		this.missingValueTreatment = missingValueTreatment;
		this.editorType = editorType;
		this.icon = icon;
		this.uiSupplier = uiSupplier;
		this.algorithmSupplier = algorithmSupplier;
	}

	/**
	 * Runs the row's algorithm supplier on every call. Rows given a constructor reference or a
	 * new-expression lambda get a fresh instance each time; rows given a factory method get
	 * whatever that factory returns.
	 */
	public AbstractAlgorithm<? extends AbstractAnalysis, ? extends AnalysisResult> prepareAlgorithm() {
		// Stops before a null supplier would throw NullPointerException, and names the constant in
		// the message.
		if (algorithmSupplier == null) {
			throw new UnsupportedOperationException(name() + ": not computed in this build");
		}
		return this.algorithmSupplier.get();
	}

	/**
	 * Builds the setup tab in the same way: a fresh supplier call on each invocation, with the
	 * same null guard and a message of its own.
	 */
	public AbstractFxAlgorithmTab<? extends AbstractSettings> prepareUi() {
		if (uiSupplier == null) {
			throw new UnsupportedOperationException(name() + ": no setup tab in this build");
		}
		return this.uiSupplier.get();
	}

	/**
	 * A supplier is null (its intended class named in a comment in the row) while the setup tab or
	 * the computation is not written yet; such a plugin's menu entry is disabled.
	 */
	public boolean isAvailable() {
		// Every row above passes non-null method references or lambdas for both suppliers, so this
		// currently returns true for each constant.
		return uiSupplier != null && algorithmSupplier != null;
	}

	/**
	 * Maps each constant to its own license Feature. PLS_PCA, CBSEM_PCA and GSCA_PCA get three
	 * different features even though they share a setup tab.
	 */
	public Feature getCorrespondingLicenseFeature() {
		switch (this) {
		case PLS:
			return Feature.PLS;
		case PLS_PCA:
			return Feature.PLPCA;
		case CBSEM_PCA:
			return Feature.CBPCA;
		case GSCA_PCA:
			return Feature.GPCA;
		case MODELCOMPARISON:
			return Feature.MCOMP;
		case PLSC:
			return Feature.PLSC;
		case ORDPLS:
			return Feature.ORDPL;
		case BOOTSTRAPPING:
			return Feature.BT;
		case ORDBOOTSTRAPPING:
			return Feature.ORDBT;
		case BOOTSTRAPPINGC:
			return Feature.BTC;
		case CTAPLS:
			return Feature.CTA;
		case IPA:
			return Feature.IPA;
		case PREDICT:
			return Feature.PRED;
		case FIMIX:
			return Feature.FIMIX;
		case POS:
			return Feature.POS;
		case MGA:
			return Feature.MGA;
		case MGAC:
			return Feature.MGAC;
		case PERMUTATION:
			return Feature.PERM;
		case PERMUTATIONC:
			return Feature.PERMC;
		case PROCESS:
			return Feature.PRC;
		case PROCESS_BOOTSTRAPPING:
			return Feature.PRCBT;
		case MULTIPLE_REGRESSION:
			return Feature.MR;
		case MULTIPLE_REGRESSION_BOOTSTRAPPING:
			return Feature.MRBT;
		case NECESSARY_CONDITION_ANALYSIS:
			return Feature.NCA;
		case NECESSARY_CONDITION_ANALYSIS_PERMUTATION:
			return Feature.NCAPE;
		case LOGISTIC_REGRESSION:
			return Feature.LR;
		case CBSEM_BASIC:
			return Feature.CB;
		case CBSEM_MGA:
			return Feature.CBMGA;
		case CBSEM_MEASUREMENT_INVARIANCE:
			return Feature.CBMI;
		case CBSEM_MODELCOMPARISON:
			return Feature.CBCO;
		case CBSEM_MGA_MODELCOMPARISON:
			return Feature.CBMCO;
		case CBSEM_BOOTSTRAPPING:
			return Feature.CBBT;
		case GSCA_BASIC:
			return Feature.GSCA;
		case GSCA_BOOTSTRAPPING:
			return Feature.GSCAB;
		}

		// Every constant has a case above, so this is reached only by a constant added without a
		// matching case.
		throw new IllegalAccessError();
	}

	/**
	 * Unlike the other lookups, constants without a case return an empty list instead of throwing.
	 * ORDPLS, ORDBOOTSTRAPPING and GSCA_BASIC currently take that path.
	 */
	@SuppressWarnings({ "incomplete-switch" })
	public List<AlgorithmPlugin> getDependentAlgorithms() {
		switch (this) {
		case PLS:
			return Collections.emptyList();
		case PLS_PCA:
			return Collections.emptyList();
		case CBSEM_PCA:
			return Collections.emptyList();
		case GSCA_PCA:
			return Collections.emptyList();
		case MODELCOMPARISON:
			// List.of and Collections.emptyList both return immutable lists, so callers must copy
			// before changing one.
			return List.of(PLS, PREDICT);
		case PLSC:
			return List.of(PLS);
		case BOOTSTRAPPING:
			return List.of(PLS);
		case BOOTSTRAPPINGC:
			return List.of(BOOTSTRAPPING, PLSC, PLS);
		case CTAPLS:
			return Collections.emptyList();
		case IPA:
			return List.of(PLS);
		case PREDICT:
			return List.of(PLS);
		case FIMIX:
			return List.of(PLS);
		case POS:
			return List.of(PLS, FIMIX);
		case MGA:
			return List.of(PLS, BOOTSTRAPPING);
		case MGAC:
			// MGAC lists both its plain and consistent counterparts, five entries in all, while
			// MGA lists only PLS and BOOTSTRAPPING.
			return List.of(MGA, PLSC, PLS, BOOTSTRAPPING, BOOTSTRAPPINGC);
		case PERMUTATION:
			return List.of(PLS);
		case PERMUTATIONC:
			return List.of(PERMUTATION, PLS, PLSC);
		case PROCESS:
			return Collections.emptyList();
		case PROCESS_BOOTSTRAPPING:
			return List.of(PROCESS);
		case MULTIPLE_REGRESSION:
			return Collections.emptyList();
		case MULTIPLE_REGRESSION_BOOTSTRAPPING:
			return List.of(MULTIPLE_REGRESSION);
		case NECESSARY_CONDITION_ANALYSIS:
			return Collections.emptyList();
		case NECESSARY_CONDITION_ANALYSIS_PERMUTATION:
			return List.of(NECESSARY_CONDITION_ANALYSIS);
		case LOGISTIC_REGRESSION:
			return Collections.emptyList();
		case CBSEM_BASIC:
			return Collections.emptyList();
		case CBSEM_MGA:
			return List.of(CBSEM_BASIC);
		case CBSEM_MEASUREMENT_INVARIANCE:
			return List.of(CBSEM_BASIC);
		case CBSEM_MODELCOMPARISON:
			return List.of(CBSEM_BASIC);
		case CBSEM_MGA_MODELCOMPARISON:
			return List.of(CBSEM_MODELCOMPARISON, CBSEM_BASIC);
		case CBSEM_BOOTSTRAPPING:
			return List.of(CBSEM_BASIC);
		case GSCA_BOOTSTRAPPING:
			return List.of(GSCA_BASIC);
		}

		// Also the result for constants with no case, so a new constant silently gets no related
		// plugins.
		return Collections.emptyList();
	}

	public EditorType getEditorType() {
		return editorType;
	}

	public SmartIcon getIcon() {
		return icon;
	}

	/**
	 * Several constants share one documentation entry: MGA and MGAC, PERMUTATION and PERMUTATIONC,
	 * CBSEM_MODELCOMPARISON and CBSEM_MGA_MODELCOMPARISON, and PROCESS_BOOTSTRAPPING with
	 * BOOTSTRAPPING.
	 */
	@SuppressWarnings("incomplete-switch")
	public Algorithms getMarkdownFileForAbstract() {
		switch (this) {
		case PLS:
			return Algorithms.PLS;
		case PLS_PCA:
			return Algorithms.PLS_PCA;
		case CBSEM_PCA:
			return Algorithms.CBSEM_PCA;
		case GSCA_PCA:
			return Algorithms.CBSEM_PCA;
		case MODELCOMPARISON:
			return Algorithms.MODEL_COMPARISON;
		case PLSC:
			return Algorithms.PLSC;
		case ORDPLS:
			return Algorithms.ORDPLS;
		case BOOTSTRAPPING:
			return Algorithms.BOOTSTRAPPING;
		case ORDBOOTSTRAPPING:
			return Algorithms.ORDBOOTSTRAPPING;
		case BOOTSTRAPPINGC:
			return Algorithms.BOOTSTRAPPINGC;
		case CTAPLS:
			return Algorithms.CTAPLS;
		case IPA:
			return Algorithms.IPA;
		case PREDICT:
			return Algorithms.PREDICT;
		case FIMIX:
			return Algorithms.FIMIX;
		case POS:
			return Algorithms.POS;
		case MGA:
		case MGAC:
			return Algorithms.MGA;
		case PERMUTATION:
		case PERMUTATIONC:
			return Algorithms.PERMUTATION;
		case PROCESS:
			return Algorithms.PROCESS;
		case PROCESS_BOOTSTRAPPING:
			return Algorithms.BOOTSTRAPPING;
		case MULTIPLE_REGRESSION:
			return Algorithms.MULTIPLE_REGRESSION;
		case MULTIPLE_REGRESSION_BOOTSTRAPPING:
			return Algorithms.MULTIPLE_REGRESSION_BOOTSTRAPPING;
		case NECESSARY_CONDITION_ANALYSIS:
			return Algorithms.NECESSARY_CONDITION_ANALYSIS;
		case NECESSARY_CONDITION_ANALYSIS_PERMUTATION:
			return Algorithms.NECESSARY_CONDITION_ANALYSIS_PERMUTATION;
		case LOGISTIC_REGRESSION:
			return Algorithms.LOGISTIC_REGRESSION;
		case CBSEM_BASIC:
			return Algorithms.CBSEM_BASIC;
		case CBSEM_MGA:
			return Algorithms.CBSEM_MGA;
		case CBSEM_MEASUREMENT_INVARIANCE:
			return Algorithms.CBSEM_MEASUREMENT_INVARIANCE;
		case CBSEM_MODELCOMPARISON:
			return Algorithms.CBSEM_MODELCOMPARISON;
		case CBSEM_MGA_MODELCOMPARISON:
			return Algorithms.CBSEM_MODELCOMPARISON;
		case CBSEM_BOOTSTRAPPING:
			return Algorithms.CBSEM_BOOTSTRAPPING;
		case GSCA_BASIC:
			return Algorithms.GSCA_BASIC;
		case GSCA_BOOTSTRAPPING:
			return Algorithms.GSCA_BOOTSTRAPPING;
		}

		// Reached only by a constant without a case, which gives the caller null rather than an
		// exception.
		return null;
	}

	/**
	 * Short labels are not unique. "BT" serves three bootstrapping constants, "PCA" three, and
	 * "MGA" and "MODCOMP" two each, so use name() rather than this label to tell constants apart.
	 */
	@SuppressWarnings("incomplete-switch")
	public ITranslationKey getShortName() {
		switch (this) {
		case PLS:
			return UNTRANSLATED("PLS");
		case PLS_PCA:
			return UNTRANSLATED("PCA");
		case CBSEM_PCA:
			return UNTRANSLATED("PCA");
		case GSCA_PCA:
			return UNTRANSLATED("PCA");
		case MODELCOMPARISON:
			return UNTRANSLATED("MODCOMP");
		case PLSC:
			return UNTRANSLATED("PLSc");
		case ORDPLS:
			return UNTRANSLATED("ORDPLS");
		case BOOTSTRAPPING:
			return UNTRANSLATED("BT");
		case ORDBOOTSTRAPPING:
			return UNTRANSLATED("ORDBT");
		case BOOTSTRAPPINGC:
			return UNTRANSLATED("BTc");
		case CTAPLS:
			return UNTRANSLATED("CTA");
		case IPA:
			return UNTRANSLATED("IPMA");
		case PREDICT:
			// The regression, logistic-regression, path-analysis and predict entries return real
			// translation keys; the other entries wrap fixed text with UNTRANSLATED.
			return Algorithms_pls_predict;
		case FIMIX:
			return UNTRANSLATED("FIMIX");
		case POS:
			return UNTRANSLATED("POS");
		case MGA:
			return UNTRANSLATED("MGA");
		case MGAC:
			return UNTRANSLATED("MGAc");
		case PERMUTATION:
			return UNTRANSLATED("PERM");
		case PERMUTATIONC:
			return UNTRANSLATED("PERMc");
		case PROCESS:
			return Algorithms_simple_path_analysis;
		case PROCESS_BOOTSTRAPPING:
			return Algorithms_simple_path_analysis_bootstrapping;
		case MULTIPLE_REGRESSION:
			return Algorithms_multiple_regression;
		case MULTIPLE_REGRESSION_BOOTSTRAPPING:
			return Algorithms_multiple_regression_bootstrapping;
		case NECESSARY_CONDITION_ANALYSIS:
			return UNTRANSLATED("NCA");
		case NECESSARY_CONDITION_ANALYSIS_PERMUTATION:
			return UNTRANSLATED("NCAPERM");
		case LOGISTIC_REGRESSION:
			return Algorithms_logistic_regression;
		case CBSEM_BASIC:
			return UNTRANSLATED("CB-SEM");
		case CBSEM_MGA:
			return UNTRANSLATED("MGA");
		case CBSEM_MEASUREMENT_INVARIANCE:
			return UNTRANSLATED("MI");
		case CBSEM_MODELCOMPARISON:
			return UNTRANSLATED("MODCOMP");
		case CBSEM_MGA_MODELCOMPARISON:
			return UNTRANSLATED("MGA MODCOMP");
		case CBSEM_BOOTSTRAPPING:
			return UNTRANSLATED("BT");
		case GSCA_BASIC:
			return UNTRANSLATED("GSCA");
		case GSCA_BOOTSTRAPPING:
			return UNTRANSLATED("BT");
		}

		throw new IllegalAccessError();
	}

	/**
	 * Most tabs wrap the same text as getShortName in the AlgorithmDialog_setup_x template. The
	 * entries that use a translation key return it directly, without the template.
	 */
	@SuppressWarnings("incomplete-switch")
	public ITranslationKey getTabName() {
		switch (this) {
		case PLS:
			return AlgorithmDialog_setup_x.withParameters("PLS");
		case PLS_PCA:
			return AlgorithmDialog_setup_x.withParameters("PCA");
		case CBSEM_PCA:
			return AlgorithmDialog_setup_x.withParameters("PCA");
		case GSCA_PCA:
			return AlgorithmDialog_setup_x.withParameters("PCA");
		case MODELCOMPARISON:
			return AlgorithmDialog_setup_x.withParameters("MODCOMP");
		case PLSC:
			return AlgorithmDialog_setup_x.withParameters("PLSc");
		case ORDPLS:
			return AlgorithmDialog_setup_x.withParameters("ORDPLS");
		case BOOTSTRAPPING:
			return AlgorithmDialog_setup_x.withParameters("BT");
		case ORDBOOTSTRAPPING:
			return AlgorithmDialog_setup_x.withParameters("ORDBT");
		case BOOTSTRAPPINGC:
			return AlgorithmDialog_setup_x.withParameters("BTc");
		case CTAPLS:
			return AlgorithmDialog_setup_x.withParameters("CTA");
		case IPA:
			return AlgorithmDialog_setup_x.withParameters("IPMA");
		case PREDICT:
			return Algorithms_pls_predict;
		case FIMIX:
			return AlgorithmDialog_setup_x.withParameters("FIMIX");
		case POS:
			return AlgorithmDialog_setup_x.withParameters("POS");
		case MGA:
			return AlgorithmDialog_setup_x.withParameters("MGA");
		case MGAC:
			return AlgorithmDialog_setup_x.withParameters("MGAc");
		case PERMUTATION:
			return AlgorithmDialog_setup_x.withParameters("PERM");
		case PERMUTATIONC:
			return AlgorithmDialog_setup_x.withParameters("PERMc");
		case PROCESS:
			return Algorithms_simple_path_analysis;
		case PROCESS_BOOTSTRAPPING:
			return Algorithms_simple_path_analysis_bootstrapping;
		case MULTIPLE_REGRESSION:
			return Algorithms_multiple_regression;
		case MULTIPLE_REGRESSION_BOOTSTRAPPING:
			return Algorithms_multiple_regression_bootstrapping;
		case NECESSARY_CONDITION_ANALYSIS:
			return AlgorithmDialog_setup_x.withParameters("NCA");
		case NECESSARY_CONDITION_ANALYSIS_PERMUTATION:
			return AlgorithmDialog_setup_x.withParameters("NCAPERM");
		case LOGISTIC_REGRESSION:
			return Algorithms_logistic_regression;
		case CBSEM_BASIC:
			return AlgorithmDialog_setup_x.withParameters("CB-SEM");
		case CBSEM_MGA:
			return AlgorithmDialog_setup_x.withParameters("MGA");
		case CBSEM_MEASUREMENT_INVARIANCE:
			return AlgorithmDialog_setup_x.withParameters("MI");
		case CBSEM_MODELCOMPARISON:
			// The two CB-SEM comparison tabs use plain "Compare" and "Groups" instead of the setup
			// template.
			return UNTRANSLATED("Compare");
		case CBSEM_MGA_MODELCOMPARISON:
			return UNTRANSLATED("Groups");
		case CBSEM_BOOTSTRAPPING:
			return AlgorithmDialog_setup_x.withParameters("BT");
		case GSCA_BASIC:
			return AlgorithmDialog_setup_x.withParameters("GSCA");
		case GSCA_BOOTSTRAPPING:
			return AlgorithmDialog_setup_x.withParameters("BT");
		}

		throw new IllegalAccessError();
	}

	/**
	 * Only FIMIX and POS, the two segmenting constants, get the segment label. Every other
	 * constant falls through to the group label.
	 */
	@SuppressWarnings("incomplete-switch")
	public ITranslationKey getSegmentDecorationLabel() {
		switch (this) {
		case FIMIX:
		case POS:
			return ResultNavigationView_segment;
		}
		return ResultNavigationView_group;
	}

	/**
	 * The full translated name for each constant. The three PCA constants share Algorithms_pca,
	 * and each of the other entries has a key of its own.
	 */
	@SuppressWarnings("incomplete-switch")
	public ITranslationKey getTranslationKey() {
		switch (this) {
		case PLS:
			return Algorithms_pls_algorithm;
		case PLS_PCA:
			return Algorithms_pca;
		case CBSEM_PCA:
			return Algorithms_pca;
		case GSCA_PCA:
			return Algorithms_pca;
		case MODELCOMPARISON:
			return Algorithms_model_comparison;
		case PLSC:
			return Algorithms_consistent_pls_algorithm;
		case ORDPLS:
			return Algorithms_ord_pls_algorithm;
		case BOOTSTRAPPING:
			return Algorithms_bootstrapping;
		case ORDBOOTSTRAPPING:
			return Algorithms_ord_bootstrapping_algorithm;
		case BOOTSTRAPPINGC:
			return Algorithms_consistent_pls_bootstrapping;
		case CTAPLS:
			return Algorithms_confirmatory_tetrad_analysis_cta;
		case IPA:
			return Algorithms_importance_performance_map_analysis_ipma;
		case PREDICT:
			return Algorithms_pls_predict;
		case FIMIX:
			return Algorithms_finite_mixture_segmentation_fimix;
		case POS:
			return Algorithms_prediction_oriented_segmentations_pos;
		case MGA:
			return Algorithms_multi_group_analysis_mga;
		case MGAC:
			return Algorithms_consistent_multi_group_analysis_mga;
		case PERMUTATION:
			return Algorithms_permutation;
		case PERMUTATIONC:
			return Algorithms_consistent_permutation;
		case PROCESS:
			return Algorithms_simple_path_analysis;
		case PROCESS_BOOTSTRAPPING:
			return Algorithms_simple_path_analysis_bootstrapping;
		case MULTIPLE_REGRESSION:
			return Algorithms_multiple_regression;
		case MULTIPLE_REGRESSION_BOOTSTRAPPING:
			return Algorithms_multiple_regression_bootstrapping;
		case NECESSARY_CONDITION_ANALYSIS:
			return Algorithms_necessary_condition_analysis_nca;
		case NECESSARY_CONDITION_ANALYSIS_PERMUTATION:
			return Algorithms_nca_permutation;
		case LOGISTIC_REGRESSION:
			return Algorithms_logistic_regression;
		case CBSEM_BASIC:
			return Algorithms_cbsem_basic;
		case CBSEM_MGA:
			return Algorithms_cbsem_multi_group_analysis_mga;
		case CBSEM_MEASUREMENT_INVARIANCE:
			return Algorithms_cbsem_measurement_invariance;
		case CBSEM_MODELCOMPARISON:
			return Algorithms_cbsem_model_comparison;
		case CBSEM_MGA_MODELCOMPARISON:
			return Algorithms_cbsem_mga_model_comparison;
		case CBSEM_BOOTSTRAPPING:
			return Algorithms_cbsem_bootstrapping;
		case GSCA_BASIC:
			return Algorithms_gsca_basic;
		case GSCA_BOOTSTRAPPING:
			return Algorithms_gsca_bootstrapping;
		}
		throw new IllegalAccessError();
	}

	/**
	 * Builds the page address by appending a per-constant path segment to one fixed base string.
	 * Example: PLSC yields the base followed by "consistent-pls".
	 */
	public String getWebsiteLink() {
		final String s = "https://www.software-vendor.example/documentation/algorithms-and-techniques/";
		switch (this) {
		case PLS:
			return s + "pls";
		case PLS_PCA:
			return s + "pls-pca";
		case CBSEM_PCA:
			return s + "cbsem-pca";
		case GSCA_PCA:
			return s + "pls-pca";
		case MODELCOMPARISON:
			return s + "model-comparison";
		case PLSC:
			return s + "consistent-pls";
		case ORDPLS:
			return s + "ord-pls";
		case BOOTSTRAPPING:
			return s + "bootstrapping";
		case ORDBOOTSTRAPPING:
			return s + "ord-bootstrapping";
		case BOOTSTRAPPINGC:
			return s + "consistent-bootstrapping";
		case CTAPLS:
			return s + "cta-pls";
		case IPA:
			return s + "ipma";
		case PREDICT:
			return s + "predict";
		case FIMIX:
			return s + "fimix-pls";
		case POS:
			return s + "pos";
		case MGA:
			return s + "multigroup-analysis";
		case MGAC:
			return s + "consistent-multigroup-analysis";
		case PERMUTATION:
			return s + "permutation";
		case PERMUTATIONC:
			return s + "consistent-permutation";
		case PROCESS:
			return s + "path-analysis-and-process";
		case PROCESS_BOOTSTRAPPING:
			return s + "path-analysis-and-process-bootstrapping/";
		case MULTIPLE_REGRESSION:
			return s + "regression";
		case MULTIPLE_REGRESSION_BOOTSTRAPPING:
			return s + "regression-bootstrapping";
		case NECESSARY_CONDITION_ANALYSIS:
			return s + "nca";
		case NECESSARY_CONDITION_ANALYSIS_PERMUTATION:
			return s + "nca-permutation";
		case LOGISTIC_REGRESSION:
			return s + "logistic-regression";
		case CBSEM_BASIC:
			return s + "cbsem";
		case CBSEM_MGA:
			return s + "cbsem-multigroup-analysis";
		case CBSEM_MEASUREMENT_INVARIANCE:
			return s + "cbsem-measurement-invariance";
		case CBSEM_MODELCOMPARISON:
		// Both CB-SEM comparison constants fall through to the same page.
		case CBSEM_MGA_MODELCOMPARISON:
			return s + "cbsem-model-comparison";
		case CBSEM_BOOTSTRAPPING:
			return s + "cbsem-bootstrapping";
		case GSCA_BASIC:
			return s + "gsca";
		case GSCA_BOOTSTRAPPING:
			return s + "gsca-bootstrapping";
		}
		// As in the other exhaustive switches, reached only by a constant that has no case here.
		throw new IllegalAccessError();
	}

	/**
	 * True for MGA, MGAC, PERMUTATION, PERMUTATIONC, CBSEM_MGA, CBSEM_MEASUREMENT_INVARIANCE and
	 * CBSEM_MGA_MODELCOMPARISON.
	 */
	public boolean isDatagroupsAreMandatory() {
		return datagroups == DataGroups.DATAGROUPS_MANDATORY;
	}

	public boolean isMultigroupPossible() {
		return multigroup == MultiGroup.MULTIGROUP;
	}

	public boolean isPathHighlightingPossible() {
		return pathHighlightingPossible;
	}

	public boolean isSegmentationAlgorithm() {
		return segmentationAlgorithm;
	}

	/**
	 * True when the plugin accepts every treatment, or when the requested treatment is not
	 * pairwise deletion. Example: FIMIX with PAIRWISE_DELETION gives false, and PLS with
	 * PAIRWISE_DELETION gives true. A null argument is not equal to PAIRWISE_DELETION, so it
	 * yields true.
	 */
	public boolean isSupported(MissingValueAlgorithmEnum mvae) {
		return missingValueTreatment == MissingValueTreatment.ALL_MISSING_VALUE_TREATMENTS
				|| mvae != MissingValueAlgorithmEnum.PAIRWISE_DELETION;
	}

	public boolean isUsesConsistentPls() {
		return usesConsistentPls;
	}

	public boolean supportsWeightingVector() {
		return supportsWeightingVector;
	}

	public boolean supportsCovariancesAsInputFile() {
		return supportsCovariancesAsInputFile;
	}

	/**
	 * Returns the constant name unchanged, so the stored form is exactly what
	 * fromTransportableString matches against.
	 */
	@Override
	public String toTransportableString() {
		return name();
	}

	/**
	 * Returns null, not an exception, for null, empty or whitespace-only input and for names that
	 * match no constant. Callers must handle a null result.
	 */
	public static AlgorithmPlugin fromTransportableString(String s) {
		if (StringUtils.isBlank(s)) {
			return null;
		}

		// Linear scan with a case-insensitive comparison. Example: "plsc" and "PLSC" both return
		// PLSC, while " PLSC" with a leading space matches nothing and yields null.
		for (final AlgorithmPlugin plugin : AlgorithmPlugin.values()) {
			if (plugin.name().equalsIgnoreCase(s)) {
				return plugin;
			}
		}
		return null;
	}
}
