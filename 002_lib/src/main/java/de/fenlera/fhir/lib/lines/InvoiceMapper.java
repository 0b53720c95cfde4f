/*
 * Reads the invoice header once per input: the input is parsed into nodes, six configured XPaths
 * are evaluated against them, and the results are stored on a new Invoice. The recipient and
 * Kostentraeger IK set here are the values the INV and NAD line rules compare against.
 */
package de.fenlera.fhir.lib.lines;

import de.fenlera.fhir.lib.FhirConverterUtils;
import de.fenlera.fhir.lib.FhirXmlUtils;
import de.fenlera.fhir.lib.FhirXpathReader;
import de.fenlera.fhir.lib.mapping.EDIFACTInvoice;
import de.fenlera.fhir.lib.model.Invoice;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class InvoiceMapper {

    public static Invoice getInvoice(String input, EDIFACTInvoice invoiceXPaths, DocumentBuilder documentBuilder, boolean createExtracts, FhirXpathReader xpathReader) throws XPathExpressionException, IOException, SAXException {
        // createExtracts is passed on to the node loading, and all header reads share this one
        // node list.
        List<Node> nodes = FhirXmlUtils.loadNodesWithExtractedData(input, documentBuilder, createExtracts, xpathReader);

        Invoice invoice = new Invoice();
        invoice.setRecipient(xpathReader.readString(invoiceXPaths.getRecipientXPath(), nodes));
        invoice.setKostentraegerIk(xpathReader.readString(invoiceXPaths.getKostentraegerIkXPath(), nodes));
        invoice.setRechnungsnummer(xpathReader.readString(invoiceXPaths.getRechnungsnummerXPath(), nodes));
        // Both date fields are converted from XML date text to EDIFACT form; the other four fields
        // are stored as read.
        invoice.setRechnungsdatum(FhirConverterUtils.convertXmlDateToEdifactDate(xpathReader.readString(invoiceXPaths.getRechnungsdatumXPath(), nodes)));
        invoice.setRechnungsart(xpathReader.readString(invoiceXPaths.getRechnungsartXPath(), nodes));
        invoice.setAbrechnungszeitraum(FhirConverterUtils.convertXmlDateToEdifactDate(xpathReader.readString(invoiceXPaths.getAbrechnungszeitraumXPath(), nodes)));

        return invoice;
    }
}
