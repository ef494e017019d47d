package com.solrirel.analysis;

import com.solrirel.common.i18n.ITranslationKey;

/**
 * A calculation that cannot go on; the dialog shows the message of its type. Unchecked, so it
 * passes through the tasks of parallel processing (see AbstractAlgorithm.parallelProcess).
 */
public class AnalysisException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final AnalysisErrorType type;
	private final transient ITranslationKey messageKey;

	public AnalysisException(AnalysisErrorType type, ITranslationKey messageKey, Throwable cause) {
		super(messageKey != null ? messageKey.translation() : type.name(), cause);
		this.type = type;
		this.messageKey = messageKey;
	}

	public AnalysisErrorType getType() {
		return type;
	}

	/** The message to show, with its parameters filled in. */
	public ITranslationKey getMessageKey() {
		return messageKey;
	}
}
