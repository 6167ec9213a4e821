package tradesign.crypto.cert.validator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import tradesign.pki.pkix.X509Certificate;

/**
 * Stand-in for the PKI toolkit's certificate path builder, which no registry serves. The path runs
 * from the given certificate up to a self-signed root; each issuer is looked up by subject DN among
 * the DER CA certificates in the folder named by the system property tradesign.ca.dir and must have
 * signed its child.
 */
public class PKIXCertPath {
	private final List<X509Certificate> certificates = new ArrayList<X509Certificate>();

	public PKIXCertPath(java.security.cert.X509Certificate cert, String encoding)
			throws CertificateException, CertPathValidatorException, IOException {
		List<X509Certificate> cas = new ArrayList<X509Certificate>();
		String dir = System.getProperty("tradesign.ca.dir");
		File[] files = dir == null ? null : new File(dir).listFiles();
		if (files != null) {
			for (File f : files)
				cas.add(new X509Certificate(Files.readAllBytes(f.toPath())));
		}
		X509Certificate c = new X509Certificate(cert.getEncoded());
		certificates.add(c);
		while (!c.getIssuerX500Principal().equals(c.getSubjectX500Principal())) {
			c = findIssuer(c, cas);
			certificates.add(c);
		}
	}

	private static X509Certificate findIssuer(X509Certificate child, List<X509Certificate> cas)
			throws CertPathValidatorException {
		for (X509Certificate ca : cas) {
			if (!ca.getSubjectX500Principal().equals(child.getIssuerX500Principal()))
				continue;
			try {
				child.verify(ca.getPublicKey());
				return ca;
			} catch (GeneralSecurityException e) {
				// not the key that signed the child: look further
			}
		}
		throw new CertPathValidatorException("issuer not found: " + child.getIssuerX500Principal());
	}

	public List<X509Certificate> getCertificates() {
		return certificates;
	}
}
