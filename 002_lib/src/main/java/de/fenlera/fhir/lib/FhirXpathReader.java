/*
 * Evaluates XPath expressions on DOM nodes and returns strings, numbers or node lists. String
 * results pass through a character replacement table that the constructor builds from the
 * classpath resource Transliteration.properties. Number readers treat commas as decimal points.
 * Overloads that take a node list evaluate each node in turn, falling back to 0 or "" when every
 * result is empty. Node-list results drop duplicates by hashCode within one evaluation, and the
 * Binary variant also drops values listed under the octet-stream content type.
 */
package de.fenlera.fhir.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FhirXpathReader {

	private final XPath xPath;
	/**
	 * Maps source text to replacement text; it is filled once in the constructor and only read
	 * afterwards.
	 */
	private final Map<String, String> transliterationMap = new HashMap<>();
	private static final Logger log = LoggerFactory.getLogger(FhirXpathReader.class);



	public FhirXpathReader(final XPath xPath) throws IOException {
		this.xPath = xPath;

		final InputStream inputStream = FhirConverter.class.getClassLoader().getResourceAsStream("Transliteration.properties");
		assert inputStream!=null;
		readTransliteration(inputStream);
	}


	private void readTransliteration(final InputStream inputStream) throws IOException{
		log.debug("Lade Transliteration");

		try(final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))){
			for(String line = reader.readLine();line!=null;line=reader.readLine()) {
				if(!line.contains("=")){
					continue;
				}

				// Only the first two '='-separated parts are used, and entries that map a value to
				// itself are skipped.
				final String[] split = line.split("=");
				final String oldValue = split[0];
				final String newValue = split[1];

				if(!oldValue.equals(newValue)) {
					final String sourceValue = readTransliterationPart(oldValue);
					final String targetValue = readTransliterationPart(newValue);
					transliterationMap.put(sourceValue, targetValue);
				}
			}
		}
		log.trace("Transliterations geladen");
	}

	private String readTransliterationPart(final String equationPart){
		final String[] split = equationPart.split("\\\\u");
		final StringBuilder stringBuilder = new StringBuilder();
		for (String part : split) {
			if (part != null && !part.isEmpty()) {
				final int i = Integer.parseInt(part, 16); //read hex
				stringBuilder.append((char) i);
			}
		}
		return stringBuilder.toString();
	}




	public String readString(final String xpathString, final Node node) throws XPathExpressionException {

		// XPath STRING evaluation yields "" when nothing matches, so a missing value comes back
		// empty rather than null.
		String evaluate = (String) xPath.compile(xpathString).evaluate(node, XPathConstants.STRING);
		log.trace("XPath Ergebnis({}): {}", xpathString, evaluate);


		// Entries are applied one after another in HashMap iteration order, so text produced by
		// one replacement can be matched by an entry applied later.
		for(final Map.Entry<String,String> entry:transliterationMap.entrySet()){
			if(evaluate.contains(entry.getKey())){
				evaluate=evaluate.replace(entry.getKey(), entry.getValue());
			}
		}
		return evaluate;
	}

	/**
	 * Returns the last non-empty result
	 */
	public String readString(final String xpathString, final List<Node> nodes) throws XPathExpressionException {
		String result = "";
		for(final Node node:nodes) {
			String evaluate = (String) xPath.compile(xpathString).evaluate(node, XPathConstants.STRING);
			if(evaluate==null || evaluate.isEmpty()) {
				continue;
			}
			log.trace("XPath Ergebnis({}): {}", xpathString, evaluate);


			for (final Map.Entry<String, String> entry : transliterationMap.entrySet()) {
				if (evaluate.contains(entry.getKey())) {
					evaluate = evaluate.replace(entry.getKey(), entry.getValue());
				}
			}

			result=evaluate;
		}
		return result;
	}

	public Double readDouble(final String xpathString, final Node node) throws XPathExpressionException {
		String evaluate = (String) xPath.compile(xpathString).evaluate(node, XPathConstants.STRING);
		log.trace("XPath Ergebnis({}): {}", xpathString, evaluate);

		//fix comma
		if(evaluate.contains(",")){
			evaluate=evaluate.replace(",",".");
		}
		// Empty text gives 0; "12,5" becomes "12.5" and parses to 12.5.
		return evaluate.isEmpty()?0:Double.parseDouble(evaluate);
	}

	/**
	 * Returns the last non-empty result
	 */
	public Double readDouble(final String xpathString, final List<Node> nodes) throws XPathExpressionException {
		double result=0;
		for (final Node node : nodes) {

			String evaluate = (String) xPath.compile(xpathString).evaluate(node, XPathConstants.STRING);

			if(evaluate==null || evaluate.isEmpty()){
				continue;
			}
			log.trace("XPath Ergebnis({}): {}", xpathString, evaluate);

			//fix comma
			if (evaluate.contains(",")) {
				evaluate = evaluate.replace(",", ".");
			}
			result= evaluate.isEmpty() ? 0 : Double.parseDouble(evaluate);
		}
		return result;
	}

	/**
	 * Returns the last non-empty result
	 */
	public Integer readInteger(final String xpathString, final List<Node> nodes) throws XPathExpressionException {
		// Unlike the string readers, this applies no transliteration or comma handling. Each
		// non-empty value must parse as an int, and later nodes overwrite earlier ones.
		int result=0;
		for (final Node node : nodes) {

			String evaluate = (String) xPath.compile(xpathString).evaluate(node, XPathConstants.STRING);

			if(evaluate==null || evaluate.isEmpty()){
				continue;
			}
			log.trace("XPath Ergebnis({}): {}", xpathString, evaluate);
			result= Integer.parseInt(evaluate);
		}
		return result;
	}

	public List<Node> getNodeList(final String xpathString, final Node node) throws XPathExpressionException {

		final ArrayList<Node> result = new ArrayList<>();
		getNodeList(xpathString, result, node);
		return result;
	}

	public List<Node> getBinaryNodeListWithoutIgnoredPaths(final String xpathString, final Node node) throws XPathExpressionException {
		final ArrayList<Node> result = new ArrayList<>();
		getBinaryNodeListWithoutIgnoredPaths(xpathString, result, node);
		return result;
	}

	public List<Node> getNodeList(final String xpathString, final List<Node> nodes) throws XPathExpressionException {
		final ArrayList<Node> result = new ArrayList<>();
		for (final Node node : nodes) {
			// Duplicates are removed per context node only, so a node reached from two context
			// nodes appears twice.
			getNodeList(xpathString, result, node);
		}
		return result;
	}

	private void getNodeList(final String xpathString, final ArrayList<Node> result, final Node node) throws XPathExpressionException {
		final NodeList nodeSet = (NodeList) xPath.compile(xpathString).evaluate(node, XPathConstants.NODESET);
		final HashSet<Integer> hashes = new HashSet<>();
		for (int i = 0; i < nodeSet.getLength(); i++) {
			final Node nextNode = nodeSet.item(i);

			if (hashes.add(nextNode.hashCode())) {
				result.add(nextNode);
			}
		}
	}

	/*
	 * Special Cases when a entry/resource/Binary/data node contains a file of type application/octet-stream
	 */
	private void getBinaryNodeListWithoutIgnoredPaths(final String xpathString, final ArrayList<Node> result, final Node node) throws XPathExpressionException {
		final NodeList binaryNodeList = (NodeList) xPath.compile(xpathString).evaluate(node, XPathConstants.NODESET);
		// Evaluated on the same context node; its data values define what is excluded below.
		final NodeList exceptions = (NodeList) xPath.compile(XPathExpression.BINARY_CONTENT).evaluate(node, XPathConstants.NODESET);

		final HashSet<Integer> hashes = new HashSet<>();
		for(int i=0;i<binaryNodeList.getLength();i++){
			final Node nextNode = binaryNodeList.item(i);
			if (!checkIfIgnore(exceptions, nextNode)) {//ignorieren
				if (hashes.add(nextNode.hashCode())) {
					result.add(nextNode);
				}
			}
		}
	}

	private boolean checkIfIgnore(final NodeList exceptions, final Node node) {
		for (int i = 0; i < exceptions.getLength(); i++) {
			final Node nextNode = exceptions.item(i);
			// The comparison is by value, not node identity, so any binary whose data text equals
			// an octet-stream binary's data is ignored as well.
			if (nextNode.getNodeValue().equals(node.getNodeValue())){//ignore
				return true;
			}
		}
		return false;
	}
}
