/*
 * Parses an XML string into DOM documents, then follows the base64 values in Binary data
 * attributes. It unwraps each one from CMS signed data or plain base64, parses it and repeats on
 * the result. All documents go into one flat list: the input comes first, then, for each embedded
 * value, its own nested documents before itself. Values that equal an octet-stream Binary's data
 * are skipped. With printExtractedXMLs set, every XML text is also written to an "out" directory.
 */
package de.fenlera.fhir.lib;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPathExpressionException;

import org.bouncycastle.cms.CMSException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FhirXmlUtils {

	public FhirXmlUtils() {
	}

	private static final Logger log = LoggerFactory.getLogger(FhirXmlUtils.class);

	/**
	 * Attempts to read all XMLs from the input, including the base64 encoded ones embedded in it.
	 */
	public static List<Node> loadNodesWithExtractedData(final String inputAsString, final DocumentBuilder documentBuilder, final boolean printExtractedXMLs, final FhirXpathReader fhirXPathReader) throws XPathExpressionException, IOException, SAXException {
		final ArrayList<Node> result = new ArrayList<>();
		addDocumentWithExtractedData(inputAsString, documentBuilder, printExtractedXMLs, fhirXPathReader, result);
		return result;
	}

	private static void addDocumentWithExtractedData(final String inputAsString, final DocumentBuilder documentBuilder, final boolean printExtractedXMLs, final FhirXpathReader fhirXPathReader, final ArrayList<Node> result) throws IOException, SAXException, XPathExpressionException {
		final Document document = documentBuilder.parse(new InputSource(new StringReader(inputAsString)));
		result.add(document);

		if (printExtractedXMLs) {
			// readString yields an empty string when the path matches nothing, and that case
			// selects the Invoice file name below.
			final String bundleId = fhirXPathReader.readString("/Bundle/entry/resource/Bundle/identifier/value/@value", document);
			String name = "";
			if ("".equals(bundleId)) {	// Abgabedatenbundle (Invoice)
				final String ivId = fhirXPathReader.readString("/Invoice/id/@value", document);
				name = "Rezept_Invoice_" + ivId + ".xml";
			} else {
				name = "Rezept_" + bundleId + "_Bundle.xml";
			}

			final File directory = new File("out");
			if (!directory.exists()) {
				final boolean mkdir = directory.mkdir();
				if (mkdir) {
					log.debug("directory created for xml output");
				}
			}
			try (final FileWriter fw = new FileWriter(outputFile(directory, name), StandardCharsets.UTF_8)) {
				fw.write(inputAsString);
				fw.flush();
			}
		}


		final List<Node> nodeList = fhirXPathReader.getBinaryNodeListWithoutIgnoredPaths("//resource/Binary/data/@value", document);
		addExtractedDocuments(nodeList, printExtractedXMLs, fhirXPathReader, document, documentBuilder, result);
	}

	private static void addExtractedDocuments(final List<Node> nodeList, final boolean printExtractedXMLs, final FhirXpathReader fhirXPathReader, final Document document, final DocumentBuilder documentBuilder, final ArrayList<Node> result) throws XPathExpressionException, IOException {
		for (final Node node : nodeList) {
			String xmlString;
			try {
				// A CMSException means the value is not CMS signed data, so it is decoded as plain
				// base64 UTF-8 text instead.
				xmlString = P7Entpacker.fromBase64P7(node.getNodeValue());
			} catch (final CMSException exception) {
				log.debug("XML Signatur konnte nicht gelesen werden. Versuche XML ohne Signatur zu parsen");
				xmlString = new String(Base64.getDecoder().decode(node.getNodeValue()), StandardCharsets.UTF_8);
			}
			if (printExtractedXMLs) {
				// The bundle id comes from the top-level document, which the recursion passes down
				// unchanged; the content hashCode keeps the files of several embedded values
				// apart.
				final String bundleId = fhirXPathReader.readString("//Bundle/identifier/value/@value", document);
				try (final FileWriter fw = new FileWriter(outputFile(new File("out"), "Rezept_" + bundleId + "_base64_" + xmlString.hashCode() + ".xml"), StandardCharsets.UTF_8)) {
					fw.write(xmlString);
					fw.flush();
				}
			}

			try {
				final Document doc = documentBuilder.parse(new InputSource(new StringReader(xmlString)));
				final List<Node> nextNodeList = fhirXPathReader.getBinaryNodeListWithoutIgnoredPaths("//resource/Binary/data/@value", doc);
				// Descendants are added before doc itself. If parsing or recursion throws, doc is
				// not added, the error is logged and the loop moves on to the next value.
				addExtractedDocuments(nextNodeList, printExtractedXMLs, fhirXPathReader, document, documentBuilder, result);

				result.add(doc);
			} catch (final Exception e) {
				log.error("Binärwert kann nicht gelesen werden", e);
			}
		}
	}

	private static File outputFile(final File directory, final String name) throws IOException {
		final File file = new File(directory, name);
		// Canonical paths resolve "..", so a name such as "../x.xml" that would land outside the
		// directory is rejected with an IOException.
		if (!file.getCanonicalFile().toPath().startsWith(directory.getCanonicalFile().toPath())) {
			throw new IOException("Ungültiger Dateiname: " + name);
		}
		return file;
	}
}
