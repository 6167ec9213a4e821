package tradesign.pki.oss.pkix;

import java.security.cert.CertificateParsingException;

/** Stand-in for the PKI toolkit's ASN.1-runtime X.509 certificate: the same BouncyCastle-backed certificate. */
public class X509Certificate extends tradesign.pki.pkix.X509Certificate {
	private static final long serialVersionUID = 1L;

	public X509Certificate(byte[] der) throws CertificateParsingException {
		super(der);
	}
}
