/*
 * Mutable holder tying stored reports to their project and the model and data files; Lombok
 * generates accessors, toString, equals and hashCode from all fields.
 */
package com.solrirel.api.report;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.api.model.StoredRoot;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
@EqualsAndHashCode
public class StoredReportBag implements HumanReadableSettingsProvider {
	private String id;
	private String algorithm;
	private String solriRelVersion;

	private StoredReport[] reports;
	private String projectName;

	private String modelFileUri;
	private String modelFileName;

	private String dataFileUri;
	private String dataFileName;

	/**
	 * Deprecated: Use models[]
	 */
	@Deprecated
	private StoredRoot model;

	/**
	 * Kept apart from the deprecated single model; nothing here keeps the two in step.
	 */
	private StoredRoot[] models;
	
}
