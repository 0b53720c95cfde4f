/*
 * Collects XPath strings shared by the readers; some are absolute, others are relative and meant
 * for a specific context node.
 */
package de.fenlera.fhir.lib;

public class XPathExpression {
	private XPathExpression() {
	}

	/**
	 * Selects the data values of Binary entries whose content type is application/octet-stream;
	 * the Binary reader excludes matching values.
	 */
	public static final String BINARY_CONTENT = "//entry/resource/Binary/contentType[@value='application/octet-stream']/../data/@value";
	public static final String PROFILE_VALUE = "/Bundle/meta/profile/@value";
	public static final String REZEPT_BUNDLES = "//Bundle/meta/profile[starts-with(@value,'https://fhir.gkvsv.de/StructureDefinition/GKVSV_PR_TA7_RezeptBundle')]";
	/**
	 * Climbs seven levels from the context node to read the enclosing element's id.
	 */
	public static final String ZDB_REZEPT_BUNDLE_ID = "../../../../../../../id/@value";
	/**
	 * Climbs four levels to the identifier value.
	 */
	public static final String ZDB_PRESCRIPTION_ID = "../../../../identifier/value/@value";
    public static final String ZDP_03 = "sequence/../priceComponent/extension[@url='http://fhir.abda.de/eRezeptAbgabedaten/StructureDefinition/DAV-EX-ERP-ZusatzdatenFaktorkennzeichen']/valueCodeableConcept/coding/code/@value";
	/**
	 * Accepts either of two naming-system values for the prescription id.
	 */
	public static final String E_REZEPT_ID = "//Bundle/identifier/system[contains(@value,'https://gematik.de/fhir/erp/NamingSystem/GEM_ERP_NS_PrescriptionId') or contains(@value, 'https://gematik.de/fhir/NamingSystem/PrescriptionID')]/../value/@value";
	/**
	 * Selects the element two levels above a matching profile, i.e. the MedicationDispense itself.
	 */
	public static final String ZDC_ZUSATZDATEN_HERSTELLUNG = "//MedicationDispense/meta/profile[starts-with(@value,'http://fhir.abda.de/eRezeptAbgabedaten/StructureDefinition/DAV-PR-ERP-ZusatzdatenHerstellung')]/../..";
	public static final String ZDC_HERSTELLUNGS_ZAEHLER = "extension[@url='http://fhir.abda.de/eRezeptAbgabedaten/StructureDefinition/DAV-EX-ERP-Zaehler']/valuePositiveInt/@value";
    public static final String ZDC_ZAEHLER_EINHEIT_LINK = "extension[@url='http://fhir.abda.de/eRezeptAbgabedaten/StructureDefinition/DAV-EX-ERP-ZusatzdatenEinheit']/valueReference/reference";
    /**
     * Reads a counter extension that is a sibling of the context node.
     */
    public static final String ZDB_ZUSATZDATEN_EINHEIT_ZAEHLER = "../extension[@url='http://fhir.abda.de/eRezeptAbgabedaten/StructureDefinition/DAV-EX-ERP-Zaehler']/valuePositiveInt/@value";
	public static final String ZDB_ZUSATZDATEN_HERSTELLUNG_ZAEHLER = "../../../../entry/resource/MedicationDispense/extension[@url='http://fhir.abda.de/eRezeptAbgabedaten/StructureDefinition/DAV-EX-ERP-Zaehler']/valuePositiveInt/@value";
	/**
	 * Has no leading slash, so it resolves from the document node or from a parent of Bundle.
	 */
	public static final String NEAR_UUID = "Bundle/meta/profile[starts-with(@value,'https://fhir.gkvsv.de/StructureDefinition/GKVSV_PR_TA7_RezeptBundle')]/../../entry/link/url[contains(@value,'KBV_PR_ERP_Bundle')]/../../fullUrl/@value";


}
