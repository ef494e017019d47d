package com.solrirel.integrity.checks;

import com.solrirel.api.enums.NumberLocale;
import com.solrirel.api.enums.YesNo;

/**
 * The options of one Excel export.
 */
public record ExcelExportSettings(YesNo excludeLargeMatrices, YesNo plainLayout, NumberLocale numberLocale, YesNo renderGraphs,
		YesNo renderModelImage) {
}
