/*
 * Groups the stored content for one report node under a section, subsection and label, holding
 * separate arrays for each kind of matrix, chart, log entry and text data.
 */
package com.solrirel.api.report;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.Data;

@Data
public class StoredNode implements HumanReadableSettingsProvider {
	private String reportSection;
	private String reportSubsection;
	private String label;
	/**
	 * Each content kind has its own array, so a node can carry several kinds together.
	 */
	private StoredMatrix[] matrizes;
	private StoredStringMatrix[] stringMatrizes;
	private StoredIncidenceMatrix[] incidenceMatrizes;
	private StoredAdjacencyMatrix[] adjacencyMatrizes;
	private StoredChart[] charts;
	private StoredLogEntries[] logEntries;
	private StoredTextdata[] textDatas;
}
