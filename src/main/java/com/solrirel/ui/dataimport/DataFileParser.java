package com.solrirel.ui.dataimport;

import com.solrirel.activation.report.DataCell;
import com.solrirel.activation.report.DataFileException;
import com.solrirel.api.enums.EscapeSign;
import com.solrirel.api.enums.NumberLocale;
import com.solrirel.api.enums.ScaleType;
import com.solrirel.api.enums.SeparatorSign;
import com.solrirel.api.matrix.PersistableMatrix;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.api.settings.OkFileContent;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.common.i18n.Messages;
import com.solrirel.data.series.Series;
import com.solrirel.logging.ErrorReporter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Reads a data file's text as its import settings say: the separator, the quote sign around
 * cells, the number locale (decimal point or comma) and the missing-value marker.
 * <p>
 * Raw data: the first line names the columns (indicators), each further line is one case. An empty
 * cell or the marker is missing (-999.0 in the matrices built from the columns); a cell that is no
 * number counts as text. Each column gets its statistics, and the columns their pairwise correlations and
 * covariances (over the cases where both have numbers).
 * <p>
 * Covariance data: the first line names the k indicators (after an optional empty corner cell),
 * the next k lines hold the covariance matrix, each line optionally led by its indicator's name,
 * and an optional last line holds the number of cases (optionally after a label).
 * <p>
 * A file that does not fit is refused with a {@link DataFileException} whose message says which
 * line.
 */
@AllArgsConstructor
public final class DataFileParser {

	private static final Pattern EN_NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
	private static final Pattern DE_NUMBER = Pattern.compile("[+-]?(\\d+,?\\d*|,\\d+)([eE][+-]?\\d+)?");

	private final SeparatorSign separator;
	private final EscapeSign escapeSign;
	private final NumberLocale locale;
	private final String missingValue;

	/** What was read from a data file. */
	@Getter
	@AllArgsConstructor
	public static final class Content {
		/** The columns with their cells; empty for covariance data. */
		private final List<Series> series;
		private final IndicatorDetails[] indicators;
		private final PersistableMatrix correlations;
		private final PersistableMatrix covariances;
		private final int numberOfCases;
		private final int numberOfMissingValues;
	}

	/**
	 * Whether the text can be read, with its number of cases and whether it looks like covariance
	 * data (each matrix line led by its indicator's name).
	 */
	public OkFileContent check(final String text) throws DataFileException {
		final List<List<String>> rows = split(text);
		final List<String> names = rows.get(0);
		final boolean corner = names.get(0).isEmpty();
		final int k = corner ? names.size() - 1 : names.size();
		boolean labelled = rows.size() > k;
		for (int i = 1; labelled && i <= k; i++) {
			labelled = rows.get(i).size() == k + 1 && rows.get(i).get(0).equals(names.get(corner ? i : i - 1));
		}
		return labelled && rows.size() <= k + 2 ? new OkFileContent(readCases(rows, k), true) : new OkFileContent(rows.size() - 1, false);
	}

	public Content parse(final String text, final boolean covarianceData) throws DataFileException {
		final List<List<String>> rows = split(text);
		return covarianceData ? parseCovariances(rows) : parseRaw(rows);
	}

	private Content parseRaw(final List<List<String>> rows) throws DataFileException {
		final List<String> names = rows.get(0);
		checkNames(names, 1);
		final List<List<DataCell>> columns = new ArrayList<>();
		names.forEach(name -> columns.add(new ArrayList<>()));
		for (int r = 1; r < rows.size(); r++) {
			final List<String> row = rows.get(r);
			if (row.size() != names.size()) {
				throw malformed(r + 1);
			}
			for (int c = 0; c < row.size(); c++) {
				columns.get(c).add(cell(row.get(c)));
			}
		}
		final List<Series> series = new ArrayList<>();
		final IndicatorDetails[] indicators = new IndicatorDetails[names.size()];
		int missing = 0;
		for (int c = 0; c < names.size(); c++) {
			series.add(new Series(names.get(c), columns.get(c)));
			indicators[c] = statistics(c, names.get(c), columns.get(c));
			missing += indicators[c].getNumberOfMissingValues();
		}
		final String[] header = names.toArray(String[]::new);
		final PersistableMatrix covariances = square(header);
		final PersistableMatrix correlations = square(header);
		for (int i = 0; i < header.length; i++) {
			for (int j = 0; j <= i; j++) {
				final double[] pair = pairwise(columns.get(i), columns.get(j));
				covariances.set(i, j, pair[0]);
				covariances.set(j, i, pair[0]);
				correlations.set(i, j, i == j && !Double.isNaN(pair[1]) ? 1.0 : pair[1]);
				correlations.set(j, i, i == j && !Double.isNaN(pair[1]) ? 1.0 : pair[1]);
			}
		}
		return new Content(series, indicators, correlations, covariances, rows.size() - 1, missing);
	}

	private Content parseCovariances(final List<List<String>> rows) throws DataFileException {
		final List<String> header = rows.get(0);
		final List<String> names = header.get(0).isEmpty() ? header.subList(1, header.size()) : header;
		checkNames(names, 1);
		final int k = names.size();
		if (rows.size() < k + 1 || rows.size() > k + 2) {
			throw malformed(Math.min(rows.size(), k + 2) + 1);
		}
		final PersistableMatrix covariances = square(names.toArray(String[]::new));
		for (int i = 0; i < k; i++) {
			final List<String> row = rows.get(i + 1);
			final int offset = row.size() - k;
			if (offset < 0 || offset > 1) {
				throw malformed(i + 2);
			}
			for (int j = 0; j < k; j++) {
				final Double value = number(row.get(j + offset));
				if (value == null || (j == i && value <= 0)) {
					throw malformed(i + 2);
				}
				covariances.set(i, j, value);
			}
		}
		final PersistableMatrix correlations = square(names.toArray(String[]::new));
		final int cases = readCases(rows, k);
		final IndicatorDetails[] indicators = new IndicatorDetails[k];
		for (int i = 0; i < k; i++) {
			for (int j = 0; j < k; j++) {
				if (Math.abs(covariances.get(i, j) - covariances.get(j, i)) > 1e-9 * Math.max(1, Math.abs(covariances.get(i, j)))) {
					throw malformed(i + 2);
				}
				correlations.set(i, j, covariances.get(i, j) / Math.sqrt(covariances.get(i, i) * covariances.get(j, j)));
			}
			indicators[i] = details(i, names.get(i), cases, 0, 0, ScaleType.METRIC);
			indicators[i].setStandardDeviation(Math.sqrt(covariances.get(i, i)));
		}
		return new Content(List.of(), indicators, correlations, covariances, cases, 0);
	}

	/** The optional line after the matrix: the number of cases, optionally after a label; else 0. */
	private int readCases(final List<List<String>> rows, final int k) throws DataFileException {
		if (rows.size() < k + 2) {
			return 0;
		}
		final List<String> line = rows.get(k + 1);
		final Double cases = number(line.get(line.size() - 1));
		if (line.size() > 2 || cases == null || cases < 1 || cases != Math.rint(cases)) {
			throw malformed(k + 2);
		}
		return cases.intValue();
	}

	private IndicatorDetails statistics(final int index, final String name, final List<DataCell> cells) {
		final DescriptiveStatistics stats = new DescriptiveStatistics();
		int missing = 0;
		int strings = 0;
		for (final DataCell cell : cells) {
			if (!cell.isSet()) {
				missing++;
			} else if (!cell.isValid()) {
				strings++;
			} else {
				stats.addValue(cell.getValue());
			}
		}
		final boolean numeric = strings == 0 && stats.getN() > 0;
		final IndicatorDetails details = details(index, name, cells.size(), missing, strings, numeric ? ScaleType.METRIC : ScaleType.NONE);
		if (stats.getN() > 0) {
			details.setMean(stats.getMean());
			details.setMedian(stats.getPercentile(50));
			details.setLowestValue(stats.getMin());
			details.setHighestValue(stats.getMax());
			details.setStandardDeviation(stats.getStandardDeviation());
			details.setSkewNess(finite(stats.getSkewness()));
			details.setKurtosis(finite(stats.getKurtosis()));
			details.setCramerVanMises(cramerVonMisesP(stats.getSortedValues(), stats.getMean(), stats.getStandardDeviation()));
			details.getScaleInformation().setMinValue(stats.getMin());
			details.getScaleInformation().setMaxValue(stats.getMax());
		}
		return details;
	}

	private static IndicatorDetails details(final int index, final String name, final int records, final int missing,
			final int strings, final ScaleType type) {
		final IndicatorDetails details = new IndicatorDetails();
		details.setIndex(index);
		details.setName(name);
		details.setNumberOfRecords(records);
		details.setNumberOfMissingValues(missing);
		details.setNumberOfStrings(strings);
		details.setErrors(new ArrayList<>());
		final ScaleInformation scale = new ScaleInformation();
		scale.setType(type);
		details.setScaleInformation(scale);
		return details;
	}

	/**
	 * The p value of the Cramér-von Mises test of normality (mean and deviation estimated from the
	 * data, Stephens' modified statistic); null below 8 values or without spread.
	 */
	static Double cramerVonMisesP(final double[] sorted, final double mean, final double sd) {
		final int n = sorted.length;
		if (n < 8 || !(sd > 0)) {
			return null;
		}
		final org.apache.commons.math3.distribution.NormalDistribution normal = new org.apache.commons.math3.distribution.NormalDistribution();
		double w = 1.0 / (12 * n);
		for (int i = 0; i < n; i++) {
			final double diff = normal.cumulativeProbability((sorted[i] - mean) / sd) - (2.0 * i + 1) / (2.0 * n);
			w += diff * diff;
		}
		w *= 1 + 0.5 / n;
		final double p;
		if (w < 0.0275) {
			p = 1 - Math.exp(-13.953 + 775.5 * w - 12542.61 * w * w);
		} else if (w < 0.051) {
			p = 1 - Math.exp(-5.903 + 179.546 * w - 1515.29 * w * w);
		} else if (w < 0.092) {
			p = Math.exp(0.886 - 31.62 * w + 10.897 * w * w);
		} else {
			p = w < 1.1 ? Math.exp(1.111 - 34.242 * w + 12.832 * w * w) : 7.37e-10;
		}
		return Math.max(0, Math.min(1, p));
	}

	/** Covariance and correlation of two columns over the cases where both have numbers; NaN without. */
	private static double[] pairwise(final List<DataCell> a, final List<DataCell> b) {
		double n = 0, sa = 0, sb = 0, saa = 0, sbb = 0, sab = 0;
		for (int r = 0; r < a.size(); r++) {
			if (a.get(r).isValid() && b.get(r).isValid()) {
				final double x = a.get(r).getValue(), y = b.get(r).getValue();
				n++;
				sa += x;
				sb += y;
				saa += x * x;
				sbb += y * y;
				sab += x * y;
			}
		}
		if (n < 2) {
			return new double[] { Double.NaN, Double.NaN };
		}
		final double cov = (sab - sa * sb / n) / (n - 1);
		final double va = (saa - sa * sa / n) / (n - 1), vb = (sbb - sb * sb / n) / (n - 1);
		return new double[] { cov, va > 0 && vb > 0 ? cov / Math.sqrt(va * vb) : Double.NaN };
	}

	private static PersistableMatrix square(final String[] names) {
		final double[] values = new double[names.length * names.length];
		return new PersistableMatrix(names.clone(), names.clone(), values);
	}

	private static Double finite(final double value) {
		return Double.isFinite(value) ? value : null;
	}

	private DataCell cell(final String text) {
		if (text.isEmpty() || (missingValue != null && !missingValue.isEmpty() && text.equals(missingValue.trim()))) {
			return new DataCell(null, null);
		}
		return new DataCell(text, number(text));
	}

	/** The cell's number in the file's locale; null for text that is no number. */
	Double number(final String text) {
		final boolean comma = locale != null && locale.getLocale().equals(Locale.GERMAN);
		if (!(comma ? DE_NUMBER : EN_NUMBER).matcher(text).matches()) {
			return null;
		}
		return Double.valueOf(comma ? text.replace(',', '.') : text);
	}

	private static void checkNames(final List<String> names, final int line) throws DataFileException {
		if (names.isEmpty() || names.stream().anyMatch(String::isEmpty) || new HashSet<>(names).size() != names.size()) {
			throw malformed(line);
		}
	}

	/**
	 * The non-empty lines, split into trimmed cells without their quote signs. A doubled quote sign
	 * inside a quoted cell stands for the sign itself; runs of spaces separate like one space.
	 */
	List<List<String>> split(final String text) throws DataFileException {
		final String sep = separator.getSeparator();
		final String quote = escapeSign == null ? "" : escapeSign.getEscapeSign();
		final List<List<String>> rows = new ArrayList<>();
		// A byte-order mark (spreadsheet exports) is no part of the first name.
		final String[] lines = (text.startsWith("\uFEFF") ? text.substring(1) : text).split("\r\n|\r|\n");
		for (int l = 0; l < lines.length; l++) {
			final String line = separator == SeparatorSign.SPACE ? lines[l].trim() : lines[l];
			if (line.isBlank()) {
				continue;
			}
			final List<String> cells = new ArrayList<>();
			final StringBuilder cell = new StringBuilder();
			boolean quoted = false;
			for (int i = 0; i < line.length(); i++) {
				if (!quote.isEmpty() && line.startsWith(quote, i)) {
					if (quoted && line.startsWith(quote, i + 1)) {
						cell.append(quote);
						i++;
					} else {
						quoted = !quoted;
					}
				} else if (!quoted && line.startsWith(sep, i)) {
					cells.add(cell.toString().trim());
					cell.setLength(0);
					while (separator == SeparatorSign.SPACE && line.startsWith(sep, i + 1)) {
						i++;
					}
				} else {
					cell.append(line.charAt(i));
				}
			}
			if (quoted) {
				throw malformed(l + 1);
			}
			cells.add(cell.toString().trim());
			rows.add(cells);
		}
		if (rows.isEmpty()) {
			throw malformed(1);
		}
		return rows;
	}

	private static DataFileException malformed(final int line) {
		return new DataFileException(Messages.DataFileEditor_source_file_error_msg.withParameters(line).translation());
	}

	/** The separator whose sign the first line holds most often (comma when none). */
	public static SeparatorSign guessSeparator(final String text) {
		final String first = text.lines().findFirst().orElse("");
		return Arrays.stream(new SeparatorSign[] { SeparatorSign.SEMICOLON, SeparatorSign.TABULATOR, SeparatorSign.COMMA })
				.max((a, b) -> Long.compare(count(first, a), count(first, b)))
				.filter(sign -> count(first, sign) > 0).orElse(SeparatorSign.COMMA);
	}

	private static long count(final String line, final SeparatorSign sign) {
		return line.chars().filter(c -> sign.getSeparator().charAt(0) == c).count();
	}

	/** The file's text, in UTF-8 or else Latin-1; null when it cannot be read. */
	public static String readText(final File file) {
		for (final Charset charset : new Charset[] { StandardCharsets.UTF_8, StandardCharsets.ISO_8859_1 }) {
			try {
				return Files.readString(file.toPath(), charset);
			} catch (final CharacterCodingException e) {
				// not this charset
			} catch (final IOException e) {
				ErrorReporter.log(e);
				return null;
			}
		}
		return null;
	}
}
