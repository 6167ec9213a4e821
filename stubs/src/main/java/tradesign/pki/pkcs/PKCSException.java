package tradesign.pki.pkcs;

/** Stand-in for the PKI toolkit's PKCS exception, which no registry serves. */
public class PKCSException extends Exception {
	private static final long serialVersionUID = 1L;
}
