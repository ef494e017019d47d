package com.solrirel.ui.dataimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.activation.report.DataFileException;
import com.solrirel.api.enums.EscapeSign;
import com.solrirel.api.enums.NumberLocale;
import com.solrirel.api.enums.ScaleType;
import com.solrirel.api.enums.SeparatorSign;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.i18n.SupportedLocale;
import com.solrirel.common.i18n.TranslationLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataFileParserTest {

	@BeforeAll
	static void texts() {
		TranslationLoader.load(SupportedLocale.ENGLISH);
	}

	@Test
	void commaFileGivesStatisticsAndMatrices() throws Exception {
		DataFileParser.Content content = new DataFileParser(SeparatorSign.COMMA, EscapeSign.DOUBLE_QUOTE, NumberLocale.EN, null)
				.parse("\uFEFF\"x\",y,z\n1,2,a\n2,4,b\n3,6.5,c\n", false);
		assertEquals(3, content.getNumberOfCases());
		IndicatorDetails x = content.getIndicators()[0];
		assertEquals("x", x.getName());
		assertEquals(2.0, x.getMean(), 1e-12);
		assertEquals(1.0, x.getStandardDeviation(), 1e-12);
		assertEquals(3.0, x.getHighestValue());
		assertTrue(x.isOk());
		assertEquals(ScaleType.NONE, content.getIndicators()[2].getScaleInformation().getType());
		assertEquals(3, content.getIndicators()[2].getNumberOfStrings());
		assertEquals(2.25, content.getCovariances().get("x", "y"), 1e-12);
		assertEquals(content.getCorrelations().get("x", "y"), content.getCorrelations().get("y", "x"));
		assertEquals(1.0, content.getCorrelations().get("x", "x"));
		assertTrue(Double.isNaN(content.getCorrelations().get("x", "z")));
	}

	@Test
	void semicolonFileReadsGermanDecimalCommasAndTheMissingMarker() throws Exception {
		String text = "a;b\r\n1,5;-99\r\n\r\n2,5;3\r\n;4\r\n";
		assertEquals(SeparatorSign.SEMICOLON, DataFileParser.guessSeparator(text));
		DataFileParser.Content content = new DataFileParser(SeparatorSign.SEMICOLON, EscapeSign.NONE, NumberLocale.DE, "-99")
				.parse(text, false);
		assertEquals(3, content.getNumberOfCases());
		assertEquals(2.0, content.getIndicators()[0].getMean(), 1e-12);
		assertEquals(1, content.getIndicators()[0].getNumberOfMissingValues());
		assertEquals(1, content.getIndicators()[1].getNumberOfMissingValues());
		assertEquals(2, content.getNumberOfMissingValues());
		assertFalse(content.getSeries().get(1).getCells().get(0).isSet());
		// A decimal point is no number in the German format.
		assertNull(new DataFileParser(SeparatorSign.SEMICOLON, EscapeSign.NONE, NumberLocale.DE, null).number("1.5"));
	}

	@Test
	void malformedFileIsRefusedWithTheDialogsMessage() {
		DataFileParser parser = new DataFileParser(SeparatorSign.COMMA, EscapeSign.DOUBLE_QUOTE, NumberLocale.EN, "");
		DataFileException error = assertThrows(DataFileException.class, () -> parser.parse("a,b\n1,2\n3\n", false));
		assertEquals(Messages.DataFileEditor_source_file_error_msg.withParameters(3).translation(), error.getMessage());
		assertThrows(DataFileException.class, () -> parser.parse("a,b\n\"1,2\n", false));
		assertThrows(DataFileException.class, () -> parser.parse("a,a\n1,2\n", false));
		assertThrows(DataFileException.class, () -> parser.parse(" \n", false));
	}

	@Test
	void covarianceMatrixGivesCorrelationsAndCases() throws Exception {
		String text = ",x,y\nx,4,2\ny,2,9\nN,120\n";
		DataFileParser parser = new DataFileParser(SeparatorSign.COMMA, EscapeSign.NONE, NumberLocale.EN, null);
		assertTrue(parser.check(text).isCovarianceData());
		DataFileParser.Content content = parser.parse(text, true);
		assertEquals(120, content.getNumberOfCases());
		assertEquals(2.0 / 6.0, content.getCorrelations().get("x", "y"), 1e-12);
		assertEquals(3.0, content.getIndicators()[1].getStandardDeviation(), 1e-12);
		assertThrows(DataFileException.class, () -> parser.parse(",x,y\nx,4,2\ny,1,9\n", true));
		assertFalse(parser.check("x,y\n1,2\n3,4\n").isCovarianceData());
	}
}
