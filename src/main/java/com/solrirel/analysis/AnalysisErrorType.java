package com.solrirel.analysis;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.logging.ErrorReporter;

/**
 * The errors that end a calculation, each with the message the dialog shows.
 */
public enum AnalysisErrorType {
	/** Parameter: the minimum number of cases. */
	SAMPLE_SIZE_TOO_SMALL(Messages.AlgorithmDialog_sample_size_too_small_there_must_be_at_least_x_cases_observations),
	PARALLEL_PROCESSING_FAIlED(Messages.AlgorithmDialog_parallel_processing_failed),
	OUT_OF_MEMORY(Messages.AlgorithmDialog_out_of_memory),
	PROBLEM_WITH_DATAFILE(Messages.AlgorithmDialog_check_your_datafile),
	UNEXPECTED_ERROR(Messages.AlgorithmDialog_an_unexpected_error_occured);

	private final Messages message;

	AnalysisErrorType(Messages message) {
		this.message = message;
	}

	/** The message; parameters fill its placeholders. */
	public ITranslationKey getMessage(Object... parameters) {
		return parameters.length == 0 ? message : message.withParameters(parameters);
	}

	public AnalysisException toException(Object... parameters) {
		return new AnalysisException(this, getMessage(parameters), null);
	}

	/** Throws this error. */
	public void raise(Object... parameters) {
		throw toException(parameters);
	}

	/** Logs the cause and throws this error with it. */
	public void handle(Throwable cause) {
		ErrorReporter.log(cause);
		throw new AnalysisException(this, getMessage(), cause);
	}
}
