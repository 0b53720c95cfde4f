/*
 * Unwraps base64 CMS signed data and returns its embedded content as UTF-8 text. Malformed CMS
 * input raises CMSException, which callers can treat as unsigned data.
 */
package de.fenlera.fhir.lib;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.jetbrains.annotations.Nullable;

public class P7Entpacker {

	public static String fromBase64P7(final String base64P7) throws CMSException {
		final byte[] decodedBytes = Base64.getDecoder().decode(base64P7);

		final CMSSignedData signature = new CMSSignedData(decodedBytes);
		final SignerInformationStore signers = signature.getSignerInfos();
		final byte[] data = getBytes(signers, signature);

		if (data != null) {
			return new String(data, StandardCharsets.UTF_8);
		}
		// getBytes returns null when the store has no signers, and that case ends here.
		throw new RuntimeException("Binary XML data could not been read");
	}

	@Nullable
	private static byte[] getBytes(final SignerInformationStore signers, final CMSSignedData signature) {
		final Collection<SignerInformation> signerInfos = signers.getSigners();
		final Iterator<SignerInformation> iterator = signerInfos.iterator();
		byte[] data = null;
		// Each signer pass reads the same signed content, so the result equals that content
		// whenever at least one signer exists.
		while (iterator.hasNext()) {
			iterator.next();
			final CMSTypedData signedContent = signature.getSignedContent();
			data = (byte[]) signedContent.getContent();
		}
		return data;
	}
}
