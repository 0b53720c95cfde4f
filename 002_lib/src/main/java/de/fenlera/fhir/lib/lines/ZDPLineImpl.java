/*
 * Maps line-item elements by order, and most XPaths contain a {{SEQ}} placeholder that is replaced
 * by the caller's sequence before evaluation. Order 2 takes the first non-empty of two sources,
 * orders 3 to 6 read one source, and order 7 reads from the document-level nodes only when the
 * factor code is 99. For versions 1.2 to 1.5, order 4 instead goes through the date-dependent
 * number formatting path.
 */
package de.fenlera.fhir.lib.lines;

import de.fenlera.fhir.lib.FhirXpathReader;
import de.fenlera.fhir.lib.XPathExpression;
import de.fenlera.fhir.lib.mapping.EDIFACTRowSegment;
import de.fenlera.fhir.lib.mapping.EDIFACTRowSegmentPart;

import java.text.DecimalFormat;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class ZDPLineImpl {

	/**
	 * Matches the literal text {{SEQ}}; the opening braces are escaped because replaceAll treats
	 * its first argument as a regex.
	 */
	private static final String SEQUENCE_REGEX = "\\{\\{SEQ}}";

	public static String getZDP(EDIFACTRowSegment segment, EDIFACTRowSegmentPart segmentPart, List<Node> nodes,
			FhirXpathReader xpathReader, String sequence, String version, List<Node> documentNodes)
			throws XPathExpressionException {
		String mappingResult = null;

		// versions 1.2 to 1.5 format element 4 separately
		if (("1.2".equals(version) || version.equals("1.3") || version.equals("1.4") || version.equals("1.5"))
				&& segment.getOrder() == 4) {
			// This check runs before the order dispatch, so for these versions order 4 never
			// reaches getZDP03To06, and no placeholder substitution happens on this path.
			return getZDP04_12(segmentPart, nodes, xpathReader);
		}

		if (segment.getOrder() == 2) {
			mappingResult = getZDP02(segmentPart, nodes, xpathReader, sequence);
		} else if (segment.getOrder() == 6 || segment.getOrder() == 5 || segment.getOrder() == 4
				|| segment.getOrder() == 3) {
			mappingResult = getZDP03To06(segmentPart, nodes, xpathReader, sequence);
		} else if (segment.getOrder() == 7) {
			mappingResult = getZDP07(segmentPart, nodes, xpathReader, sequence, documentNodes);
		} else {
			throw new RuntimeException("Mapping passt nicht zu Implementierung");
		}

		return mappingResult;
	}

	private static String getZDP02(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader,
			String sequence) throws XPathExpressionException {

		String xpathQueryS1 = segmentPart.getSource().getXpath().replaceAll(SEQUENCE_REGEX, sequence);
		String s1 = xpathReader.readString(xpathQueryS1, nodes);

		// first source empty --> fall back to second source
		if (!"".equals(s1)) {
			return s1;
		}

		String xpathQueryS2 = segmentPart.getSource2().getXpath().replaceAll(SEQUENCE_REGEX, sequence);
		return xpathReader.readString(xpathQueryS2, nodes);
	}

	private static String getZDP04_12(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader)
			throws XPathExpressionException {
		String s1 = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
		String s2 = xpathReader.readString(segmentPart.getSource2().getXpath(), nodes);

		// s2 is a date (yyyy-MM...)
		if ((s2 != null && !s2.isEmpty())) {
			// s2 must have digits at positions 0-3, and for year 2022 also at 5-6, or parsing
			// throws; for example, year 2022 with month 05 takes the integer branch.
			int year = Integer.parseInt(s2.substring(0, 4));

			// before July 2022: value as integer without decimals
			if (year < 2022 || (year == 2022 && Integer.parseInt(s2.substring(5, 7)) < 7)) {
				// Commas are dropped and everything from the first dot is cut without rounding, so
				// 1,234.56 becomes 1234.
				if (s1.contains(",")) {
					s1 = s1.replaceAll(",", "");
				}
				if (s1.contains(".")) {
					s1 = s1.substring(0, s1.indexOf('.'));
				}
				return s1;
			}
		}

		// Otherwise the value is parsed and printed with exactly six decimals and no grouping, so
		// 12.5 gives 12.500000. The separator follows the default locale, and at most six integer
		// digits are kept.
		double r = Double.parseDouble(s1);
		DecimalFormat df = getDecimalFormat();

		return df.format(r);
	}

	private static DecimalFormat getDecimalFormat() {
		DecimalFormat df = new DecimalFormat();
		df.setMaximumIntegerDigits(6);
		df.setMinimumFractionDigits(6);
		df.setMaximumFractionDigits(6);
		df.setGroupingUsed(false);
		return df;
	}

	private static String getZDP03To06(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader,
			String sequence) throws XPathExpressionException {
		String xpathQuery = segmentPart.getSource().getXpath().replaceAll(SEQUENCE_REGEX, sequence);
		return xpathReader.readString(xpathQuery, nodes);
	}

	private static String getZDP07(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader,
			String sequence, List<Node> documentNodes) throws XPathExpressionException {

		// The factor code is read with a fixed relative path against the line nodes, not through
		// the mapping part's sources.
		String zdp03 = xpathReader.readString(XPathExpression.ZDP_03, nodes);
		// only output when the factor code is 99
		if (!zdp03.equals("99")) {
			return "";
		}

		String query = segmentPart.getSource().getXpath();
		query = query.replaceAll(SEQUENCE_REGEX, sequence);

		// Unlike every other read here, this query is evaluated against documentNodes rather than
		// nodes.
		return xpathReader.readString(query, documentNodes);
	}
}
