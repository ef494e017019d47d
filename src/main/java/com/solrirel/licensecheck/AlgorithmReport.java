package com.solrirel.licensecheck;

import com.solrirel.api.enums.AlgorithmPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The report of one algorithm run on one data set: its sections in the order they were added.
 * AbstractAlgorithmReport fills it; the report view shows it and StoredReports saves it.
 */
public class AlgorithmReport {

	private final AlgorithmPlugin plugin;
	private final String modelName;
	private final long timestamp;
	private final List<ReportSection> sections = new ArrayList<>();

	public AlgorithmReport(AlgorithmPlugin plugin, String modelName) {
		this.plugin = plugin;
		this.modelName = modelName;
		this.timestamp = System.currentTimeMillis();
	}

	public void addSection(ReportSection section) {
		sections.add(section);
	}

	public List<ReportSection> getSections() {
		return Collections.unmodifiableList(sections);
	}

	/** The sections of one part of the report. */
	public List<ReportSection> getSections(Owner owner) {
		return sections.stream().filter(section -> section.getParent() == owner).toList();
	}

	public AlgorithmPlugin getPlugin() {
		return plugin;
	}

	public String getModelName() {
		return modelName;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
