package com.solrirel.ui.datafileeditor.parsing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.solrirel.api.enums.EscapeSign;
import com.solrirel.api.enums.Logic;
import com.solrirel.api.enums.NumberLocale;
import com.solrirel.api.enums.Operator;
import com.solrirel.api.enums.SeparatorSign;
import com.solrirel.api.settings.GroupDefinition;
import com.solrirel.api.settings.Term;
import com.solrirel.data.series.Series;
import com.solrirel.ui.dataimport.DataFileParser;

import java.util.List;

import org.junit.jupiter.api.Test;

class GroupIndexerTest {

	private static Term term(String column, Operator operator, String left, String right) {
		Term term = new Term();
		term.setName(column);
		term.setOperator(operator);
		term.setLeftTerm(left);
		term.setRightTerm(right);
		return term;
	}

	@Test
	void termsJoinedByTheGroupsLogic() throws Exception {
		List<Series> series = new DataFileParser(SeparatorSign.COMMA, EscapeSign.NONE, NumberLocale.EN, null)
				.parse("age,sex\n20,m\n35,f\n,f\n50,m\n", false).getSeries();
		GroupDefinition group = new GroupDefinition();
		group.addTerm(term("age", Operator.BETWEEN, "30", "50"));
		group.addTerm(term("sex", Operator.EQUALS, "m", null));
		assertArrayEquals(new int[] { 3 }, GroupIndexer.matchingIndices(series, group).toArray());
		group.setLogic(Logic.OR);
		assertArrayEquals(new int[] { 0, 1, 3 }, GroupIndexer.matchingIndices(series, group).toArray());
		group.getTerms().clear();
		group.addTerm(term("age", Operator.LOWER_THAN, "30,5", null));
		assertArrayEquals(new int[] { 0 }, GroupIndexer.matchingIndices(series, group).toArray());
	}
}
