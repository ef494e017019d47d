package com.solrirel.ui.datafileeditor.parsing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.solrirel.api.enums.EscapeSign;
import com.solrirel.api.enums.NumberLocale;
import com.solrirel.api.enums.Operator;
import com.solrirel.api.enums.SeparatorSign;
import com.solrirel.api.settings.GroupDefinition;
import com.solrirel.api.settings.Term;
import com.solrirel.ui.dataimport.DataFileParser;

import org.junit.jupiter.api.Test;

class MatrixBuilderTest {

	@Test
	void missingAndTextCellsBecomeMinus999() throws Exception {
		MatrixBuilder builder = new MatrixBuilder(new DataFileParser(SeparatorSign.SEMICOLON, EscapeSign.NONE, NumberLocale.DE, "99")
				.parse("g;x\n1;1,5\n2;99\n1;\n2;n/a\n", false).getSeries());
		assertArrayEquals(new double[] { 1.5, -999.0, -999.0, -999.0 }, builder.buildSeriesMatrix("x").getColumnValues(0));
		GroupDefinition group = new GroupDefinition();
		Term term = new Term();
		term.setName("g");
		term.setOperator(Operator.EQUALS);
		term.setLeftTerm("1");
		group.addTerm(term);
		assertArrayEquals(new double[] { 1.5, -999.0 }, builder.buildGroupSeriesMatrix(group, "x").getColumnValues(0));
		assertNull(builder.buildSeriesMatrix("y"));
	}
}
