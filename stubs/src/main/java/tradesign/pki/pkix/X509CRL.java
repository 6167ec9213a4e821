package tradesign.pki.pkix;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.cert.CRLException;

import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.jce.provider.X509CRLObject;

/**
 * Stand-in for the PKI toolkit's X.509 CRL, which no registry serves: a BouncyCastle CRL object
 * fetched from a CRL distribution point address (http: or file: URL).
 */
public class X509CRL extends X509CRLObject {
	public X509CRL(String crlDp, boolean fromDistributionPoint) throws CRLException, IOException {
		super(fetch(crlDp));
	}

	private static CertificateList fetch(String crlDp) throws IOException {
		try (InputStream in = URI.create(crlDp).toURL().openStream()) {
			return CertificateList.getInstance(in.readAllBytes());
		}
	}
}
