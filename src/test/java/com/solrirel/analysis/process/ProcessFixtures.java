package com.solrirel.analysis.process;

/** The drawn mediation model with a control variable of ProcessFixture (and its moderated twin), for tests in other packages. */
public final class ProcessFixtures {

	private ProcessFixtures() {
	}

	public static ProcessAlgorithmData mediation() {
		return new ProcessFixture(false).data();
	}

	public static ProcessAlgorithmData moderation() {
		return new ProcessFixture(true).data();
	}
}
