package tradesign.pki.pkcs;

import java.math.BigInteger;
import java.security.Principal;

/** Stand-in for the PKI toolkit's IssuerAndSerialNumber; only an unused private method calls it. */
public class IssuerAndSerialNumber {
	private Principal issuer;
	private BigInteger serialNumber;

	public Principal getIssuer() {
		return issuer;
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}
}
