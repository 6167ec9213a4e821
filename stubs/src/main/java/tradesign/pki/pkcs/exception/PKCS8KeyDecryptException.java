package tradesign.pki.pkcs.exception;

/** Stand-in for the PKI toolkit's exception for a PKCS#8 key that cannot be decrypted. */
public class PKCS8KeyDecryptException extends Exception {
	private static final long serialVersionUID = 1L;

	public PKCS8KeyDecryptException(String message, Throwable cause) {
		super(message, cause);
	}
}
