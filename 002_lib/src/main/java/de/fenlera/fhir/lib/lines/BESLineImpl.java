/*
 * Computes a BES field amount: the source value minus every @value read from the nodes selected by
 * source2 and source3, rounded and formatted with two decimals.
 */
package de.fenlera.fhir.lib.lines;

import de.fenlera.fhir.lib.FhirXpathReader;
import de.fenlera.fhir.lib.mapping.EDIFACTRowSegmentPart;

import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class BESLineImpl {

    public static String getBES(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {
        return getBES02(segmentPart, nodes, xpathReader);
    }

    /**
     * Example: source 20.0, source2 values 3.125 and 4.5, and no source3 nodes gives 12.375, which
     * rounds via 1237.5 to 1238 and formats as 12.38, using the decimal separator of the default
     * locale.
     */
    private static String getBES02(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader) throws XPathExpressionException {
        Double result = xpathReader.readDouble(segmentPart.getSource().getXpath(), nodes);
        List<Node> kat1 = xpathReader.getNodeList(segmentPart.getSource2().getXpath(), nodes);
        for (Node node : kat1) {
            result -= xpathReader.readDouble("@value", node);
        }
        List<Node> kat2 = xpathReader.getNodeList(segmentPart.getSource3().getXpath(), nodes);
        for (Node node : kat2) {
            result -= xpathReader.readDouble("@value", node);
        }
        // Auf zwei Nachkommastellen runden
        return String.format("%.2f", (double) Math.round(result * 100) / 100);
    }

}
