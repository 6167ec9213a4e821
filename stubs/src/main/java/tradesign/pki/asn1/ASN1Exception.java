package tradesign.pki.asn1;

/** Stand-in for the PKI toolkit's ASN.1 exception, which no registry serves. */
public class ASN1Exception extends Exception {
	private static final long serialVersionUID = 1L;
}
