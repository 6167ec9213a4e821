package tradesign.pki.pkix;

import java.security.cert.CertificateParsingException;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.X509CertificateObject;

/**
 * Stand-in for the PKI toolkit's X.509 certificate, which no registry serves: a BouncyCastle
 * certificate object read from DER, so that its DNs compare with BouncyCastle CRLs' DNs.
 */
public class X509Certificate extends X509CertificateObject {
	private static final long serialVersionUID = 1L;
	private final transient Certificate cert;

	static {
		// BouncyCastle's certificate objects find their public keys only once its provider is set up.
		new BouncyCastleProvider();
	}

	public X509Certificate(byte[] der) throws CertificateParsingException {
		this(Certificate.getInstance(der));
	}

	private X509Certificate(Certificate cert) throws CertificateParsingException {
		super(cert);
		this.cert = cert;
	}

	/** The URI of the first CRL distribution point, null when the certificate names none. */
	public String getCrlDp() {
		CRLDistPoint cdp = CRLDistPoint.fromExtensions(cert.getTBSCertificate().getExtensions());
		if (cdp == null)
			return null;
		for (DistributionPoint dp : cdp.getDistributionPoints()) {
			DistributionPointName name = dp.getDistributionPoint();
			if (name == null || name.getType() != DistributionPointName.FULL_NAME)
				continue;
			for (GeneralName gn : GeneralNames.getInstance(name.getName()).getNames()) {
				if (gn.getTagNo() == GeneralName.uniformResourceIdentifier)
					return ASN1IA5String.getInstance(gn.getName()).getString();
			}
		}
		return null;
	}
}
