/*
 * Converts one TA7 Sammelrechnung into EDIFACT. The mapping file of the profile version gives the
 * rows: UNA, UNB and UNZ wrap the interchange, and every row from index 3 on forms one message
 * (UNH ... UNT) per Rezept bundle. Each part takes its fixed value, the line class that its
 * segment's rule names, or its source xpath.
 */
package de.fenlera.fhir.lib;

import de.fenlera.fhir.lib.lines.BESLineImpl;
import de.fenlera.fhir.lib.lines.EFPLineImpl;
import de.fenlera.fhir.lib.lines.INVLineImpl;
import de.fenlera.fhir.lib.lines.InvoiceMapper;
import de.fenlera.fhir.lib.lines.NADLineImpl;
import de.fenlera.fhir.lib.lines.NPBLineImpl;
import de.fenlera.fhir.lib.lines.RECLineImpl;
import de.fenlera.fhir.lib.lines.SRDLineImpl;
import de.fenlera.fhir.lib.lines.UNBLineImpl;
import de.fenlera.fhir.lib.lines.UNHLineImpl;
import de.fenlera.fhir.lib.lines.UNTLineImpl;
import de.fenlera.fhir.lib.lines.UNZLineImpl;
import de.fenlera.fhir.lib.lines.ZDBLineImpl;
import de.fenlera.fhir.lib.lines.ZDCLineImpl;
import de.fenlera.fhir.lib.lines.ZDPLineImpl;
import de.fenlera.fhir.lib.lines.ZDRLineImpl;
import de.fenlera.fhir.lib.lines.ZUPLineImpl;
import de.fenlera.fhir.lib.mapping.EDIFACTChild;
import de.fenlera.fhir.lib.mapping.EDIFACTMap;
import de.fenlera.fhir.lib.mapping.EDIFACTRow;
import de.fenlera.fhir.lib.mapping.EDIFACTRowSegment;
import de.fenlera.fhir.lib.mapping.EDIFACTRowSegmentPart;
import de.fenlera.fhir.lib.model.Invoice;
import de.fenlera.fhir.lib.model.SammelrechnungBundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToIntFunction;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds the state of one conversion: the loaded map, the invoice, the Sammelrechnung bundle and
 * two counters are all set by `convert`. `unhCounter` is not reset there, so calling `convert`
 * twice on one instance carries on with the message numbers of the first call. Closing closes the
 * EDIFACT writer.
 */
public class FhirConverter implements AutoCloseable {
	private static final Logger log = LoggerFactory.getLogger(FhirConverter.class);
	/**
	 * Evaluated against the whole Sammelrechnung document, not against a Rezept bundle.
	 */
	private static final String TIMESTAMP = "/Bundle/timestamp/@value";
	/**
	 * Rows with a lower index are the interchange rows, which are reached through `MappingRow`.
	 */
	private static final int FIRST_MESSAGE_ROW = 3;

	private final EDIFACTOutputStreamWriter writer;
	private final DocumentBuilder documentBuilder;
	private final FhirXpathReader xpathReader;

	private EDIFACTMap map;
	private Invoice invoice;
	private SammelrechnungBundle sammelrechnungBundle;
	/**
	 * Number of the current message, starting at 1; UNZ also reads it as the count of messages
	 * written.
	 */
	private int unhCounter;
	/**
	 * Lines written in the current message, from UNH up to and including UNT; reset for each
	 * Rezept bundle.
	 */
	private int unhLineCounter;

	public FhirConverter(final OutputStream out, final Charset charset) throws ParserConfigurationException, IOException {
		this.writer = new EDIFACTOutputStreamWriter(out, charset.newEncoder());
		// A default factory builds a DOM that is not namespace aware, which lets the mapping's
		// unprefixed xpaths match the input elements.
		this.documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		this.xpathReader = new FhirXpathReader(XPathFactory.newInstance().newXPath());
	}

	public void convert(final InputStream inputStream, final boolean printExtractedXMLs) throws IOException, SAXException, XPathExpressionException, ParseException, TransformerException {
		// The whole input is held as one UTF-8 string because both the DOM parse and
		// `InvoiceMapper` need it.
		final String input = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
		final Document document = documentBuilder.parse(new InputSource(new StringReader(input)));

		final String profile = xpathReader.readString(XPathExpression.PROFILE_VALUE, document);
		// A profile ending in `...Bundle|1.3` gives `1.3`; with no `|`, `indexOf` returns -1 and
		// the whole profile becomes the version.
		final String version = profile.substring(profile.indexOf('|') + 1);
		log.info("Profilversion: {}", version);
		// An unknown version fails here before anything is written, as the tests with `9.9` show.
		map = FhirConverterUtils.loadMappingFile(version);
		invoice = InvoiceMapper.getInvoice(input, map.getInvoice(), documentBuilder, printExtractedXMLs, xpathReader);
		sammelrechnungBundle = new SammelrechnungBundle();
		sammelrechnungBundle.setTimestamp(xpathReader.readString(TIMESTAMP, document));

		final List<EDIFACTRow> rows = map.getMap();
		// For the interchange rows the whole document is the only context node.
		final List<Node> documentNodes = List.of(document);
		writeRow(rows.get(MappingRow.UNA_ROW.getValue()), documentNodes, documentNodes, "");
		writeRow(rows.get(MappingRow.UNB_ROW.getValue()), documentNodes, documentNodes, "");

		for (final Node rezeptBundle : xpathReader.getNodeList(map.getRezeptBundleQuery(), document)) {
			// Each Rezept bundle is serialized and parsed again together with its extracted data,
			// so the message rows evaluate their xpaths against these nodes instead of the
			// Sammelrechnung.
			final List<Node> messageNodes = FhirXmlUtils.loadNodesWithExtractedData(toXml(rezeptBundle), documentBuilder, false, xpathReader);
			// Incremented before the rows are written, so the first message is 1. The line counter
			// is reset so that UNT counts only this message.
			unhCounter++;
			unhLineCounter = 0;
			log.debug("Schreibe Nachricht {}", unhCounter);
			for (final EDIFACTRow row : rows.subList(FIRST_MESSAGE_ROW, rows.size())) {
				writeRow(row, messageNodes, messageNodes, "");
			}
		}
		// Written after every message, so UNZ can report the final message count.
		writeRow(rows.get(MappingRow.UNZ_ROW.getValue()), documentNodes, documentNodes, "");
	}

	/**
	 * An identity transform without an XML declaration, so the bundle text can be parsed again on
	 * its own.
	 */
	private String toXml(final Node node) throws TransformerException {
		final Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		final StringWriter stringWriter = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(stringWriter));
		return stringWriter.toString();
	}

	/**
	 * Writes the row's line, then the rows of each child once per node that its iterator selects.
	 */
	private void writeRow(final EDIFACTRow row, final List<Node> nodes, final List<Node> documentNodes, final String sequence) throws IOException, XPathExpressionException, ParseException {
		// counted before the values are read, so UNT includes itself
		unhLineCounter++;
		// A fixed row, such as UNA, is written verbatim, without escaping.
		if (row.getFixValue() != null) {
			writer.writeLine(row.getFixValue());
		} else {
			final List<String> segments = new ArrayList<>();
			// Segments are joined with `+` and parts with `:`. For example, the segments `BES` and
			// `20,50` give `BES+20,50`. Sorting works on copies, and `List.sort` is stable, so
			// equal orders keep their order from the mapping.
			for (final EDIFACTRowSegment segment : sorted(row.getSegments(), EDIFACTRowSegment::getOrder)) {
				final List<String> parts = new ArrayList<>();
				for (final EDIFACTRowSegmentPart part : sorted(segment.getParts(), EDIFACTRowSegmentPart::getOrder)) {
					// Escaping happens per part, so a `+` in a value comes out as `?+`, as the
					// expected NAD line shows.
					parts.add(FhirConverterUtils.fixAndEscapeString(getValue(segment, part, nodes, documentNodes, sequence), part));
				}
				segments.add(String.join(":", parts));
			}
			writer.writeLine(String.join("+", segments));
		}

		if (row.getChildren() == null) {
			return;
		}
		for (final EDIFACTChild child : row.getChildren()) {
			// The iterator xpath runs against the current nodes. Each selected node then becomes
			// the only context for all child rows, before the next node is taken. Its 1-based
			// index is passed on as the sequence, so the second node gives `2`.
			final List<Node> childNodes = xpathReader.getNodeList(child.getChildIterator().getXpath(), nodes);
			for (int i = 0; i < childNodes.size(); i++) {
				for (final EDIFACTRow childRow : child.getChildRows()) {
					writeRow(childRow, List.of(childNodes.get(i)), documentNodes, String.valueOf(i + 1));
				}
			}
		}
	}

	/**
	 * Copies first, so the mapping's own lists are not reordered.
	 */
	private static <T> List<T> sorted(final List<T> list, final ToIntFunction<T> order) {
		final List<T> result = new ArrayList<>(list);
		result.sort(Comparator.comparingInt(order));
		return result;
	}

	/**
	 * The order of precedence is a fixed value, then the segment's rule, then the source xpath. A
	 * rule therefore covers every part of its segment that has no fixed value, and a part with
	 * none of the three yields an empty string, which is still escaped by the caller.
	 */
	private String getValue(final EDIFACTRowSegment segment, final EDIFACTRowSegmentPart part, final List<Node> nodes, final List<Node> documentNodes, final String sequence) throws XPathExpressionException, ParseException {
		if (part.getFixValue() != null) {
			return part.getFixValue();
		}
		if (segment.getRule() != null) {
			return getRuleValue(segment, part, nodes, documentNodes, sequence);
		}
		if (part.getSource() != null) {
			final String value = xpathReader.readString(part.getSource().getXpath(), nodes);
			return part.getSource().isDate() ? FhirConverterUtils.convertXmlDateToEdifactDate(value) : value;
		}
		return "";
	}

	/**
	 * INV, ZUP and ZDP also receive the mapping version; the tests expect their output to differ
	 * between versions. Any rule name not listed throws.
	 */
	private String getRuleValue(final EDIFACTRowSegment segment, final EDIFACTRowSegmentPart part, final List<Node> nodes, final List<Node> documentNodes, final String sequence) throws XPathExpressionException, ParseException {
		final String version = map.getVersion();
		return switch (segment.getRule()) {
			case "UNB" -> UNBLineImpl.getUNB(part, nodes, xpathReader);
			case "UNH" -> UNHLineImpl.getUNH(segment, part, nodes, xpathReader, unhCounter, invoice);
			// At this point `unhLineCounter` already counts UNT itself, which is why a message
			// from UNH to UNT with 14 lines writes `UNT+14`.
			case "UNT" -> UNTLineImpl.getUNT(segment, part, nodes, xpathReader, unhCounter, unhLineCounter);
			case "UNZ" -> UNZLineImpl.getUNZ02(unhCounter);
			case "REC" -> RECLineImpl.getREC(segment, invoice);
			case "NAD" -> NADLineImpl.getNAD(segment, part, nodes, xpathReader, invoice);
			case "INV" -> INVLineImpl.getINV(segment, part, nodes, xpathReader, invoice, version);
			case "ZUP" -> ZUPLineImpl.getZUP(segment, part, nodes, xpathReader, invoice, version);
			case "ZDR" -> ZDRLineImpl.getZDR(part, sammelrechnungBundle);
			case "BES" -> BESLineImpl.getBES(part, nodes, xpathReader);
			case "EFP" -> EFPLineImpl.getEFP(segment, part, nodes, xpathReader);
			case "NPB" -> NPBLineImpl.getNPB(segment, part, nodes, xpathReader);
			case "SRD" -> SRDLineImpl.getSRD(segment, part, nodes, xpathReader);
			case "ZDC" -> ZDCLineImpl.getZDC(segment, part, nodes, xpathReader);
			case "ZDP" -> ZDPLineImpl.getZDP(segment, part, nodes, xpathReader, sequence, version, documentNodes);
			case "ZDB" -> ZDBLineImpl.getZDB(part, nodes, xpathReader);
			default -> throw new EDIFACTException("Unbekannte Regel im Mapping: " + segment.getRule());
		};
	}

	@Override
	public void close() throws IOException {
		writer.close();
	}
}
