package com.solrirel.licensing.enforcement;

import com.solrirel.activation.report.DataCell;
import com.solrirel.data.transform.DataRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

/**
 * Indicator series aggregator. Splits an indicator into several depending on value.
 */
@AllArgsConstructor
public final class IndicatorSeriesBuilder implements Transformer {
	
	/**
	 * Source name
	 */
	private String indicator;
	
	/**
	 * Prefix of split indicators
	 */
	private String prefix;
	
/**
    * Splits this indicator into several depending on its value (indicator occurrence).
    */
	@Override
	public List<DataRow> buildSeries(List<DataRow> allRows) {
		//output
		List<DataRow> results = new ArrayList<>();
		
		//select specific indicator row
		Optional<DataRow> headerRow =  allRows.stream()
				.filter(r -> r.getIndicator().equals(indicator))
				.findFirst();
		
		//extract from header
		headerRow.ifPresent(row -> {
			//all distinct values
			List<Double> itValues = row.getValues();
			
			//create for all values
			for(Double v : itValues) {
				DataRow newRow = new DataRow(prefix + v, null);
				
				//copy data
				for(int i = 0; i < row.getCells().size(); i++) {
					//find boolean value
					Double yieldedValue = null;
					DataCell c = row.getCells().get(i);
					if(c.isSet()) {
						yieldedValue = c.getValue().equals(v) ? 1d : 0d;
					}
					
					//write to cell and proceed
					newRow.setValue(yieldedValue);
				}
				
				//finalize row
				newRow.finish();
				
				//add
				results.add(newRow);
			}
		});
		
		//done
		return results;
	}

}
