package com.solrirel.ui.messages;

import com.solrirel.ui.dialogs2.Dialogs;

/**
 * The notices the actions give about their outcome.
 */
public final class ActionMessages {

	private ActionMessages() {
	}

	/** The action could not be applied. */
	public static void showFailure() {
		Dialogs.notifyActionProblem();
	}
}
