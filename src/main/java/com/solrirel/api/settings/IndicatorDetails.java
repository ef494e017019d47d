/*
 * Holds one indicator's statistics, error list and scale information, with Lombok generating
 * accessors, equals and hashCode, and decides through isOk whether the indicator is usable. isOk
 * rejects the indicator if the name or any of the three counts is null, or if errors has entries.
 * It then branches on the data: a column with every value missing, a numeric column, or a text
 * column, each with its own scale check.
 */
package com.solrirel.api.settings;

import static com.solrirel.api.enums.ScaleType.NONE;
import static org.apache.commons.collections4.CollectionUtils.isEmpty;
import static org.apache.commons.lang3.ObjectUtils.allNotNull;
import static org.apache.commons.lang3.ObjectUtils.anyNull;

import com.solrirel.HumanReadableSettingsProvider;

import java.util.List;

import lombok.Data;

@Data
public class IndicatorDetails implements HumanReadableSettingsProvider {

	private int index;
	private String name;
	private Double mean;
	private Double kurtosis;
	private Double skewNess;
	private Double cramerVanMises;
	private Double median;
	private Double standardDeviation;
	private Integer numberOfRecords;
	private Integer numberOfMissingValues;
	private Double lowestValue;
	private Double highestValue;
	private Integer numberOfStrings;
	private List<String> errors;
	private ScaleInformation scaleInformation;

	public boolean isOk() {
		if (!allNotNull(name, numberOfRecords, numberOfMissingValues, numberOfStrings))//important must have values
			return false;
		if (!isEmpty(errors))
			return false;
		if (anyNull(numberOfMissingValues, numberOfRecords))
			return false;
		// For example, 50 records with 50 missing values means the column holds no data, so it
		// passes only with a NONE scale.
		if (numberOfMissingValues.intValue() == numberOfRecords.intValue()) {
			return scaleInformation != null && scaleInformation.getType() == NONE;
		}

		// Zero strings puts the indicator on the numeric path, which also needs both bounds and a
		// scale set.
		if (numberOfStrings == 0) {//numeric values
			if (allNotNull(lowestValue, highestValue, scaleInformation) && scaleInformation.isOkForNumericValues())
				return true;
			return false;
		} else {//text values
			return scaleInformation.isOkForTextValues();
		}
	}
}
