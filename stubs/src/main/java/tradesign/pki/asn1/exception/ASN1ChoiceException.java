package tradesign.pki.asn1.exception;

import tradesign.pki.asn1.ASN1Exception;

/** Stand-in for the PKI toolkit's ASN.1 CHOICE exception, which no registry serves. */
public class ASN1ChoiceException extends ASN1Exception {
	private static final long serialVersionUID = 1L;
}
