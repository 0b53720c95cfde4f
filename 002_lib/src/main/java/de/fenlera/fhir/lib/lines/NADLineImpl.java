/*
 * Builds the NAD segment fields by segment order: orders 2 and 3 share one identifier rule that
 * falls back on the invoice recipient, order 4 normalises a date to eight digits, and order 5
 * joins two name parts. Any other order throws a RuntimeException.
 */
package de.fenlera.fhir.lib.lines;

import de.fenlera.fhir.lib.FhirXpathReader;
import de.fenlera.fhir.lib.mapping.EDIFACTRowSegment;
import de.fenlera.fhir.lib.mapping.EDIFACTRowSegmentPart;
import de.fenlera.fhir.lib.model.Invoice;

import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class NADLineImpl {

    public static String getNAD(EDIFACTRowSegment segment, EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader, Invoice invoice) throws XPathExpressionException {
        int order = segment.getOrder();
        if (order == 2) {
            return getNAD02(segmentPart, nodes, xpathReader, invoice);
        } else if (order == 3) {
            return getNAD03(segmentPart, nodes, xpathReader, invoice);
        } else if (order == 4) {
            return getNAD04(segmentPart, nodes, xpathReader);
        } else if (order == 5) {
            return getNAD05(segmentPart, nodes, xpathReader);
        } else {
            throw new RuntimeException("Mapping passt nicht zu Implementierung");
        }
    }

    private static String getNAD02(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader, Invoice invoice) throws XPathExpressionException {
        return getNAD02and03(segmentPart, nodes, xpathReader, invoice);
    }

    private static String getNAD03(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader, Invoice invoice) throws XPathExpressionException {
        return getNAD02and03(segmentPart, nodes, xpathReader, invoice);
    }

    /**
     * With a non-empty source the value is returned as read. Without one, an empty recipient or
     * one starting with "12" gives the placeholder "NN", and any other recipient gives an empty
     * field. The recipient must be non-null.
     */
    private static String getNAD02and03(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader, Invoice invoice) throws XPathExpressionException {
        String iksEdifact = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
        if (iksEdifact == null || iksEdifact.isEmpty()) {
            String invoiceIk = invoice.getRecipient();
            if ("".equals(invoiceIk) || invoiceIk.startsWith("12")) {
                return "NN";
            } else {
                return "";
            }
        }
        return iksEdifact;
    }

    /**
     * An empty value gives "00000000". Hyphens are removed first; then values longer than eight
     * characters are cut to eight, a four-digit year gets "0101" and a six-digit year-month gets
     * "01", so YYYY-MM becomes YYYYMM01. Other lengths pass unchanged.
     */
    private static String getNAD04(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {
        String stichtag = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
        if ("".equals(stichtag)) {
            return "00000000";
        }
        stichtag = stichtag.replaceAll("-", "");
        if (stichtag.length() > 8) {
            stichtag = stichtag.substring(0, 8);
        } else if (stichtag.length() == 4) {
            stichtag += "0101";
        } else if (stichtag.length() == 6) {
            stichtag += "01";
        }
        return stichtag;
    }

    /**
     * Only when both parts are present is the first part cut to 24 characters and joined to the
     * second with a single space; the second part is never shortened. A 30-character first part
     * and "B" give its first 24 characters, a space and "B".
     */
    private static String getNAD05(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {
        String value1 = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
        String value2 = xpathReader.readString(segmentPart.getSource2().getXpath(), nodes);
        //wenn beide leer sind
        if ("".equals(value1) && "".equals(value2)) {
            return "";
        }
        //wenn value1 leer ist
        if ("".equals(value1)) {
            return value2;
        }
        //wenn value2 leer ist
        if ("".equals(value2)) {
            return value1;
        }
        //wenn value1 zu lang ist, auf 24 Zeichen kuerzen
        if (value1.length() > 24) {
            value1 = value1.substring(0, 24);
        }
        return value1 + " " + value2;
    }

}
