/*
 * Builds the text value of one ZUP field of an EDIFACT row from FHIR XML nodes, choosing the field
 * by the segment's order number and the format version. getZUP sends each request to a field
 * method. Versions 1.3 to 1.5 first get special handling for fields 2 and 24, then versions 1.2 to
 * 1.5 get fields 24 to 26, and anything left falls through to a common switch. Each field method
 * reads one or more XPath expressions from the segment part's sources through the shared reader,
 * then maps, pads or combines the results. The class keeps no state.
 */
package de.fenlera.fhir.lib.lines;

import de.fenlera.fhir.lib.FhirXpathReader;
import de.fenlera.fhir.lib.mapping.EDIFACTRowSegment;
import de.fenlera.fhir.lib.mapping.EDIFACTRowSegmentPart;
import de.fenlera.fhir.lib.model.Invoice;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class ZUPLineImpl {

	/**
	 * Cut-off date in yyyyMMdd form for field 24: billing periods before it still use the old
	 * format.
	 */
	private static final String FINAL_V12_DATE = "20240101";

	/**
	 * The order of the branches decides the result. For example, version 1.3 with order 24 returns
	 * from the first block and never reaches getZUP24Old in the second, while version 1.2 with
	 * order 2 skips both blocks and uses getZUP02. A null version throws NullPointerException at
	 * the first equals call.
	 */
	public static String getZUP(EDIFACTRowSegment segment, EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader, Invoice invoice, String version) throws XPathExpressionException, ParseException {
		int order = segment.getOrder();
		// Versions 1.3 1.4 1.5
		if (version.equals("1.3") || version.equals("1.4") || version.equals("1.5")) {
			if (order == 2)
				return getZUP02Version_1_3(segmentPart,nodes, xpathReader);
			if (order == 24) {
				// Alte Versionierung bis Dezember 2023
				DateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.GERMAN);
				// Both dates are parsed with the same pattern, so the billing period must begin
				// with a yyyyMMdd date or parse throws ParseException.
				Date lastV12DateForZup24 =  format.parse(FINAL_V12_DATE);
				Date currentDate = format.parse(invoice.getAbrechnungszeitraum());
				// A period of "20231201" is before the cut-off and gets the old format. "20240101"
				// is not before it, so the cut-off day itself already uses the new format.
				if (currentDate.before(lastV12DateForZup24))
					return getZUP24Old(segmentPart, nodes, xpathReader);
				return getZUP24New(segmentPart, nodes, xpathReader);
			}
		}
		// Versions 1.2 1.3 1.4 1.5
		if (version.equals("1.2") || version.equals("1.3") || version.equals("1.4") || version.equals("1.5")) {
			switch (order) {
				case 24: return getZUP24Old(segmentPart, nodes, xpathReader);
				case 25: return getZUP25V12(segmentPart, nodes, xpathReader);
				case 26: return getZUP26V12(segmentPart, nodes, xpathReader);
			}
		}
		// All others
		switch (order) {
			case 2: return getZUP02(segmentPart, nodes, xpathReader);
			case 3: return getZUP03(segmentPart, nodes, xpathReader);
			case 5: return getZUP05(segmentPart, nodes, xpathReader);
			case 6: return getZUP06(segmentPart, nodes, xpathReader);
			case 7: return getZUP07(segmentPart, nodes, xpathReader);
			case 8: return getZUP08(segmentPart, nodes, xpathReader);
			case 9: return getZUP09(segmentPart, nodes, xpathReader);
			case 10: return getZUP10(segmentPart, nodes, xpathReader);

			case 12: return getZUP12(segmentPart, nodes, xpathReader);

			case 14: return getZUP14(segmentPart, nodes, xpathReader);

			case 25: return getZUP25(segmentPart, nodes, xpathReader);
			case 26: return getZUP26(segmentPart, nodes, xpathReader);
			case 27: return getZUP27(segmentPart, nodes, xpathReader);
			// Orders with no case here, such as 4 or 11, and any version outside 1.2 to 1.5
			// combined with orders 24 to 26 handled only above, end in this exception.
			default:	throw new RuntimeException("ZUP-Feld mit der Nummer "+order+" konnte nicht gefunden werden");
        }

	}

    /**
     * The first non-empty value of three sources wins. An empty result is returned unpadded.
     * Shorter values are right-padded with spaces to nine characters, for example "12345" becomes
     * "12345    ", and longer values pass through unchanged.
     */
    private static String getZUP02(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {

		String res = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
		if("".equals(res)) {
			res = xpathReader.readString(segmentPart.getSource2().getXpath(), nodes);
		}
		if("".equals(res)) {
			res = xpathReader.readString(segmentPart.getSource3().getXpath(), nodes);
		}
		if("".equals(res)) {
			return res;
		}

		if(res.length()<9){
			StringBuilder s1Builder = new StringBuilder(res);
			while (s1Builder.length() != 9){
				s1Builder.append(" ");
			}
			res=s1Builder.toString();
		}
		return res;
	}

	/**
	 * Same as getZUP02, but with a fourth source as the last fallback.
	 */
	private static String getZUP02Version_1_3(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {
		String res = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
		if("".equals(res)) {
			res = xpathReader.readString(segmentPart.getSource2().getXpath(), nodes);
		}
		if("".equals(res)) {
			res = xpathReader.readString(segmentPart.getSource3().getXpath(), nodes);
		}
		if("".equals(res)) {
			res = xpathReader.readString(segmentPart.getSource4().getXpath(), nodes);
		}
		if("".equals(res)) {
			return res;
		}

		if(res.length()<9){
			StringBuilder s1Builder = new StringBuilder(res);
			while (s1Builder.length() != 9){
				s1Builder.append(" ");
			}
			res=s1Builder.toString();
		}
		return res;
	}

	private static String getZUP03(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException{
		String s1 = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
		String s2 = xpathReader.readString(segmentPart.getSource2().getXpath(), nodes);
		// Null is checked here because these values go to dateRemoveHyphen, which would fail on
		// null.
		if(s1 != null && !s1.isEmpty())
			return dateRemoveHyphen(s1);
		else if(s2 != null && !s2.isEmpty())
			return dateRemoveHyphen(s2);
		else
			return "";
	}

	/**
	 * Strips every hyphen and truncates to the first eight characters when more than eight
	 * remain. For example, "2023-05-17T10:00" becomes "20230517T10:00" and then "20230517".
	 */
	private static String dateRemoveHyphen(String date){
		date = date.replaceAll("-", "");
		if(date.length()>8)
			return date.substring(0,8);
		return date;
	}

	/**
	 * Swaps codes 1 and 2 and maps 4 to 1. Any other value, including an empty one, passes through
	 * unchanged.
	 */
	private static String getZUP05(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {
		String res = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
		if("1".equals(res)) {
			res="2";
		} else if("2".equals(res)) {
			res="1";
		} else if("4".equals(res)){
			res="1";
		}
		return res;
	}

	/**
	 * The comparison is case-sensitive, so only the exact text "true" yields "6". The same holds
	 * for getZUP07 with "8".
	 */
	private static String getZUP06(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {
		String res = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
		if("true".equals(res)) {
			return "6";
		}else {
			return "";
		}
	}

	private static String getZUP07(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {
		String res = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
		if("true".equals(res)) {
			return "8";
		}else {
			return "";
		}
	}

	/**
	 * Only the exact text "PracticeSupply" yields "9". Everything else gives an empty field.
	 */
	private static String getZUP08(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {
		String sourceResult = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);

		return "PracticeSupply".equals(sourceResult) ? "9" : "";
	}

	private static String getZUP09(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {
		String sourceResult = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);

		return "true".equals(sourceResult) ? "1" : "";
	}

	private static String getZUP10(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {
		return getZUP10(segmentPart.getSource().getXpath(), nodes, xpathReader);
	}

	/**
	 * Returns "1" as soon as any node's value is exactly "01", and "0" otherwise, including for an
	 * empty node list. Fields 25 and 26 in the version branch reuse this test with their second
	 * source.
	 */
	private static String getZUP10(String xPathString, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {
		List<Node> codeNodes = xpathReader.getNodeList(xPathString, nodes);
		for (Node codeNode : codeNodes) {
			String code = codeNode.getNodeValue();
			if (code != null && code.equals("01")) {
				return "1";
			}
		}
		return "0";
	}

	private static String getZUP12(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {
		StringBuilder res = new StringBuilder();

		// The second source acts as a flag. The first source is only read and copied when the flag
		// is "true".
		String source2Result = xpathReader.readString(segmentPart.getSource2().getXpath(), nodes);

		if ("true".equals(source2Result)){
			String source1Result = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
			res.append(source1Result);

		}
		return res.toString();
	}

	private static String getZUP14(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {
		String sourceResult = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);

		// Unlike the flags above, this check ignores case, so "TRUE" also gives "1". Empty gives
		// "0".
		return "true".equalsIgnoreCase(sourceResult) ? "1" : "0";
	}

	/**
	 * Ignores the segment part's sources and uses two fixed XPaths. With contract marker "A1" and
	 * number "2" the result is "A1-MVO2". With only the number it is "MVO2".
	 */
	private static String getZUP24Old(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {
		String oldSource1Xpath = "//Bundle/entry/resource/MedicationDispense/extension[@url='http://fhir.abda.de/eRezeptAbgabedaten/StructureDefinition/DAV-EX-ERP-Vertragskennzeichen']/valueString/@value";
		String oldSource2Xpath = "//extension/extension[@url='Nummerierung']/valueRatio/numerator/value/@value";
		String s1 = xpathReader.readString(oldSource1Xpath, nodes);
		String s2 = xpathReader.readString(oldSource2Xpath, nodes);
		String addition = "MVO";

		if(!s1.isEmpty() && !s2.isEmpty())
			return s1+ "-" +addition+s2;
		else if(!s1.isEmpty())
			return s1;
		else if(!s2.isEmpty())
			return addition+s2;
		else
			return "";
	}

	private static String getZUP24New(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {
		String s1 = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
		String s2 = xpathReader.readString(segmentPart.getSource2().getXpath(), nodes);
		String s3 = xpathReader.readString(segmentPart.getSource3().getXpath(), nodes);

		// Built before the checks, but returned only when both the numerator s2 and the total s3
		// are present.
		String addition = "MVO" + s2 + "von" + s3;

		// "00" counts as no contract marker. "X", "1", "3" gives "X-MVO1von3", while "00", "1",
		// "3" gives just "MVO1von3".
		if( !s1.isEmpty() && !s1.equals("00") && !s2.isEmpty() && !s3.isEmpty())
			return s1+ "-" + addition;
		else if(!s1.equals("00") && !s1.isEmpty())
			return s1;
		else if(!s2.isEmpty() && !s3.isEmpty())
			return addition;
		else
			return "";
	}

	private static String getZUP25(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException{
		String s1 = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
		String s2 = xpathReader.readString(segmentPart.getSource2().getXpath(), nodes);

		// Code "01" empties the field, "00" and "04" copy the first source, and any other code,
		// including empty, gives nine zeros.
		if("01".equals(s2))
			return "";

		if("00".equals(s2) || "04".equals(s2)){
			return s1;
		}else
			return "000000000";
	}

	private static String getZUP25V12(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException{
		String zup10val = getZUP10(segmentPart.getSource2().getXpath(),nodes,xpathReader);
		String referenz = xpathReader.readString(segmentPart.getSource3().getXpath(), nodes);

		// If getZUP10 finds "01", this field stays empty. Otherwise the practitioner referenced by
		// the third source is looked up.
		if("1".equals(zup10val))
			return "";

		return getPractitionerValue(segmentPart, nodes, xpathReader, referenz);
	}

	private static String getZUP26(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException{
		String s1 = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
		String s2 = xpathReader.readString(segmentPart.getSource2().getXpath(), nodes);


		// Applies the same "01" test as getZUP10, but to a single string. The first source is
		// returned only when that test passes.
		if ("01".equals(s2))
			return s1;
		else
			return "";
	}

	private static String getZUP26V12(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException{
		String zup10val = getZUP10(segmentPart.getSource2().getXpath(),nodes,xpathReader);
		String referenz = xpathReader.readString(segmentPart.getSource3().getXpath(), nodes);

		// The inverse of getZUP25V12: only a "01" entry lets the practitioner lookup run, so at
		// most one of fields 25 and 26 is filled from it.
		if(!"1".equals(zup10val))
			return "";

		return getPractitionerValue(segmentPart, nodes, xpathReader, referenz);
	}

	/**
	 * Extracts the id from the reference and puts it into the first source's XPath in place of the
	 * {{Referenz_value}} placeholder. A missing reference or an empty lookup result gives nine
	 * zeros.
	 */
	private static String getPractitionerValue(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader, String referenz) throws XPathExpressionException{
		String referenzNr;
		String defaultValue = "000000000";

		if(referenz.isEmpty())
			return defaultValue;

		// "urn:uuid:abc" splits on colons to "abc", and "Practitioner/123" splits on the slash to
		// "123". A reference with no separator in that position throws
		// ArrayIndexOutOfBoundsException.
		if(referenz.contains("uuid"))
			referenzNr = referenz.split(":")[2];
		else
			referenzNr = referenz.split("/")[1];

		String source = segmentPart.getSource().getXpath().replace("{{Referenz_value}}", referenzNr);
		String zielValue = xpathReader.readString(source, nodes);

		if( zielValue == null || zielValue.isEmpty())
			return defaultValue;

		return zielValue;

	}
	/**
	 * If the second source is "4", the result is eight zeros whatever the first source holds.
	 * Otherwise hyphens are removed and the value is right-padded with zeros to eight characters,
	 * for example "2023-05" becomes "20230500". Longer values are kept whole and an empty one
	 * stays empty.
	 */
	private static String getZUP27(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {

		String res = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
		String zup05Source2 = xpathReader.readString(segmentPart.getSource2().getXpath(), nodes);

		if(zup05Source2.equals("4"))
			return "00000000";

		if(res.isEmpty())
			return "";

		res = res.replaceAll("-","");
		if(res.length()<8){
			StringBuilder resBuilder = new StringBuilder(res);
			while (resBuilder.length() != 8){
				resBuilder.append("0");
			}
			res = resBuilder.toString();
		}
		return res;
	}

}
