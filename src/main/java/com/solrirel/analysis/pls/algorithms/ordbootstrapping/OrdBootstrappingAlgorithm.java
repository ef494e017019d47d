package com.solrirel.analysis.pls.algorithms.ordbootstrapping;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.fimix.integrity.PlsResult;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.analysis.pls.algorithms.bootstrapping.BootstrappingAlgorithm;
import com.solrirel.analysis.pls.algorithms.ordpls.OrdPlsAlgorithm;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ChinResultAmountEnum;
import com.solrirel.math.licensing.AnalysisOptions;

/**
 * Bootstrapping whose original estimates and samples are estimated with ordinal PLS: each sample's
 * correlations are computed anew from its cases. The bootstrapping settings apply.
 */
public class OrdBootstrappingAlgorithm extends BootstrappingAlgorithm {

	public OrdBootstrappingAlgorithm() {
		super(AlgorithmPlugin.ORDBOOTSTRAPPING);
	}

	@Override
	protected AbstractAlgorithm<ModelSubset, PlsResult> estimation(AnalysisOptions options, ChinResultAmountEnum amount) {
		return new OrdPlsAlgorithm(options, amount);
	}
}
