/*
 * Builds, once per test run, a root CA, two end-entity certificates, a time-stamping certificate
 * and a root CRL that revokes one of them. It then starts an HTTP TSA on a free local port with
 * fixed credentials. Tests reach all of this through the static PKI, and use pdf, png and sign for
 * input documents, stamp images and the standard signing flow.
 */
package com.telrenex.pdf.security;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.sun.net.httpserver.HttpServer;

import jets.JeTSProvider;
import tsa.TsaServer;

/** A small PKI made at run time (root, signer, revoked signer, TSA, the root's CRL) and a running TSA stand-in. */
final class TestPki {
	static final String USER = "tsa-user";
	static final String PASSWORD = "tsa-pass";
	/**
	 * Made in the static initializer. A failure there surfaces as ExceptionInInitializerError and
	 * leaves the class unusable for every test.
	 */
	static final TestPki PKI;

	/**
	 * Fresh 2048-bit RSA pairs are made on each run.
	 */
	final KeyPair rootKey = keyPair(), signerKey = keyPair(), revokedKey = keyPair(), tsaKey = keyPair();
	final X509Certificate root, signer, revoked, tsa;
	final String tsaUrl;

	static {
		try {
			PKI = new TestPki();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private TestPki() throws Exception {
		Security.addProvider(new JeTSProvider());
		Path dir = Files.createTempDirectory("pki");
		// Every non-root certificate names this file: URI of the CRL written below as its
		// distribution point.
		String cdp = dir.resolve("root.crl").toUri().toString();
		root = cert("Root", rootKey.getPublic(), null, 1, null);
		signer = cert("Signer", signerKey.getPublic(), cdp, 2, null);
		revoked = cert("Revoked", revokedKey.getPublic(), cdp, 3, null);
		// Serials 1 to 4 are distinct, and the CRL identifies the revoked certificate only by
		// serial 3. Only the TSA certificate gets an extended key usage, timeStamping.
		tsa = cert("TSA", tsaKey.getPublic(), cdp, 4, KeyPurposeId.id_kp_timeStamping);
		X509v2CRLBuilder crl = new JcaX509v2CRLBuilder(root, new Date());
		// The CRL is valid for one day, since 86400000 ms is 24 hours.
		crl.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
		crl.addCRLEntry(revoked.getSerialNumber(), new Date(), CRLReason.keyCompromise);
		Files.write(dir.resolve("root.crl"), crl.build(new JcaContentSignerBuilder("SHA256withRSA").build(rootKey.getPrivate())).getEncoded());
		Path caDir = Files.createDirectory(dir.resolve("ca"));
		Files.write(caDir.resolve("root.der"), root.getEncoded());
		// A directory holding only the root certificate is published through this system property.
		System.setProperty("tradesign.ca.dir", caDir.toString());
		// Port 0 lets the system choose a free port, and the URL is built from the port actually
		// bound.
		HttpServer server = TsaServer.start(0, tsaKey.getPrivate(), tsa, USER, PASSWORD);
		tsaUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private static KeyPair keyPair() {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			return g.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Issued by the root (self-signed when cn is Root); cdp and purpose are left out when null. */
	private X509Certificate cert(String cn, PublicKey key, String cdp, long serial, KeyPurposeId purpose) throws Exception {
		long now = System.currentTimeMillis();
		// Every certificate is issued by CN=Root and signed with the root key, so the root is
		// self-signed. Validity runs from one hour before now to one day after.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Root"), BigInteger.valueOf(serial),
				new Date(now - 3600000L), new Date(now + 86400000L), new X500Name("CN=" + cn), key);
		// Only a certificate without a CRL distribution point, which is the root, is marked as a
		// CA; the constraint is critical.
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(cdp == null));
		if (cdp != null)
			b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(
					new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, cdp))), null, null) }));
		if (purpose != null)
			b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purpose));
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(rootKey.getPrivate())));
	}

	/**
	 * A one-page blank PDF saved by PDFBox.
	 */
	static byte[] pdf() throws Exception {
		try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			doc.addPage(new PDPage());
			doc.save(out);
			return out.toByteArray();
		}
	}

	/**
	 * A 20 by 10 RGB image, black except for one red pixel at (5, 5).
	 */
	static byte[] png() throws Exception {
		BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		img.setRGB(5, 5, 0xff0000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Job 1's flow after setup: hash, signed attributes, SHA256withRSA by the caller, PKCS#7, embedding. */
	static byte[] sign(PdfPkcs7 p, String field, PrivateKey key) throws Exception {
		// The same hash and attribute bytes flow into getPkcs7BySignature, and out holds the
		// signed file only after makeByPkcs7. The scheme is fixed to SHA256withRSA, so the key
		// must be RSA.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] hash = p.getContentHash(out, field, "SHA-256");
		byte[] authAttr = p.getPkcs7AuthAttr(hash, "SHA-256");
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(key);
		s.update(authAttr);
		p.makeByPkcs7(p.getPkcs7BySignature(hash, authAttr, s.sign(), "RSA"));
		return out.toByteArray();
	}
}
