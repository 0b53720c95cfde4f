/*
 * Provides fixed FHIR XML fragments for the tests and one factory that wraps them into a complete
 * Sammelrechnung with one Rezept bundle. Callers change the fragments and the result with
 * `String.replace` on exact substrings, so any change to the markup here can silently stop those
 * replacements from matching. The profile version is inserted into both the Sammelrechnung and the
 * Rezept bundle profile. The eRezept is encoded only inside `sammelrechnung`, so replacements on
 * `E_REZEPT` must happen before that call.
 */
package de.fenlera.fhir.lib;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Builds TA7 Sammelrechnungen for the tests: the eRezept is CMS-signed, the Abgabedaten are plain
 * base64, and a third Binary of type application/octet-stream must not be read. The service's
 * tests use it too, through the lib's test jar.
 */
public final class Ta7Input {

	/**
	 * Contains a MedicationRequest with status, co-payment status and a Mehrfachverordnung
	 * numbered 1 of 3, a Practitioner linked through `Practitioner/123`, a Patient, an
	 * Organization and a Coverage. The patient name includes a `+`, which exercises EDIFACT
	 * escaping, and a letter outside ISO-8859-1.
	 */
	public static final String E_REZEPT = "<Bundle><identifier><system value='https://gematik.de/fhir/erp/NamingSystem/GEM_ERP_NS_PrescriptionId'/><value value='160.000.100.000.001.05'/></identifier>"
			+ "<entry><resource><MedicationRequest><extension url='Statuskennzeichen'><valueCoding><code value='00'/></valueCoding></extension>"
			+ "<extension url='Zuzahlungsstatus'><valueCoding><code value='1'/></valueCoding></extension>"
			+ "<extension url='Mehrfachverordnung'><extension url='Kennzeichen'><valueBoolean value='true'/></extension>"
			+ "<extension url='Nummerierung'><valueRatio><numerator><value value='1'/></numerator><denominator><value value='3'/></denominator></valueRatio></extension></extension>"
			+ "<authoredOn value='2024-01-10'/><requester><reference value='Practitioner/123'/></requester></MedicationRequest></resource></entry>"
			+ "<entry><resource><Practitioner><id value='123'/><identifier><system value='LANR'/><value value='838382202'/></identifier></Practitioner></resource></entry>"
			+ "<entry><resource><Patient><identifier><value value='X234567890'/></identifier><name><family value='Łukasz'/><given value='Ann+a'/></name>"
			+ "<birthDate value='1980-05-17'/></Patient></resource></entry>"
			+ "<entry><resource><Organization><identifier><value value='987654321'/></identifier></Organization></resource></entry>"
			+ "<entry><resource><Coverage><extension url='Versichertenart'><valueCoding><code value='1'/></valueCoding></extension>"
			+ "<payor><identifier><value value='109500969'/></identifier></payor></Coverage></resource></entry></Bundle>";

	/**
	 * The dispense performer equals the issuer of the Sammelrechnung. The invoice has gross 25.5
	 * and a co-payment of 5; the expected BES value 20,50 equals 25.50 less 5.00. Its single line
	 * item is a deduction with factor 1 and amount 25.5.
	 */
	public static final String ABGABEDATEN = "<Bundle><entry><resource><MedicationDispense>"
			+ "<extension url='Artikelart'><valueCode value='1'/></extension>"
			+ "<extension url='http://fhir.abda.de/eRezeptAbgabedaten/StructureDefinition/DAV-EX-ERP-Vertragskennzeichen'><valueString value='X'/></extension>"
			+ "<extension url='Rabattvertrag'><extension url='Markt'><extension url='Wunscharzneimittel'><valueCodeableConcept><coding><code value='1'/></coding></valueCodeableConcept></extension></extension></extension>"
			+ "<performer><actor><identifier><value value='308412345'/></identifier></actor></performer>"
			+ "<quantity><value value='2'/></quantity><whenHandedOver value='2024-01-12'/><substitution><wasSubstituted value='true'/></substitution></MedicationDispense></resource></entry>"
			+ "<entry><resource><Medication><code><coding><code value='01234567'/></coding></code><batch><lotNumber value='LOT1'/></batch></Medication></resource></entry>"
			+ "<entry><resource><Invoice><id value='abgabe1'/><totalGross><value value='25.5'/>"
			+ "<extension url='Gesamtzuzahlung'><valueMoney><value value='5'/></valueMoney></extension></totalGross>"
			+ "<lineItem><sequence value='1'/><chargeItemCodeableConcept><coding><code value='01234567'/></coding></chargeItemCodeableConcept>"
			+ "<priceComponent><type value='deduction'/><factor value='1'/><amount><value value='25.5'/></amount></priceComponent></lineItem></Invoice></resource></entry></Bundle>";

	/**
	 * Only static members, so no instances.
	 */
	private Ta7Input() {
	}

	/**
	 * The identifier has 11 characters, which the converter checks, and the timestamp feeds the
	 * ZDR line. Each call signs the eRezept with a newly generated key, so two calls do not give
	 * identical strings; the tests compare only the converted lines.
	 */
	public static String sammelrechnung(final String version, final String eRezept, final String abgabedaten) throws Exception {
		return "<Bundle><meta><profile value='https://fhir.gkvsv.de/StructureDefinition/GKVSV_PR_TA7_Sammelrechnung_Bundle|" + version + "'/></meta>"
				+ "<identifier><value value='ARZFHR00001'/></identifier><timestamp value='2024-02-05T10:11:12+01:00'/>"
				+ "<entry><resource><Invoice><identifier><value value='R4711'/></identifier><date value='2024-02-01'/><type><coding><code value='3'/></coding></type>"
				+ "<recipient><identifier><value value='101575519'/></identifier></recipient><issuer><identifier><value value='308412345'/></identifier></issuer>"
				+ "<extension url='Abrechnungszeitraum'><valueDate value='2024-01-01'/></extension>"
				+ "<extension url='Kostentraeger'><valueIdentifier><value value='109500969'/></valueIdentifier></extension></Invoice></resource></entry>"
				+ "<entry><resource><Bundle><meta><profile value='https://fhir.gkvsv.de/StructureDefinition/GKVSV_PR_TA7_RezeptBundle|" + version + "'/></meta>"
				+ "<identifier><value value='RB1'/></identifier>"
				+ "<entry><resource><Binary><contentType value='application/pkcs7-mime'/><data value='" + signed(eRezept) + "'/></Binary></resource></entry>"
				+ "<entry><resource><Binary><contentType value='application/xml'/><data value='" + base64(abgabedaten) + "'/></Binary></resource></entry>"
				+ "<entry><resource><Binary><contentType value='application/octet-stream'/><data value='" + base64("<Bundle><entry><resource><Patient><name><family value='Anhang'/></name></Patient></resource></entry></Bundle>") + "'/></Binary></resource></entry>"
				+ "</Bundle></resource></entry></Bundle>";
	}

	/**
	 * Encodes the UTF-8 bytes as standard padded base64.
	 */
	private static String base64(final String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Signs the text with a new self-signed certificate and encapsulates it, as a CMS SignedData.
	 */
	private static String signed(final String text) throws Exception {
		// A 2048-bit RSA key is generated on each call, which makes every `sammelrechnung` call
		// noticeably slow.
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		final KeyPair keyPair = generator.generateKeyPair();
		final ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
		final X500Name name = new X500Name("CN=Test");
		// Self-signed: subject and issuer use the same name, the serial is 1, and the certificate
		// is valid from now for 86,400,000 ms, one day. The same content signer signs the
		// certificate and the CMS data.
		final X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(), new Date(System.currentTimeMillis() + 86_400_000L), name, keyPair.getPublic()).build(signer));
		final CMSSignedDataGenerator cmsGenerator = new CMSSignedDataGenerator();
		cmsGenerator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(signer, certificate));
		// Passing `true` embeds the eRezept bytes in the SignedData, so a reader can take the
		// content out of the structure itself.
		return Base64.getEncoder().encodeToString(cmsGenerator.generate(new CMSProcessableByteArray(text.getBytes(StandardCharsets.UTF_8)), true).getEncoded());
	}
}
