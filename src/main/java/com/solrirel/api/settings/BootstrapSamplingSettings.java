package com.solrirel.api.settings;

import com.solrirel.api.enums.ChinResultAmountEnum;
import com.solrirel.api.enums.ConfidenceIntervalMethodEnum;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.api.enums.TestTypeEnum;

/**
 * The sampling settings the GSCA and CB-SEM bootstrapping tabs edit alike.
 */
public interface BootstrapSamplingSettings {

	int getSamples();

	void setSamples(int samples);

	boolean isParallelProcessing();

	void setParallelProcessing(boolean parallelProcessing);

	ChinResultAmountEnum getBootstrappingComplexity();

	void setBootstrappingComplexity(ChinResultAmountEnum complexity);

	ConfidenceIntervalMethodEnum getConfidenceIntervalMethod();

	void setConfidenceIntervalMethod(ConfidenceIntervalMethodEnum method);

	TestTypeEnum getTestType();

	void setTestType(TestTypeEnum testType);

	double getSignificanceLevel();

	void setSignificanceLevel(double level);

	RandomSeedEnum getSeedType();

	void setSeedType(RandomSeedEnum seedType);
}
