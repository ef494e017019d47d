/*
 * The stored root of a report, with the algorithm, model and model file it belongs to and an array
 * of nodes holding the content.
 */
package com.solrirel.api.report;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.Data;

@Data
public class StoredReport implements HumanReadableSettingsProvider {

	private String name;
	private String algorithmId;
	private String modelName;
	private String modelFileName;
	/**
	 * A primitive long, so it reads 0 when never set.
	 */
	private long timestamp;
	private StoredNode[] nodes;
	private String[] segments;
	private StoredDecoration[] decorations;
	private StoredDatafileColumnCandidate[] datafileColumnCandidates;
	/**
	 * A single report-wide string, kept apart from the per-node log entries.
	 */
	private String globalWarning;

}
