/*
 * Builds the INV segment fields, dispatching on the segment order and, for orders 2 and 6, also on
 * the EDIFACT version. Several rules blank a field when an identifier matches, or starts like, one
 * held on the Invoice header, so the Invoice must be filled before these calls. The newer-version
 * rules compare against the Kostentraeger IK, and the fallback rules compare against the
 * recipient.
 */
package de.fenlera.fhir.lib.lines;

import de.fenlera.fhir.lib.FhirXpathReader;
import de.fenlera.fhir.lib.mapping.EDIFACTRowSegment;
import de.fenlera.fhir.lib.mapping.EDIFACTRowSegmentPart;
import de.fenlera.fhir.lib.model.Invoice;

import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class INVLineImpl {
    
    /**
     * The version checks run before the generic order dispatch, so order 6 under versions 1.3 to
     * 1.5 and order 2 under 1.2 to 1.5 never reach getINV06 or getINV02, while version 1.2 with
     * order 6 still uses getINV06. edifactVersion must not be null, and orders other than 2, 3, 5
     * and 6 throw.
     */
    public static String getINV(EDIFACTRowSegment segment, EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader, Invoice invoice, String edifactVersion) throws XPathExpressionException {
        int order = segment.getOrder();
        if ((edifactVersion.equals("1.3") || edifactVersion.equals("1.4") || edifactVersion.equals("1.5")) && order == 6 ) {
            return getINV06_V13(segmentPart, nodes, xpathReader, invoice);
        }

        if ((edifactVersion.equals("1.2") || edifactVersion.equals("1.3") || edifactVersion.equals("1.4") || edifactVersion.equals("1.5")) && order == 2) {
            return getINV02Version1_2And1_3(segmentPart, nodes, xpathReader, invoice);
        }
        if (order == 2) {
            return getINV02(segmentPart, nodes, xpathReader, invoice);
        } else if (order == 3) {
            return getINV03(segmentPart, nodes, xpathReader);
        } else if (order == 5) {
            return getINV05(segmentPart, nodes, xpathReader);
        } else if (order == 6) {
            return getINV06(segmentPart, nodes, xpathReader, invoice);
        } else {
            throw new RuntimeException("Mapping passt nicht zu Implementierung");
        }
    }
    
    /**
     * A Kostentraeger IK starting with "12" blanks the field; otherwise source is read.
     */
    private static String getINV02Version1_2And1_3(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader, Invoice invoice) throws XPathExpressionException {
        if (invoice.getKostentraegerIk().startsWith("12")) {
            return "";
        }
        return xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
    }
    
    /**
     * Source2 "2" or "4" blanks the field, as does a recipient starting with "12"; source is read
     * only when neither applies.
     */
    private static String getINV02(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader, Invoice invoice) throws XPathExpressionException {
        String value2 = xpathReader.readString(segmentPart.getSource2().getXpath(), nodes);
        if ("2".equals(value2) || "4".equals(value2)) {
            return "";
        } else {
            if (invoice.getRecipient().startsWith("12")) {
                return "";
            }
            return xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
        }
        
    }
    
    /**
     * Concatenates three integers as one digit followed by two zero-padded two-digit parts, so 1,
     * 5 and 3 give "10503". The widths are only minimums, so 12, 5 and 3 give "120503".
     */
    private static String getINV03(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {
        Integer value1 = xpathReader.readInteger(segmentPart.getSource().getXpath(), nodes);
        Integer value2 = xpathReader.readInteger(segmentPart.getSource2().getXpath(), nodes);
        Integer value3 = xpathReader.readInteger(segmentPart.getSource3().getXpath(), nodes);
        
        return String.format("%01d%02d%02d", value1, value2, value3);
    }
    
    /**
     * Values longer than two characters lose only their first character: "123" gives "23" and
     * "1234" gives "234". Shorter values pass unchanged.
     */
    private static String getINV05(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {
        String value1 = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
        if (value1.length() > 2) {
            value1 = value1.substring(1);
        }
        return value1;
    }
    
    /**
     * A value equal to the invoice recipient is blanked, so the field only carries a party that
     * differs from the recipient.
     */
    private static String getINV06(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader, Invoice invoice) throws XPathExpressionException {
        String value1 = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
        if ("".equals(value1)) {
            return "";
        }
        return (value1.equals(invoice.getRecipient())) ? "" : value1;
    }
    
    /**
     * Same as getINV06, but compared against the Kostentraeger IK.
     */
    private static String getINV06_V13(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader, Invoice invoice) throws XPathExpressionException {
        String value1 = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
        if ("".equals(value1)) {
            return "";
        }
        return (value1.equals(invoice.getKostentraegerIk())) ? "" : value1;
    }
    
}
