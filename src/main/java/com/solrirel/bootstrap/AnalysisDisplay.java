package com.solrirel.bootstrap;

import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.AnalysisException;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.ui.background.CalculationTask.ProgressEntry;

/**
 * Where the algorithm dialog shows a running calculation (AnalysisContext.getDisplay): one line per
 * data set and per progress step, a status line, the summary and errors. CalculationTask calls it
 * from its background thread; an implementation moves the changes to the JavaFX thread.
 */
public interface AnalysisDisplay {

	/** Clears what an earlier run showed. */
	void reset();

	void startDataset(String name);

	void addEntry(ProgressEntry entry);

	void setStatus(ITranslationKey key);

	void showSummary(String text);

	void reportError(AnalysisException error);

	void reportError(AnalysisErrorType error);
}
