/*
 * Holds the batch algorithm's settings, renders them as a report table and converts legacy batch
 * settings into this form. migrateFrom first builds a default instance, so a null legacy object
 * yields groupSize 200 with a null folder and algorithm; otherwise the shared id and decorator
 * settings are copied through AbstractAlgorithmSettings.migrate before the batch fields.
 */
package com.solrirel.api.settings;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.common.i18n.Messages;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Settings for the batch algorithm.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BatchAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {
	
	private int groupSize = 200;
	private String targetFolder;
	private String algorithm;
	
	@Override
	public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin plugin) {
		SettingsToStringBuilder builder = new SettingsToStringBuilder(Messages.Report_batch_algorithm.translation());
		// Only the group size reaches the report; targetFolder and algorithm are left out of it.
		builder.addLine(Messages.Report_group_size.translation(), groupSize);
		return builder.create();
	}
	
	public static BatchAlgorithmSettings migrateFrom(com.solrirel.legacy.settings.BatchAlgorithmSettings settings) {
		BatchAlgorithmSettings target = new BatchAlgorithmSettings();
		
		if(settings == null)
			return target;
		
		AbstractAlgorithmSettings.migrate(target, settings);
		target.setGroupSize(settings.getGroupSize());
		target.setTargetFolder(settings.getTargetFolder());
		target.setAlgorithm(settings.getAlgorithm());
		
		return target;
	}

}
